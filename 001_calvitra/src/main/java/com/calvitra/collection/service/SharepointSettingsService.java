/*
 * Reads the single stored SharePoint settings record and turns both failures into
 * IllegalStateException: no record saved, or a stored record that JSON parsing rejects, with the
 * parse error kept as the cause.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.repository.SharepointSettingsRepository;
import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The saved SharePoint settings, for the connector configuration. */
@Service
@RequiredArgsConstructor
public class SharepointSettingsService {

    private final SharepointSettingsRepository sharepointSettingsRepository;

    /**
     * Never returns null, since an empty Optional throws.
     */
    public SharepointSettings getSharepointSettings() {
        try {
            return sharepointSettingsRepository.find()
                    .orElseThrow(() -> new IllegalStateException("SharePoint settings have not been saved"));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Stored SharePoint settings cannot be read", e);
        }
    }
}
