/*
 * Routes one parsed eBuy email into per-request processing. The email is dropped unless its sender
 * matches the configured address, its recipient maps to a stored settings record, and that record
 * has eBuy enabled. Each row of the HTML request table is then given its workspace, the vehicle
 * name from the subject, the resolved contract vehicle and the receive time. Each row goes to a
 * parser chosen by its status. Only after every row is handled is the settings' in-progress flag
 * cleared, so that flag stays set while rows are still being processed.
 */
package com.calvitra.ebuy.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.domain.EbuyRawEmail;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.ebuy.parsing.EbuyEmailContentParser;
import com.calvitra.ebuy.parsing.EbuyEmailParserFactory;
import com.calvitra.ebuy.repository.CloudEbuySettingsRepository;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class EbuyEmailRoutingService {

    /**
     * Compared case-insensitively with the From address; a mismatch discards the whole email
     * before any lookup.
     */
    @Value("${ebuy.expected-sender}")
    private String expectedSender;

    private final CloudEbuySettingsRepository ebuySettingsRepository;
    private final EbuyEmailContentParser contentParser;
    private final EbuyEmailParserFactory parserFactory;
    private final ContractVehicleResolver contractVehicleResolver;

    public void routeEmail(EbuyRawEmail email) {

        if (!isFromExpectedSender(email))
            return;

        // The recipient is the generated address that ties the email to a single settings record
        // and, through it, to a workspace.
        Optional<EbuySettings> settingsOptional = ebuySettingsRepository.findByGeneratedEmail(email.getRecipient());

        if (settingsOptional.isEmpty()) {
            log.warn("No eBuy settings found for recipient: {}", email.getRecipient());
            return;
        }

        EbuySettings settingsRecord = settingsOptional.get();
        // The stored record is mapped to the domain form to read its flags, while the workspace id
        // below is read straight from the stored record.
        com.calvitra.ebuy.domain.EbuySettings settings = EbuySettingsMapper.toDomain(settingsRecord);

        // A null enabled flag counts as disabled, because only an explicit TRUE passes.
        if (!Boolean.TRUE.equals(settings.getEbuyEnabled())) {
            log.info("eBuy is disabled — email discarded for recipient: {}", email.getRecipient());
            return;
        }

        Integer workspaceId = settingsRecord.getWorkspaceId();

        // Rows are handled one by one. A row that is skipped for a missing id or an unknown status
        // does not stop the rows after it.
        List<EbuyParsedRequest> requests = contentParser.parseRequestTable(email.getBodyHtml());
        requests.forEach(request -> processRequest(request, workspaceId, email.getSubject(), email.getReceivedAt()));

        // With no workspace id the in-progress flag is left as it is.
        if (workspaceId != null)
            completeInProgressIfNeeded(workspaceId);
    }

    private boolean isFromExpectedSender(EbuyRawEmail email) {
        // A missing From address gives a null sender, which equalsIgnoreCase treats as a mismatch,
        // so the email is rejected.
        if (expectedSender.equalsIgnoreCase(email.getSender()))
            return true;
        log.warn("Rejected eBuy email from unexpected sender: {}", email.getSender());
        return false;
    }

    private void completeInProgressIfNeeded(Integer workspaceId) {
        // Settings are reloaded by workspace rather than reusing the record read at the start, so
        // the write is based on the row as it is stored now.
        ebuySettingsRepository.getOptionalEbuySettings(workspaceId).ifPresent(settings -> {
            com.calvitra.ebuy.domain.EbuySettings latest = EbuySettingsMapper.toDomain(settings);
            // Nothing is written when the flag is already false or null.
            if (!Boolean.TRUE.equals(latest.getInProgress()))
                return;
            latest.setInProgress(false);
            try {
                // A serialization failure is only logged. The stored row keeps inProgress true and
                // routing still returns normally.
                settings.setSettings(EbuySettingsMapper.toJsonb(latest));
                settings.setUpdatedAt(LocalDateTime.now());
                ebuySettingsRepository.update(settings);
            } catch (JsonProcessingException e) {
                log.error("Failed to update inProgress for workspace {}", workspaceId, e);
            }
        });
    }

    private void processRequest(EbuyParsedRequest request, Integer workspaceId, String subject,
            OffsetDateTime receivedAt) {

        if (request.getRequestId() == null || request.getRequestId().isBlank()) {
            log.warn("Skipping eBuy row with missing request ID");
            return;
        }

        // The vehicle name comes from the subject rather than the row, so every row of one email
        // gets the same vehicle name and contract vehicle.
        String rawContractNumber = contentParser.extractVehicleName(subject);

        // The parsed row is copied with the added context. The contract vehicle is null when the
        // resolver finds no match.
        EbuyParsedRequest requestWithContext = request.toBuilder()
                .workspaceId(workspaceId)
                .vehicleName(rawContractNumber)
                .contractVehicle(contractVehicleResolver.resolve(rawContractNumber).orElse(null))
                .receivedAt(receivedAt)
                .build();

        // A status with no registered parser only logs and drops that row.
        parserFactory.getParser(requestWithContext.getStatus())
                .ifPresentOrElse(
                        parser -> parser.process(requestWithContext),
                        () -> log.warn("No parser found for eBuy status '{}' — requestId={} skipped",
                                requestWithContext.getStatus(), requestWithContext.getRequestId())
                );
    }
}
