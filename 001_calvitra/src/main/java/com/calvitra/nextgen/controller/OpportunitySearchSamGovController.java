/*
 * Serves opportunity search endpoints under /nextgen/opportunitySearch/samgov. A POSTed search
 * request returns the matching list, or at /summary its count as plain text. A GET by solicitation
 * number returns details, and /track turns that result into an opportunity and returns the new id.
 * Every call goes through OpportunitySearchSamGovService except /agencies, which reads the
 * repository directly and adds a Cache-Control header.
 */
package com.calvitra.nextgen.controller;

import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.service.OpportunitySearchSamGovService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping(value = "/nextgen/opportunitySearch/samgov")
public class OpportunitySearchSamGovController {

    private final OpportunitySearchSamGovService opportunitySearchSamGovService;
    private final OpportunitySearchSamGovRepository opportunitySearchSamGovRepository;


    /**
     * Returns search result for opportunities from sam.gov for the given search request.
     * */
    @PostMapping
    public ResponseEntity<List<OpportunitySearch>> getAllOpportunitySearch(@RequestBody OpportunitySearchRequest opportunitySearchRequest)
            throws SQLException {
        // The timer wraps only the service call, so serialising the response is not included in
        // the logged time.
        long millis = System.nanoTime();
        List<OpportunitySearch> opportunitySearches = opportunitySearchSamGovService.getAllOpportunitySearch(opportunitySearchRequest);
        long end = System.nanoTime() - millis;
        // Dividing nanoseconds by 1,000,000 gives whole milliseconds with truncation; for example,
        // 2,345,678 ns is logged as 2 ms.
        log.info("Time to get all opportunity searches: {} ms", end / 1000000);
        return ResponseEntity.ok(opportunitySearches);
    }

    /**
     * The endpoint produces text/plain only, so a client must accept that type to receive the
     * count.
     */
    @PostMapping(value = "/summary", produces = TEXT_PLAIN_VALUE)
    public ResponseEntity<String> countAllOpportunitySearch(@RequestBody OpportunitySearchRequest opportunitySearchRequest)
            throws SQLException {
        // The count is turned into text with toString, so a count of 42 is sent as the body "42".
        return ResponseEntity.ok(opportunitySearchSamGovService.countAllOpportunitySearch(opportunitySearchRequest).toString());
    }

    /**
     * Returns an opportunity search result based on provided solicitation number.
     * */
    @GetMapping
    public ResponseEntity<OpportunitySearchSamGovDTO> getOpportunitySearch(@RequestParam("solNumber") String solNumber) throws OpportunityException {
        OpportunitySearchSamGovDTO opportunitySearchSamGovDTO = opportunitySearchSamGovService.getOpportunitySearchDetails(solNumber);
        return ResponseEntity.ok(opportunitySearchSamGovDTO);
    }

    /** Creates opportunity based on the opportunity search solicitation number
     *  and returns the resulting entity ID. */
    @GetMapping("/track")
    public ResponseEntity<Integer> trackOpportunitySearch(@RequestParam("solNumber") String solNumber)
            throws OpportunityException, SQLException {
        // The solicitation number is always promoted with Optional.of(true) as the second
        // argument, and the resulting entity id is returned as the 200 body.
        int nextgenEntityId = opportunitySearchSamGovService.promoteOpportunitySearchToOpportunity(solNumber, Optional.of(true));
        return ResponseEntity.ok(nextgenEntityId);
    }

    /**
     * Returns distinct values from OpportunitySearchSamGov department_agency column,
     * privately cached for five minutes.
     */
    @GetMapping("/agencies")
    public ResponseEntity<List<String>> getDistinctAgencies() {
        // Agencies come straight from the repository with no service layer or request parameters
        // involved.
        List<String> agencies = opportunitySearchSamGovRepository.getAllUniqueDepartmentAgencies();

        // Five minutes becomes the header "Cache-Control: max-age=300, private", so a browser may
        // reuse the list for 300 seconds but shared caches are told not to store it.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(5, TimeUnit.MINUTES).cachePrivate())
                .body(agencies);
    }
}
