/*
 * Serves GET and POST on /api/aup-acceptance, both keyed by the version request parameter and the
 * username from the current context. GET reports whether the repository holds an acceptance for
 * that user and version; POST records one through insertIfAbsent and answers accepted true.
 */
package com.calvitra.aup.controller;

import com.calvitra.aup.repository.AupAcceptanceRepository;
import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.GenericBadRequestException;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Whether the signed-in user has accepted a version of the acceptable use policy, and accepting it. */
@RestController
@RequestMapping("/api/aup-acceptance")
@RequiredArgsConstructor
public class AupAcceptanceController {

    private final AupAcceptanceRepository aupAcceptanceRepository;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<Map<String, Object>> accepted(@RequestParam("version") String version) {
        final String username = contextManagerService.getContext().getUsername();
        // Map.of arguments are evaluated left to right, so checked(version) runs before exists and
        // a blank version fails as a bad request before the repository is asked.
        return ResponseEntity.ok(Map.of("version", checked(version), "accepted", aupAcceptanceRepository.exists(username, version)));
    }

    /** Accepting a version again is no error. */
    @PostMapping
    public ResponseEntity<Map<String, Object>> accept(@RequestParam("version") String version) {
        aupAcceptanceRepository.insertIfAbsent(contextManagerService.getContext().getUsername(), checked(version));
        // The reply is the same whether a row was added or was already there.
        return ResponseEntity.ok(Map.of("version", version, "accepted", true));
    }

    private static String checked(final String version) {
        if (StringUtils.isBlank(version)) {
            throw new GenericBadRequestException("The AUP version is blank");
        }
        return version;
    }
}
