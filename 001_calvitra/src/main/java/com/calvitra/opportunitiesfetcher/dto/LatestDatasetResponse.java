package com.calvitra.opportunitiesfetcher.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;

/** A dataset bundle the fetcher holds for a source (metadata only). */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LatestDatasetResponse(String source, LocalDate datasetDate, String sha256, String completedAt, Long sizeBytes) {}
