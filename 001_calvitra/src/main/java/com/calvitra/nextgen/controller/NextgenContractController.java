/*
 * Exposes REST endpoints under /nextgen/contract to list, read, create, update, delete, archive
 * and summarize contracts, and to stream one stored contract document. Each handler looks up a
 * ContractService from NextGenContractServiceFactory for EntityTypes.US_GOV_CON and reads the
 * workspace ID from ContextManagerService. Write calls also read the username, and the handler
 * then hands the work to the service. ContractManagement results are turned into ContractResponse
 * bodies by ContractResponseFactory using the same entity type, so the service and the response
 * shape always match. The controller keeps no state beyond its three injected collaborators.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.ContractResponse;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.factory.ContractResponseFactory;
import com.calvitra.nextgen.factory.NextGenContractServiceFactory;
import com.calvitra.nextgen.service.ContractService;
import com.calvitra.report.TermListManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class NextgenContractController {

    private final ContextManagerService contextManagerService;
    private final ContractResponseFactory contractResponseFactory;
    private final NextGenContractServiceFactory nextGenContractServiceFactory;

    /**
     * Lists contracts in the caller's workspace. contractId is optional, so a request without it
     * passes null to getContracts, and any filtering on it is left to the service.
     */
    @GetMapping(path = "/contract")
    public ResponseEntity<List<ContractResponse>> fetchContracts(
            @RequestParam(value = "contractId", required = false) String contractId) {

        // The workspace ID comes from the request context rather than the URL, so the reads in
        // this controller are scoped to the caller's workspace.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        // The service is looked up on every call. Every endpoint here asks for US_GOV_CON, so all
        // of them share whatever implementation the factory maps to that type.
        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        List<ContractManagement> contracts = contractService.getContracts(workspaceId, contractId);

        // The same entity type is passed to the response factory so the list is converted with the
        // matching response shape. An empty list comes back as an empty JSON array with status
        // 200.
        List<ContractResponse> response = contractResponseFactory.createResponses(EntityTypes.US_GOV_CON, contracts);

        return ResponseEntity.ok().body(response);
    }

    /**
     * Reads one contract by its numeric ID within the caller's workspace and converts it with
     * createResponse. What happens for an unknown ID is up to getContract.
     */
    @GetMapping(path = "/contract/{id}")
    public ResponseEntity<ContractResponse> fetchContractById(
            @PathVariable("id") Integer id) {

        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        ContractManagement contractManagement = contractService.getContract(workspaceId, id);

        return ResponseEntity.ok().body(contractResponseFactory.createResponse(EntityTypes.US_GOV_CON, contractManagement));
    }

    /**
     * Sends one contract document straight into the servlet response. The service returns a pair
     * whose value is the raw bytes and whose key is handed to TermListManager.streamDocument. That
     * method streams from a file, so the bytes are first written to a temporary file.
     */
    @GetMapping(path = "/contract/{contractId}/document/{docId}/stream", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> streamContractDocumentById(@PathVariable("contractId") Integer contractId,
                                                             @PathVariable("docId") Integer docId,
                                                             HttpServletRequest request, HttpServletResponse response) {

        // These defaults only reach the client on the error path. On success the method returns
        // before any entity is built.
        HttpStatus status = HttpStatus.OK;
        String message = "Contract document downloaded";

        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        Pair<String, byte[]> doc = contractService.getContractDocument(contractId, docId, workspaceId);

        try{
            // Example: contractId 42 gives a temporary file whose name starts with Contract-42.
            Path tmpFilePath = Files.createTempFile("Contract-" + contractId, "");

            // The Closeable lambda deletes the temporary file when the try block exits, whether
            // through the return below or an exception. If the delete itself fails, its
            // IOException falls into the catch below.
            try(Closeable onClose = () -> Files.deleteIfExists(tmpFilePath)) {
                Files.write(tmpFilePath, doc.getValue());

                // TermListManager is built from the current request and writes the document into
                // the response itself.
                TermListManager manager = new TermListManager(request);
                manager.streamDocument(doc.getKey(), tmpFilePath.toFile(), false, request, response);
                // Returning a null ResponseEntity makes Spring treat the response as already
                // handled, so nothing is written over the streamed content.
                return null;
            }
        } catch(IOException e){
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            message = e.getMessage();
        }

        return ResponseEntity.status(status).body(message);
    }

    /**
     * Deletes a contract by ID and answers 200 with an empty body. SQLException is not mapped here
     * and propagates to Spring's exception handling.
     */
    @DeleteMapping(path = "/contract/{id}")
    public ResponseEntity<Void> deleteContractById(@PathVariable("id") Integer id) throws SQLException {

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        contractService.deleteContract(id);

        return ResponseEntity.ok().build();
    }

    /**
     * Creates a contract from a SamGovContractRequest, passing along the caller's username and
     * workspace. It answers 201 with the created contract converted through the response factory.
     */
    @PostMapping(path = "/contract")
    public ResponseEntity<ContractResponse> createContract(@RequestBody SamGovContractRequest newContractManagement) throws SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        ContractManagement created = contractService.createContract(username, workspaceId, newContractManagement);
        return ResponseEntity.status(HttpStatus.CREATED).body(contractResponseFactory.createResponse(EntityTypes.US_GOV_CON,created));
    }

    /**
     * No ID is taken from the path, so everything the service needs apart from the caller's
     * username and workspace comes from the request body. Success answers 200 with no body.
     */
    @PutMapping(path = "/contract")
    public ResponseEntity<Void> updateContract(@RequestBody SamGovContractRequest request) throws SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        contractService.updateContract(username, workspaceId, request);

        return ResponseEntity.ok().build();
    }

    /**
     * Archiving answers 204 No Content. The declared ContractAlreadyArchivedException and
     * SQLException propagate out of the handler unchanged.
     */
    @PostMapping(path = "/contract/{id}/archive")
    public ResponseEntity<Void> archiveContract(@PathVariable("id") int id) throws ContractAlreadyArchivedException, SQLException {

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        contractService.archiveContract(id);

        return ResponseEntity.noContent().build();
    }

    /**
     * Mirrors archiveContract: it answers 204 and lets ContractNotArchivedException or
     * SQLException from the service propagate.
     */
    @PostMapping(path = "/contract/{id}/unarchive")
    public ResponseEntity<Void> unarchiveContract(@PathVariable("id") int id) throws ContractNotArchivedException, SQLException {

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        contractService.unarchiveContract(id);

        return ResponseEntity.noContent().build();
    }

    /**
     * Returns the service's ContractSummaryDTO for the workspace as is. Unlike the other reads, it
     * is not converted by the response factory.
     */
    @GetMapping(path = "/contract/summary")
    public ResponseEntity<ContractSummaryDTO> fetchContractSummary() {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        return ResponseEntity.ok(contractService.summarizeContracts(workspaceId));
    }

    /**
     * Archived contracts come from a separate service call and go through the same US_GOV_CON
     * response conversion as the active list.
     */
    @GetMapping(path = "/contract/archived")
    public ResponseEntity<List<ContractResponse>> fetchArchivedContracts() {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        ContractService contractService = nextGenContractServiceFactory.getNextGenContractService(EntityTypes.US_GOV_CON);
        List<ContractManagement> archivedContracts = contractService.getArchivedContracts(workspaceId);

        List<ContractResponse> archivedResponse = contractResponseFactory.createResponses(EntityTypes.US_GOV_CON, archivedContracts);
        
        return ResponseEntity.ok().body(archivedResponse);
    }

}
