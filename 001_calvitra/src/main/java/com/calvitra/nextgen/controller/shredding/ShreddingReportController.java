/*
 * Every route takes the entity id from the path, reads workspace and username from the current
 * context through the two private helpers, and forwards to the typed shredding service S, which
 * does the real work. Subclasses fix the entity type and the event code through the constructor,
 * and supply two hooks, the name check and the rename, because those service methods differ per
 * entity. Only create calls the entity manager; every other route passes the ids straight to the
 * service. Routes either return the service's data, answer an empty 200 once the service returns,
 * or stream a file.
 */
package com.calvitra.nextgen.controller.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShredReportWithTermInstances;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.report.ReportType;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Shredding-report routes of one entity given by {id}, under the base path of the subclass
 * (opportunity, proposal or misc analysis). User and workspace come from the context; jobs answer
 * 202 with the service's job status, read through GET /jobs/{id}.
 */
@RequiredArgsConstructor
public abstract class ShreddingReportController<S extends ShreddingService> {

    /**
     * Protected so subclass hooks can reach their own service methods; Lombok's constructor takes
     * the final fields in declaration order (service, entity manager, context service, entity
     * type, event code), which is the order the subclasses pass to super.
     */
    protected final S service;
    /**
     * Used only by create, to check the workspace's access to the entity before a job starts.
     */
    private final NextgenEntityManager nextgenEntityManager;
    /**
     * Queried on every call through workspaceId() and username(); nothing from the context is kept
     * in a field.
     */
    private final ContextManagerService contextManagerService;
    /**
     * Tells the access check which kind of entity the path id names, such as OPPORTUNITY or
     * PROPOSAL.
     */
    private final EntityTypeEnum entityType;
    /** The workspace activity event a new report logs. */
    private final int analysisEvent;

    /** The service's name check for a new report of the entity. */
    protected abstract void validateReportName(Integer entityId, Integer workspaceId, String name)
            throws ReportNameValidationException;

    /**
     * Rename hook; the order here is workspace, entity, report, then the new name and the caller's
     * username, and each subclass maps it onto its own service method.
     */
    protected abstract ShredReport rename(Integer workspaceId, Integer entityId, Integer reportId, String name, String username)
            throws ReportNameValidationException, ReportNotFoundException;

    /**
     * Besides the path id, nextgenDocumentId, dictionaryId and reportName are required query
     * parameters, so Spring rejects a request that lacks one before this method runs.
     */
    @PostMapping("/shred-reports")
    public ResponseEntity<JobStoreStatus> create(@PathVariable("id") Integer id, @RequestParam Integer nextgenDocumentId,
                                                 @RequestParam Integer dictionaryId, @RequestParam String reportName,
                                                 HttpServletRequest request) throws SQLException, ReportNameValidationException {
        // Read once and reused, so the access check, the name check and the service all see the
        // same workspace.
        Integer workspaceId = workspaceId();
        // As for compare reports: access first, then the name as sent; the trimmed name is stored.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, id, entityType);
        // A rejected name throws ReportNameValidationException, so no job is started.
        validateReportName(id, workspaceId, reportName);
        // SIMPLESHRED is the intercom event for this kind of job and analysisEvent is the
        // subclass's workspace event; the servlet request is handed through unchanged.
        return ResponseEntity.accepted().body(service.createShredReport(request, workspaceId, username(), id, nextgenDocumentId,
                dictionaryId, reportName.trim(), IntercomEvents.SIMPLESHRED, analysisEvent));
    }

    @GetMapping("/shred-reports")
    public List<ShredReport> reports(@PathVariable("id") Integer id)
            throws SQLException, DictionaryNotFoundException, ValidateException {
        // Scoping to the entity and workspace is left to the service, which gets the context
        // workspace and the path id.
        return service.getShredReports(workspaceId(), id);
    }

    @GetMapping("/shred-reports/{reportId}")
    public ShredReport report(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws SQLException, DictionaryNotFoundException, ValidateException, ReportNotFoundException, DocumentNotFoundException {
        return service.getShredReport(workspaceId(), id, reportId);
    }

    @PostMapping("/shred-reports/{reportId}/with-term-instances")
    public ShredReportWithTermInstances reportWithTermInstances(@PathVariable("id") Integer id,
                                                                @PathVariable("reportId") Integer reportId,
                                                                @RequestBody TermInstances termInstances)
            throws SQLException, DictionaryNotFoundException, ValidateException, ReportNotFoundException, DocumentNotFoundException {
        // Unlike the plain report read, this also hands over the username, and the term-instance
        // options travel in the body.
        return service.getShredReportWithTermInstances(workspaceId(), username(), id, reportId, termInstances);
    }

    /** The hits per dictionary category (all categories without a body). */
    @PostMapping("/shred-reports/{reportId}/categories")
    public List<DocumentResponse> categories(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                             @RequestParam(defaultValue = "false") boolean validate,
                                             @RequestBody(required = false) Categories categories)
            throws SQLException, DictionaryNotFoundException, ValidateException {
        // Here the service takes reportId first, then workspace and entity; validate is false when
        // the parameter is absent, and categories is null without a body.
        return service.getShredDocumentCategories(reportId, workspaceId(), id, validate, categories);
    }

    @GetMapping("/shred-reports/{reportId}/sections")
    public List<ShreddingTermInstancesResponse> sections(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws SQLException, DictionaryNotFoundException, ValidateException {
        // Same argument order as getTermInstances: workspace, user, entity, report.
        return service.getSections(workspaceId(), username(), id, reportId);
    }

    /** A POST, since the service stores the asked-for view (by paragraph or by sentence). */
    @PostMapping("/shred-reports/{reportId}/term-instances")
    public List<ShreddingTermInstancesResponse> termInstances(@PathVariable("id") Integer id,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @RequestBody TermInstances termInstances)
            throws SQLException, DictionaryNotFoundException, ValidateException {
        return service.getTermInstances(workspaceId(), username(), id, reportId, termInstances);
    }

    @PutMapping("/shred-reports/{reportId}/refresh")
    public ResponseEntity<Void> refreshStats(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws Exception {
        // Any exception from the service propagates; the empty 200 is built only after it returns.
        service.refreshStats(workspaceId(), id, reportId);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/shred-reports/{reportId}/dictionary")
    public ResponseEntity<Void> changeDictionary(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                                 @RequestParam Integer dictionaryId) throws Exception {
        // The empty 200 is sent once changeDictionary returns; dictionaryId is a required query
        // parameter.
        service.changeDictionary(workspaceId(), id, reportId, dictionaryId);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/shred-reports/{reportId}/name")
    public ShredReport renameReport(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                    @RequestBody RenameReportRequest renameRequest)
            throws ReportNameValidationException, ReportNotFoundException {
        // Only the name is read from the body and passed on as sent; a body without one passes
        // null to the hook.
        return rename(workspaceId(), id, reportId, renameRequest.getName(), username());
    }

    /**
     * Locking is a GET and reads no workspace from the context: the service gets only the report
     * id, the entity id and the flag.
     */
    @GetMapping("/shred-reports/{reportId}/lock")
    public ResponseEntity<Void> lock(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        // true locks, while the unlock route sends false; a LockedException from the service
        // propagates.
        service.lockReport(reportId, id, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/shred-reports/{reportId}/unlock")
    public ResponseEntity<Void> unlock(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        service.lockReport(reportId, id, false);
        return ResponseEntity.ok().build();
    }

    /** Save and complete differ only in the status stored: IN_PROGRESS or COMPLETE. */
    @PutMapping("/shred-reports/{reportId}/save")
    public ResponseEntity<Void> save(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                     @RequestBody ParagraphUpdateRequest review) throws SQLException, LockedException {
        // Argument order here is entity, report, workspace, unlike most calls, which put the
        // workspace before the entity.
        service.saveReview(id, reportId, workspaceId(), ReportStatus.IN_PROGRESS, review);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/shred-reports/{reportId}/complete")
    public ResponseEntity<Void> complete(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                         @RequestBody ParagraphUpdateRequest review) throws SQLException, LockedException {
        service.saveReview(id, reportId, workspaceId(), ReportStatus.COMPLETE, review);
        return ResponseEntity.ok().build();
    }

    /** reportType by name, e.g. EXCEL_SIMPLE_SHRED or EXCEL_CATEGORY_SHRED (a Categories sheet added). */
    @PostMapping("/shred-reports/{reportId}/excel")
    public ResponseEntity<JobStoreStatus> exportToExcel(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                                                        @RequestParam ReportType reportType,
                                                        @RequestBody(required = false) ShredOptionsRequest shredOptions,
                                                        HttpServletRequest request) throws Exception {
        // An unknown reportType name fails enum conversion before the service runs; shredOptions
        // is null when no body is sent.
        return ResponseEntity.accepted().body(service.exportToExcel(request, workspaceId(), id, reportId, reportType, shredOptions));
    }

    @PostMapping("/shred-reports/{reportId}/annotated-document")
    public ResponseEntity<JobStoreStatus> exportAnnotatedDocument(@PathVariable("id") Integer id,
                                                                  @PathVariable("reportId") Integer reportId,
                                                                  @RequestBody AnnotatedDocumentExportRequest body,
                                                                  HttpServletRequest request) throws Exception {
        // Unlike the Excel export, the body is required here, so a request without one is
        // rejected.
        return ResponseEntity.accepted().body(service.exportAnnotatedDocument(request, workspaceId(), id, reportId, body));
    }

    /** The shredded document's file, written into the response by the service. */
    @GetMapping("/shred-reports/{reportId}/document")
    public void document(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId,
                         HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With a void return Spring writes no body of its own, so everything sent back comes from
        // the service.
        service.streamShreddingDocumentById(workspaceId(), id, reportId, request, response);
    }

    @DeleteMapping("/shred-reports/{reportId}")
    public ResponseEntity<Void> delete(@PathVariable("id") Integer id, @PathVariable("reportId") Integer reportId)
            throws SQLException, LockedException {
        // Like lock, delete reads no workspace; the service gets the report id first, then the
        // entity id.
        service.deleteShredReport(reportId, id);
        return ResponseEntity.ok().build();
    }

    /**
     * Asks the context on every call; create calls it once and reuses the value.
     */
    private Integer workspaceId() {
        return contextManagerService.getContext().getWorkspaceId();
    }

    private String username() {
        return contextManagerService.getContext().getUsername();
    }
}
