/*
 * Lists every FeatureFlag constant with its current state, and sets one flag by its public name.
 * After writing, the set endpoint reads the flag back, so the answer shows the state now stored.
 */
package com.calvitra.featureflag.controller;

import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The feature flags by public name with their state: read by any user, turned on or off by a
 * FEATURE_FLAG administrator (HttpBasicSecurityConfiguration).
 */
@RestController
@RequiredArgsConstructor
public class FeatureFlagController {

    private final FeatureFlagService featureFlagService;

    @GetMapping("/api/feature-flags")
    public ResponseEntity<Map<String, Boolean>> flags() {
        // LinkedHashMap keeps the enum's declaration order in the JSON; each flag costs one query.
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        for (FeatureFlag flag : FeatureFlag.values()) {
            flags.put(flag.getPublicName(), featureFlagService.isEnabled(flag));
        }
        return ResponseEntity.ok(flags);
    }

    @PutMapping("/api/admin/feature-flags/{name}")
    public ResponseEntity<Map<String, Boolean>> set(@PathVariable("name") String name, @RequestParam("enabled") boolean enabled) {
        // An unknown name gives 404 through GenericNotFoundException before anything is written.
        final FeatureFlag flag = FeatureFlag.fromPublicName(name)
                .orElseThrow(() -> new GenericNotFoundException("No feature flag " + name));
        featureFlagService.setEnabled(flag, enabled);
        return ResponseEntity.ok(Map.of(flag.getPublicName(), featureFlagService.isEnabled(flag)));
    }
}
