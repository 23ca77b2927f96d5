/*
 * Copies the two cutoffs from ThresholdSettings into a new DTO on every call, so callers see the
 * values held at call time and can change their copy freely.
 */
package com.calvitra.settings.service;

import com.calvitra.properties.ThresholdSettings;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The readability cutoffs in force. */
@Service
@RequiredArgsConstructor
public class ReadabilityThresholdService {

    private final ThresholdSettings thresholdSettings;

    public ReadabilityThresholdSettings getReadabilityThresholdSettings() {
        return new ReadabilityThresholdSettings(thresholdSettings.getLongSentenceCutoff(), thresholdSettings.getVeryLongSentenceCutoff());
    }
}
