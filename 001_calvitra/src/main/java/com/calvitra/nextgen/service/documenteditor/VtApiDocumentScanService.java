/*
 * Runs a VT API scan for a document version and records the outcome on that version. When the
 * scoring-mode flag is on, it gathers the version's watchword list, the workspace readability
 * whitelist and the global sentence-length thresholds into ScanOptions. It then calls VtApiService
 * and stores the JSON-serialized ScanResult together with its scan id. On a serialization, API or
 * SQL error, it marks the version's scan failed and then rethrows, so callers always see the
 * failure.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.common.ContextManagerService;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.settings.dto.ReadabilityConfiguration;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.service.VtApiService;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.mapper.WatchWordListMapper;
import com.calvitra.watchwords.repository.WatchWordListRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Coordinates the full VT API scan flow:
 * reads the watchword list, invokes VtApiService,
 * serializes the result to JSON, and persists it to the database.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VtApiDocumentScanService {

    private final VtApiService vtApiService;
    private final NextGenDocumentVersionRepository versionRepository;
    private final FeatureFlagService featureFlagService;
    private final WatchWordListRepository watchWordListRepository;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;
    private final ReadabilityThresholdService readabilityThresholdService;
    private final ContextManagerService contextManagerService;

    /**
     * The Java-time and JDK8 modules let the mapper serialize date/time and Optional values in the
     * result. The same mapper is also passed to WatchWordListMapper, so the watchword JSON uses
     * the same configuration.
     */
    private ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());

    /**
     * Synchronously invokes the VT API and persists the raw scan response for the version.
     * On failure the version's scan is marked as failed and the error is re-thrown.
     * No-op if the SCORING_MODE feature flag is disabled.
     */
    public void triggerScanBlocking(final int versionId, final byte[] docxBytes, final String documentName,
            final int workspaceId) throws VtApiException {

        if (!featureFlagService.isEnabled(FeatureFlag.SCORING_MODE)) {
            return;
        }

        try {
            final String watchwordsJson = extractWatchwords(versionId, workspaceId);
            final ReadabilityConfiguration readabilityConfig = readabilityConfigurationRepository
                    .getReadabilityConfiguration(workspaceId);
            // The whitelist is null unless both the workspace configuration and its whitelist
            // exist, so an empty list still passes through as empty.
            final List<String> whitelist = (readabilityConfig != null && readabilityConfig.getWhitelist() != null)
                    ? readabilityConfig.getWhitelist() : null;

            final ReadabilityThresholdSettings thresholds = readabilityThresholdService.getReadabilityThresholdSettings();
            // Argument order matters: the long and very-long sentence cutoffs come first, then the
            // whitelist, then the watchword JSON, which is null when the version has no list.
            final ScanOptions options = new ScanOptions(
                thresholds.getLongSentenceCutoff(),
                thresholds.getVeryLongSentenceCutoff(),
                whitelist,
                watchwordsJson
            );

            final ScanResult result = vtApiService.scanDocument(docxBytes, documentName, options);
            final String json = objectMapper.writeValueAsString(result);
            // The stored row gets both the scan id and the full serialized result in one update.
            versionRepository.updateVtScanComplete(versionId, result.scanId(), json);
        } catch (JsonProcessingException e) {
            // If serialization fails, the API call has already happened, but the result is not
            // stored. The version is marked failed and the error is rethrown as VtApiException.
            log.warn("Failed to serialize VT scan result for versionId={}", versionId, e);
            versionRepository.updateVtScanFailed(versionId);
            throw new VtApiException("VT scan result serialization failed", e);
        } catch (VtApiException e) {
            // The API's own exception is rethrown unchanged after the version is marked failed.
            log.warn("VT API scan failed for versionId={}: {}", versionId, e.getMessage());
            versionRepository.updateVtScanFailed(versionId);
            throw e;
        } catch (SQLException e) {
            // A SQLException from any step in the try block is wrapped with its cause kept.
            // Exceptions other than these three propagate without marking the version.
            versionRepository.updateVtScanFailed(versionId);
            throw new VtApiException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Fetches the watchword list attached to the given version and returns it as a JSON string
     * in the VT API format.
     * Returns null if no list is attached to this version.
     */
    private String extractWatchwords(final int versionId, final int workspaceId) {
        final UUID listId = versionRepository.getWatchwordListIdByVersionId(versionId);
        String watchwordsJson = null;
        // The list is read with the current context username, and the workspace id is the one
        // passed by the caller.
        if (listId != null) {
            final WatchWordListResponse list = watchWordListRepository
                    .getWatchWordListById(workspaceId, contextManagerService.getContext().getUsername(), listId);
            watchwordsJson = WatchWordListMapper.toVtApiWatchwordsJson(list, objectMapper);
        }
        return watchwordsJson;
    }
}
