/*
 * Turns exceptions thrown by controllers in com.calvitra.nextgen.controller into HTTP responses,
 * one handler per exception type or group of types. Archive-state, duplicate and archived-entity
 * errors answer 409, and most not-found cases answer 404, but a missing proposal answers 204.
 * Validation, report and document errors answer 400; a lock answers 423; streaming, parsing and
 * generation failures answer 500. Most bodies are the exception message as a plain string, while a
 * few use ErrorResponse or ReportNameErrorResponse. Some handlers log before responding, at warn,
 * info or error level.
 */
package com.calvitra.nextgen.controller.advisor;

import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.nextgen.dto.ReportNameErrorResponse;
import com.calvitra.nextgen.exception.AnnotatedDocNotSupportedException;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.DocumentStreamingException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.exception.ProposalStagesException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.TechnicalAlignmentParsingException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisArchiveException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisDuplicateNameException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.response.ErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.http.InvalidParameterException;
import org.apache.tomcat.util.http.fileupload.impl.FileSizeLimitExceededException;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Spring consults advice with a lower order value first, so Order(1) puts this advice ahead of
 * matching advice with higher or default order values. basePackages limits it to controllers in
 * that package and its subpackages.
 */
@Slf4j
@Order(1)
@ControllerAdvice(basePackages = "com.calvitra.nextgen.controller")
public class NextgenControllerAdvisor {


    @ExceptionHandler(ProposalStagesException.class)
    public ResponseEntity<ErrorResponse> handleProposalStagesException(ProposalStagesException e) {
        log.warn("Proposal stages error: {}", e.getMessage());
        // The body is an ErrorResponse with null as its first argument, not a bare string, so its
        // JSON shape differs from most handlers here.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse(null, e.getMessage()));
    }

    @ExceptionHandler(ProposalAlreadyExistsException.class)
    public ResponseEntity<String> handleProposalAlreadyExists(ProposalAlreadyExistsException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    /**
     * The parameter is typed as Exception, but only the registered ProposalNotFoundException is
     * routed here.
     */
    @ExceptionHandler(ProposalNotFoundException.class)
    public ResponseEntity<String> handleNotFoundExceptions(Exception e) {
        // Unlike the other not-found handlers, this one answers 204 No Content, so callers of
        // proposal lookups must treat 204 as a missing proposal.
        return ResponseEntity.status(HttpStatus.NO_CONTENT).body(e.getMessage());
    }

    @ExceptionHandler(OpportunityNotFoundException.class)
    public ResponseEntity<String> handleOpportunityNotFoundException(OpportunityNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    /**
     * This and the next five handlers turn every already-archived or not-archived case into 409
     * with the message; for example, ProposalAlreadyArchivedException from the proposal archive
     * endpoint arrives at the handler below.
     */
    @ExceptionHandler(OpportunityAlreadyArchivedException.class)
    public ResponseEntity<String> handleOpportunityAlreadyArchived(OpportunityAlreadyArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(OpportunityNotArchivedException.class)
    public ResponseEntity<String> handleOpportunityNotArchived(OpportunityNotArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(ProposalAlreadyArchivedException.class)
    public ResponseEntity<String> handleProposalAlreadyArchived(ProposalAlreadyArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(ProposalNotArchivedException.class)
    public ResponseEntity<String> handleProposalNotArchived(ProposalNotArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(ContractAlreadyArchivedException.class)
    public ResponseEntity<String> handleContractAlreadyArchived(ContractAlreadyArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(ContractNotArchivedException.class)
    public ResponseEntity<String> handleContractNotArchived(ContractNotArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(MiscAnalysisNotFoundException.class)
    public ResponseEntity<String> handleMiscAnalysisNotFound(MiscAnalysisNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    /**
     * One handler serves both listed types, and its parameter is typed RuntimeException so it can
     * take either one; both answer 409.
     */
    @ExceptionHandler({MiscAnalysisArchiveException.class, MiscAnalysisDuplicateNameException.class})
    public ResponseEntity<String> handleMiscAnalysisConflict(RuntimeException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(EntityIsArchivedException.class)
    public ResponseEntity<String> handleEntityIsArchived(EntityIsArchivedException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    @ExceptionHandler(LockedException.class)
    public ResponseEntity<String> handleLockedException(LockedException e) {
        // HttpStatus.LOCKED sends 423.
        return ResponseEntity.status(HttpStatus.LOCKED).body(e.getMessage());
    }

    @ExceptionHandler(DocumentStreamingException.class)
    public ResponseEntity<String> handleDocumentStreamingException(DocumentStreamingException e) {
        // Only the message is logged, with no stack trace, before the 500 response that echoes it.
        log.error("Document streaming error: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    }

    @ExceptionHandler(DocumentNotFoundException.class)
    public ResponseEntity<String> handleDocumentNotFoundException(DocumentNotFoundException e) {
        // A missing document is logged at error level even though the client only gets a 404.
        log.error("Document not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    @ExceptionHandler(ReportNotFoundException.class)
    public ResponseEntity<String> handleReportNotFoundException(ReportNotFoundException e) {
        log.error("Report not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    /** Answers the status the exception carries, e.g. 404 for an unknown acronym or shred report. */
    @ExceptionHandler(OpportunityApiException.class)
    public ResponseEntity<String> handleOpportunityApiException(OpportunityApiException e) {
        return ResponseEntity.status(e.getStatus()).body(e.getMessage());
    }

    @ExceptionHandler(DocumentException.class)
    public ResponseEntity<String> handleDocumentException(DocumentException e) {
        log.error("Document error: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler(AnnotatedDocNotSupportedException.class)
    public ResponseEntity<String> handleAnnotatedDocNotSupported(AnnotatedDocNotSupportedException e) {
        log.warn("Annotated document not supported: {}", e.getMessage());
        // An unsupported annotated document is logged at warn level and answered with 422
        // Unprocessable Entity.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(e.getMessage());
    }

    @ExceptionHandler(GeneralAnnotatedDocException.class)
    public ResponseEntity<String> handleGeneralAnnotatedDoc(GeneralAnnotatedDocException e) {
        log.error("Annotated document generation failed: {}", e.getMessage());
        // The body is fixed text, so the exception's message is seen only in the log, not by the
        // client.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Failed to generate the annotated document.");
    }

    @ExceptionHandler({TechnicalAlignmentParsingException.class})
    public ResponseEntity<String> handleTechnicalAlignmentParsingException(TechnicalAlignmentParsingException e) {
        // This answers 500 with the message and does no logging.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    }

    @ExceptionHandler(ReportException.class)
    public ResponseEntity<String> handleReportException(ReportException e) {
        log.error("Report error: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler(ReportNameValidationException.class)
    public ResponseEntity<ReportNameErrorResponse> handleReportNameValidationException(
            ReportNameValidationException e) {
        // Logged at info level with the error's code; the 400 body is built from the error code,
        // not from the exception message.
        log.info("Report name validation failed: {} - {}", e.getErrorCode().getCode(), e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                ReportNameErrorResponse.from(e.getErrorCode()));
    }

    /** A shredding report's unknown dictionary (404), or stats of a dictionary changed since (400). */
    @ExceptionHandler(DictionaryNotFoundException.class)
    public ResponseEntity<String> handleDictionaryNotFound(DictionaryNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    @ExceptionHandler(ValidateException.class)
    public ResponseEntity<String> handleValidateException(ValidateException e) {
        // Validation failures from dictionary search answer 400 with their message and are not
        // logged.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler(OrganisationValidationException.class)
    public ResponseEntity<String> handleOrganisationValidationException(OrganisationValidationException e) {
        log.error("Organisation validation error: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler({MaxUploadSizeExceededException.class, FileSizeLimitExceededException.class, InvalidParameterException.class})
    public ResponseEntity<ErrorResponse> handleMaxSize(Exception e) {
        // All three types are logged at error level with their stack trace before a status is
        // chosen.
        log.error(e.getMessage(), e);
        // An InvalidParameterException counts as a size problem only when its cause is one of the
        // two size exceptions. For example, one caused by FileSizeLimitExceededException gets 413,
        // while one with any other cause or no cause gets 400 with its own message.
        if (e instanceof InvalidParameterException
                && !(e.getCause() instanceof FileSizeLimitExceededException)
                && !(e.getCause() instanceof MaxUploadSizeExceededException)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse(null, e.getMessage()));
        }
        // MaxUploadSizeExceededException and FileSizeLimitExceededException fail the instanceof
        // test above and so always land here, answering 413 with the fixed message "File too
        // large".
        return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(new ErrorResponse(null, "File too large"));
    }

}
