/*
 * Handles contract document uploads. The multipart file is virus-scanned, converted from DOCX to
 * HTML, and then handed with its raw bytes to the contract document editor service. The created
 * record the service returns becomes the response body.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.service.documenteditor.ContractDocumentEditorService;
import com.calvitra.security.VirusScanService;

import java.io.IOException;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/nextgen/document-editors/contract")
@RequiredArgsConstructor
public class ContractDocumentEditorController {

    private final ContractDocumentEditorService contractDocumentEditorService;
    private final VirusScanService virusScanService;

    /**
     * Exceptions from scanning, conversion or storage are declared rather than caught, so Spring's
     * exception handling decides how each one maps to an HTTP response.
     */
    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(
            @RequestParam Integer contractId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source
    ) throws IOException, SQLException, Docx4JException {
        // Scanning comes first: if the scan throws, the request ends here before any conversion or
        // storage happens.
        virusScanService.scan(file);
        String html = contractDocumentEditorService.convertDocxToHtml(file);
        // Title and source are optional, so either may reach the service as null. The service
        // receives both the converted HTML and the original file bytes.
        DocumentEditor created = contractDocumentEditorService.createUploadedDocument(contractId, title, html, file.getBytes(), source);
        return ResponseEntity.ok(created);
    }
}
