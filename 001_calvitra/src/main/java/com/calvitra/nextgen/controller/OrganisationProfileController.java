/*
 * Serves read and save requests for three separate organisation profiles, one for each opportunity
 * source. Each source has its own route pair, DTO and service, so the three flows share no data.
 * Every handler hands off to its service at once and wraps the result in a 200 response. The
 * controller keeps no state of its own and reads nothing from the request except the save body.
 * Workspace and user are resolved inside the services.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.service.EbuyOrganisationService;
import com.calvitra.nextgen.service.SamGovOrganisationService;
import com.calvitra.nextgen.service.UkTenderOrganisationService;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The business-alignment profiles of the current workspace, one per opportunity source (the
 * services take the workspace and user from the context). A save creates or replaces the profile
 * and rescores the workspace's opportunities and search hits; an empty profile is refused with 400
 * by the nextgen advisor. A read answers an empty body while the workspace has no profile.
 */
@RestController
@RequestMapping("/nextgen/organisation")
@RequiredArgsConstructor
public class OrganisationProfileController {

    private final SamGovOrganisationService samGovOrganisationService;
    private final EbuyOrganisationService ebuyOrganisationService;
    private final UkTenderOrganisationService ukTenderOrganisationService;

    @GetMapping("/sam-gov")
    public ResponseEntity<SamGovOrganisation> getSamGovProfile() throws SQLException {
        // ResponseEntity.ok with a null body still answers 200 but writes no content. This is how
        // a workspace without a profile reaches the client as an empty body, not as a 404.
        return ResponseEntity.ok(samGovOrganisationService.getProfile());
    }

    @PostMapping("/sam-gov")
    public ResponseEntity<SamGovOrganisation> saveSamGovProfile(@RequestBody SamGovOrganisation profile) throws SQLException {
        // The response body is whatever saveProfile returns, not the request body echoed back. Any
        // SQLException from the save or rescore propagates out of the handler unchanged.
        return ResponseEntity.ok(samGovOrganisationService.saveProfile(profile));
    }

    @GetMapping("/ebuy")
    public ResponseEntity<EbuyOrganisation> getEbuyProfile() throws SQLException {
        return ResponseEntity.ok(ebuyOrganisationService.getProfile());
    }

    @PostMapping("/ebuy")
    public ResponseEntity<EbuyOrganisation> saveEbuyProfile(@RequestBody EbuyOrganisation profile) throws SQLException {
        return ResponseEntity.ok(ebuyOrganisationService.saveProfile(profile));
    }

    @GetMapping("/uk-tender")
    public ResponseEntity<UkTenderOrganisation> getUkTenderProfile() throws SQLException {
        // Same read pattern as the SAM.gov route, but against the UK tender service and DTO.
        return ResponseEntity.ok(ukTenderOrganisationService.getProfile());
    }

    @PostMapping("/uk-tender")
    public ResponseEntity<UkTenderOrganisation> saveUkTenderProfile(@RequestBody UkTenderOrganisation profile) throws SQLException {
        // Same save pattern as the SAM.gov route. Only the service and DTO type differ.
        return ResponseEntity.ok(ukTenderOrganisationService.saveProfile(profile));
    }
}
