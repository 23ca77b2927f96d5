/*
 * Offers one GET endpoint that, behind the INGEST_EBUY_OPP feature flag, turns an eBuy request id
 * into a tracked opportunity through EbuyOpportunityTrackingService and returns the new id.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.ebuy.service.EbuyOpportunityTrackingService;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.nextgen.exception.OpportunityException;

import java.sql.SQLException;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Promotion of an eBuy request, taken in from the workspace's eBuy notifications, into a tracked opportunity. */
@RestController
@AllArgsConstructor
@RequestMapping(value = "/nextgen/opportunitySearch/ebuy")
public class OpportunitySearchEbuyController {

    private final EbuyOpportunityTrackingService ebuyOpportunityTrackingService;
    private final FeatureFlagService featureFlagService;

    /** Creates a tracked opportunity from the request and returns its id. */
    @GetMapping("/track")
    public ResponseEntity<Integer> trackOpportunitySearch(@RequestParam("requestId") String requestId)
            throws OpportunityException, SQLException {
        // The flag check runs first, so promotion happens only after requireEnabled returns
        // normally.
        featureFlagService.requireEnabled(FeatureFlag.INGEST_EBUY_OPP);
        // It is mapped as GET yet creates the opportunity, so every repeated request reaches the
        // service again.
        return ResponseEntity.ok(ebuyOpportunityTrackingService.promoteEbuyOpportunityToOpportunity(requestId));
    }
}
