/*
 * Exposes the stored UK tender search over REST. List and count share one request body;
 * single-record detail and promotion take the source and ocid as query parameters. Sync asks the
 * service to refetch one record from its publisher. Every handler forwards directly to
 * OpportunitySearchOcdsService and only shapes the response.
 */
package com.calvitra.nextgen.controller;

import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Search over the stored OCDS records (UK tenders) with the workspace's UK-tender alignment score,
 * promotion of a record into a tracked opportunity, and a refetch of one record from its publisher.
 * A record is named by its source (FIND_A_TENDER, CONTRACTS_FINDER) and ocid.
 */
@RestController
@AllArgsConstructor
@RequestMapping(value = "/nextgen/opportunitySearch/ocds")
public class OpportunitySearchOcdsController {

    private final OpportunitySearchOcdsService opportunitySearchOcdsService;

    @PostMapping
    public ResponseEntity<List<OpportunitySearchOcdsCompact>> getAllOpportunitySearch(@RequestBody OpportunitySearchOcdsRequest request)
            throws SQLException {
        // Results come in the compact form; the GET below gives the detail of one record.
        return ResponseEntity.ok(opportunitySearchOcdsService.getAllOpportunitySearch(request));
    }

    /** Same request body as the list search; the count is sent as text/plain. */
    @PostMapping(value = "/summary", produces = TEXT_PLAIN_VALUE)
    public ResponseEntity<String> countAllOpportunitySearch(@RequestBody OpportunitySearchOcdsRequest request) throws SQLException {
        // The service's count is turned to text with toString, so the body is just the number.
        return ResponseEntity.ok(opportunitySearchOcdsService.countAllOpportunitySearch(request).toString());
    }

    @GetMapping
    public ResponseEntity<OpportunitySearchOcdsDetail> getOpportunitySearch(@RequestParam("source") OcdsDataSource source,
            @RequestParam("ocid") String ocid) throws OpportunityException, SQLException {
        // source binds by OcdsDataSource constant name, e.g. FIND_A_TENDER; an unknown name fails
        // conversion before the service runs.
        return ResponseEntity.ok(opportunitySearchOcdsService.getOpportunitySearchDetails(source, ocid));
    }

    /** Creates a tracked opportunity from the record and returns its id. */
    @GetMapping("/track")
    public ResponseEntity<Integer> trackOpportunitySearch(@RequestParam("source") OcdsDataSource source,
            @RequestParam("ocid") String ocid) throws OpportunityException, SQLException {
        // The service takes the ocid before the source, the reverse of the parameter order here.
        return ResponseEntity.ok(opportunitySearchOcdsService.promoteOpportunitySearchToOpportunity(ocid, source));
    }

    /** Fetches the record again from its publisher and stores it with its releases. */
    @PostMapping("/sync")
    public ResponseEntity<Void> syncRecord(@RequestParam("source") OcdsDataSource source, @RequestParam("ocid") String ocid)
            throws OpportunityException {
        // Answers 200 with no body; a publisher failure surfaces as the declared
        // OpportunityException.
        opportunitySearchOcdsService.syncRecord(source, ocid);
        return ResponseEntity.ok().build();
    }
}
