/*
 * Mutable settings bean; unknown JSON keys are skipped on reading, and both flags are Boolean so
 * an absent key stays null.
 */
package com.calvitra.ebuy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/** A workspace's eBuy settings (the settings JSON of ebuy_settings). */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EbuySettings {
    private Boolean ebuyEnabled;
    private Boolean inProgress;
}
