/*
 * Builds and manages shredding reports, which pair one stored document with one dictionary: a
 * report copies the document's paragraphs and cells into report rows, stores dictionary-based
 * stats, and then holds per-paragraph or per-sentence criticality and notes entered during review.
 * A report is created on a worker thread in one programmatic transaction, and progress is tracked
 * through an async job entry the caller polls. Read paths, exports and refreshes first check
 * entity access, then load the report and its source document, then delegate to dictionary-search,
 * Excel or annotation services. Review saves, locking and deletion go through the subclass's lock
 * service. Subclasses supply the entity type and the storage-specific fetch and update hooks.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.dto.response.dictionary.DictionaryErrorCode;
import com.calvitra.entity.Context;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.domain.enums.TermInstanceType;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShredReportWithTermInstances;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.ShreddingMapper;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.report.ReportType;
import com.calvitra.report.TermListManager;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Abstract base shared by entity-specific shredding services; the Lombok constructor injects only
 * the final fields, so the two lazily injected export services below are set by field injection
 * instead.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class ShreddingService {

    protected final ShreddingReportRepository shreddingReportRepository;
    protected final DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService;
    protected final NextgenDocumentRepository nextgenDocumentRepository;
    protected final NextgenEntityManager nextgenEntityManager;
    protected final DictionarySearchDocumentService dictionarySearchDocumentService;
    protected final DictionaryService dictionaryService;
    protected final NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository;
    protected final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    protected final NextgenDocumentCellRepository nextgenDocumentCellRepository;
    protected final ShreddingReportCellRepository shreddingReportCellRepository;
    protected final DictionarySearchValidator dictionarySearchValidator;
    protected final IntercomService intercomService;
    protected final WorkspaceActivityService workspaceActivityService;
    protected final ContextManagerService contextManagerService;
    protected final ParagraphAnalysisService paragraphAnalysisService;
    protected final CriticalitySummaryService criticalitySummaryService;
    /**
     * Used by createShredReport to run the background work as one transaction, because that work
     * runs on a worker thread rather than inside a caller's transaction.
     */
    protected final TransactionTemplate transactionTemplate;

    /**
     * Entity type passed to the access check, so every entity-scoped operation here is validated
     * against the subclass's kind of entity.
     */
    protected abstract EntityTypeEnum getEntityType();

    /**
     * Prefix for the temporary file in streamShreddingDocumentById, where the entity id is
     * appended to it.
     */
    protected abstract String getTempFilePrefix();

    /**
     * Called during creation after the report row, its paragraphs, cells and analysis exist, so
     * the subclass can link the entity to the new report id.
     */
    protected abstract void createEntityShredding(int entityId, int shredReportId);

    protected abstract ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer reportId)
            throws DocumentNotFoundException, ReportNotFoundException;

    protected abstract List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId);

    /**
     * Raw report row used by most operations here; its dictionary id and document id drive the
     * later lookups.
     */
    protected abstract ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer reportId);

    protected abstract LockService getReportLockService();

    /**
     * Implemented by subclasses; saveReview reaches it through the private two-argument overload,
     * which takes the workspace from the current context.
     */
    protected abstract void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId)
            throws SQLException;

    /**
     * Receives paragraph id to stats JSON, as collected by updateCriticalityAndNotes.
     */
    protected abstract void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> updatedStats, int workspaceId);

    protected abstract void updateIsByParagraph(int reportId, boolean byParagraph, int workspaceId);

    /**
     * May return null; handleViewSwitch treats null as "no view stored yet" and does not reset
     * anything.
     */
    protected abstract Boolean getIsByParagraph(int reportId, int workspaceId);

    /**
     * Lazy so the export service is resolved at first use rather than when this bean is built.
     */
    @Lazy
    @Autowired
    private ShreddingExcelService shreddingExcelService;

    @Lazy
    @Autowired
    private ShreddingAnnotatedDocumentService shreddingAnnotatedDocumentService;

    /**
     * Returns at once with a QUEUED status and the job id; the report is built later on a worker
     * thread, and its id only becomes available through the job once the job completes.
     */
    public JobStoreStatus createShredReport(
            HttpServletRequest request, Integer workspaceId, String username, Integer entityId,
            Integer nextgenDocumentId, Integer dictionaryId, String shredName, IntercomEvents intercomEvent,
            int analysisEvent) {

        // The job store comes from the servlet context attribute "asyncJobStore" and is read on
        // the request thread; the queued task then uses only the store and the job, never the
        // request.
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext()
                .getAttribute("asyncJobStore");
        var job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT,
                "Job queued.");

        WorkerThreadPool.runTask(() -> {
            try {
                job.setStatus(AsyncJob.JobStatus.RUNNING);
                jobStore.updateJob(job);

                // The worker thread has no user context of its own, so it is set up for this user
                // before any service that reads the context runs.
                contextManagerService.initContext(username);
                // All database writes below share this one transaction; checked exceptions are
                // wrapped as IllegalStateException, a runtime exception, so the template rolls
                // back and rethrows to the outer catch.
                transactionTemplate.execute(status -> {
                    try {
                        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(
                                nextgenDocumentId);
                        // The dictionary is resolved before the report row is created, so an
                        // unknown dictionary id fails before the report insert.
                        Dictionary dictionary = dictionaryService.getDictionaryById(dictionaryId);
                        ShreddingReport shreddingReportPersisted = shreddingReportRepository.createShredReport(
                                shredName, username, dictionary, nextgenDocument);

                        // Paragraph rows are created first because their count seeds the
                        // criticality summary; in the default by-paragraph view the item count is
                        // the number of paragraphs.
                        int paragraphsCount = processParagraphs(nextgenDocument, shreddingReportPersisted.getId());
                        processCells(nextgenDocument, shreddingReportPersisted.getId());

                        criticalitySummaryService.initializeCriticalitySummary(nextgenDocument, paragraphsCount);

                        // Copies the source document's analysis data and word count onto the
                        // report; the returned row replaces the local one so the later steps use
                        // the updated report.
                        shreddingReportPersisted = shreddingReportRepository.updateDocumentAnalysis(
                                shreddingReportPersisted.getId(), nextgenDocument.getAnalysis().data(),
                                nextgenDocument.getWordCount()
                        );

                        createEntityShredding(entityId, shreddingReportPersisted.getId());

                        // Stores the dictionary id and hash on the report, then recomputes its
                        // term stats against that dictionary.
                        reanalyzeStatsAndSyncWithDictionary(shreddingReportPersisted, dictionary,
                                nextgenDocument.getName());
                        ShredReport shredReport = fetchShredReport(workspaceId, entityId,
                                shreddingReportPersisted.getId());
                        // True only when the report is locked and was last updated by someone
                        // else; e.g. locked with updatedBy "ann" and current user "bob" gives
                        // true, and with updatedBy null it is also true when locked, since
                        // equals(null) is false.
                        shredReport.setIsLockedByAnotherUser(shredReport.getLocked() && !username.equals(
                                shredReport.getUpdatedBy()));
                        // If no category response is found, this throws and the whole job fails
                        // and rolls back.
                        fillStats(shredReport, workspaceId, entityId);
                        intercomService.sendUserEvent(username, intercomEvent.toString(), new Date());
                        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null,
                                analysisEvent);
                        // Marks the job complete with the new report id so the polling client can
                        // load the report.
                        AsyncJobHelper.updateCompletedJobWithReport(jobStore, job, shreddingReportPersisted.getId());
                    } catch (DictionaryNotFoundException e) {
                        // Caught inside the callback, so the job is marked failed with the
                        // dictionary-not-found error code in its metadata instead of the generic
                        // failure below.
                        log.error(e.getMessage(), e);
                        HashMap<String, String> meta = new HashMap<>();
                        meta.put("error", "Failed - dictionary Not Found");
                        meta.put("errorCode", DictionaryErrorCode.DICTIONARY_NOT_FOUND.getErrorCode());
                        AsyncJobHelper.updateFailedJob(jobStore, job, meta);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return null;
                });
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });

        // The status reported is always QUEUED, even if the worker has already started the task.
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * Checks access before loading anything; the Excel service then receives the report and its
     * source document and returns its own job status.
     */
    public JobStoreStatus exportToExcel(HttpServletRequest request, Integer workspaceId, Integer entityId,
                                        Integer reportId, ReportType reportType, ShredOptionsRequest shredOptions)
            throws Exception {

        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(
                shreddingReport.getNextgenDocumentId());

        return shreddingExcelService.generateShreddingExcel(
                request, shreddingReport, nextgenDocument, reportType, shredOptions);
    }

    /**
     * Same lookup sequence as the Excel export, delegated to the annotated-document service with
     * the request body.
     */
    public JobStoreStatus exportAnnotatedDocument(HttpServletRequest request, Integer workspaceId, Integer entityId,
                                                  Integer reportId, AnnotatedDocumentExportRequest body) throws Exception {

        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(
                shreddingReport.getNextgenDocumentId());

        return shreddingAnnotatedDocumentService.generateAnnotatedDocument(
                request, shreddingReport, nextgenDocument, body);
    }

    /**
     * Every report gets its lock flag for the current user and its total hits, which costs one
     * category lookup per report.
     */
    public List<ShredReport> getShredReports(Integer workspaceId, Integer entityId)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        String username = contextManagerService.getContext().getUsername();
        List<ShredReport> result = fetchShredReports(workspaceId, entityId);

        for (ShredReport report : result) {
            report.setIsLockedByAnotherUser(report.getLocked() && !username.equals(report.getUpdatedBy()));
            this.fillStats(report, workspaceId, entityId);
        }

        return result;
    }

    /**
     * Throws if the report is not found; the lock flag is computed against the username in the
     * current context.
     */
    public ShredReport getShredReport(Integer workspaceId, Integer entityId, Integer reportId)
            throws SQLException, DictionaryNotFoundException, ValidateException, ReportNotFoundException, DocumentNotFoundException {

        ShredReport shredReport = fetchShredReport(workspaceId, entityId, reportId);
        shredReport.setIsLockedByAnotherUser(shredReport.getLocked() && !contextManagerService.getContext()
                .getUsername().equals(shredReport.getUpdatedBy()));
        fillStats(shredReport, workspaceId, entityId);

        return shredReport;
    }

    /**
     * Returns the dictionary term categories for the report's document; fillStats calls this with
     * validate false and null categories.
     */
    public List<DocumentResponse> getShredDocumentCategories(Integer reportId, Integer workspaceId, Integer entityId,
                                                             boolean validate, Categories categories)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository
                .fetchNextgenDocument(shreddingReport.getNextgenDocumentId());

        return dictionarySearchNextGenDocumentService.getDictionaryTerms(shreddingReport, nextgenDocument.getName(),
                nextgenDocument.getId(), validate, categories);
    }

    /**
     * Unlike the category lookup, this path also validates the report's dictionary, and it loads
     * the document as a DTO rather than the table row.
     */
    public List<ShreddingTermInstancesResponse> getSections(Integer workspaceId, String username, Integer entityId,
                                                            Integer reportId)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository
                .fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());

        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport,
                nextgenDocument);

        return dictionarySearchDocumentService.getNextgenShreddingTermInstancesAsSections(username, allMatchingTerms,
                shreddingReport, nextgenDocument);
    }

    /**
     * Besides returning term instances, this saves the requested view mode on the report and
     * resets the criticality summary when the mode changes.
     */
    public List<ShreddingTermInstancesResponse> getTermInstances(Integer workspaceId, String username, Integer entityId,
                                                                 Integer reportId, TermInstances termInstances)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository
                .fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());
        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport,
                nextgenDocument);

        // Read before the update below so the old and new view modes can be compared afterwards.
        Boolean currentIsByParagraph = getIsByParagraph(reportId, workspaceId);
        updateIsByParagraph(reportId, termInstances.getByParagraph(), workspaceId);

        List<ShreddingTermInstancesResponse> shreddingTermInstancesResponses =
                dictionarySearchDocumentService.getNextgenShreddingTermInstances(username, allMatchingTerms,
                        shreddingReport, nextgenDocument, termInstances.getByParagraph(),
                        termInstances.getHiddenParagraphs());

        // Objects.equals also treats a stored null as different from any requested value, so a
        // first request resets the summary here, unlike handleViewSwitch, which skips a null
        // stored value.
        if (!Objects.equals(currentIsByParagraph, termInstances.getByParagraph())) {
            // The summary is sized by the number of responses returned for the new view.
            criticalitySummaryService.resetCriticalitySummary(shreddingReport,
                    reportId, shreddingTermInstancesResponses.size());
        }

        return shreddingTermInstancesResponses;
    }

    /**
     * Combines the report and both instance lists in one response; a type absent from the map
     * gives a null list.
     */
    public ShredReportWithTermInstances getShredReportWithTermInstances(Integer workspaceId, String username,
                                                                        Integer entityId, Integer reportId,
                                                                        TermInstances termInstances)
            throws SQLException, DictionaryNotFoundException, ValidateException,
            ReportNotFoundException, DocumentNotFoundException {

        ShredReport shredReport = getShredReport(workspaceId, entityId, reportId);

        Map<TermInstanceType, List<ShreddingTermInstancesResponse>> termInstancesMap =
                getParagraphAndSentenceTermInstances(workspaceId, username, entityId, reportId, termInstances);

        return ShredReportWithTermInstances.builder()
                .report(shredReport)
                .paragraphTermInstances(termInstancesMap.get(TermInstanceType.PARAGRAPH))
                .sentenceTermInstances(termInstancesMap.get(TermInstanceType.SENTENCE))
                .build();
    }

    /**
     * Same validation and term extraction as getTermInstances, but it returns paragraph and
     * sentence instances together and leaves the stored view mode unchanged.
     */
    private Map<TermInstanceType, List<ShreddingTermInstancesResponse>> getParagraphAndSentenceTermInstances(
            Integer workspaceId, String username, Integer entityId, Integer reportId, TermInstances termInstances)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository
                .fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());

        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport,
                nextgenDocument);

        return dictionarySearchDocumentService.getParagraphAndSentenceTermInstances(username, allMatchingTerms,
                shreddingReport, nextgenDocument, termInstances.getHiddenParagraphs());
    }

    /**
     * Recomputes stats with the report's current dictionary.
     */
    @Transactional
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        refreshStatsWithOptionalDictionaryChange(workspaceId, entityId, reportId, Optional.empty());
    }

    /**
     * Switches the report to another dictionary and recomputes stats; the new id and hash are
     * saved before the reanalysis.
     */
    @Transactional
    public void changeDictionary(Integer workspaceId, Integer entityId,
                                 Integer reportId, Integer dictionaryId) throws Exception {
        refreshStatsWithOptionalDictionaryChange(workspaceId, entityId, reportId, Optional.of(dictionaryId));
    }

    public void streamShreddingDocumentById(Integer workspaceId, Integer entityId, Integer reportId,
                                            HttpServletRequest request, HttpServletResponse response)
            throws SQLException, IOException {

        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(
                shreddingReport.getNextgenDocumentId());

        // The temporary file is named from the subclass prefix plus the entity id, and the finally
        // block deletes it even if writing or streaming fails.
        Path tmpFilePath = Files.createTempFile(getTempFilePrefix() + entityId, "");
        try {
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocument.getId(), tmpFilePath.toFile());
            TermListManager manager = new TermListManager(request);
            manager.streamDocument(nextgenDocument.getName(), tmpFilePath.toFile(), false, request, response);
        } finally {
            Files.deleteIfExists(tmpFilePath);
        }
    }

    /**
     * An empty newDictionaryId keeps the report's stored dictionary, e.g. refreshStats; a present
     * one replaces it, e.g. changeDictionary.
     */
    protected void refreshStatsWithOptionalDictionaryChange(Integer workspaceId, Integer entityId, Integer reportId,
                                                            Optional<Integer> newDictionaryId) throws Exception {
        validateNextgenEntity(workspaceId, entityId);

        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        Dictionary dictionary = dictionaryService
                .getDictionaryById(newDictionaryId.orElse(shreddingReport.getDictionaryId()));
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(
                shreddingReport.getNextgenDocumentId());

        reanalyzeStatsAndSyncWithDictionary(shreddingReport, dictionary, nextgenDocument.getName());
    }

    /**
     * Only the first category response is used for the total hit count; an empty result becomes a
     * 404 OpportunityApiException.
     */
    protected void fillStats(ShredReport shredReport, Integer workspaceId, Integer entityId)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        DocumentResponse documentResponse = getShredDocumentCategories(
                shredReport.getReportId(), workspaceId, entityId, false, null)
                .stream()
                .findFirst()
                .orElseThrow(() -> new OpportunityApiException("Not Found", HttpStatus.NOT_FOUND));
        shredReport.setTotalHits(documentResponse.getOccurrences());
    }

    /**
     * Copies every cell of the source document into report cells for this report id, collecting
     * them in memory and inserting them in one batch.
     */
    protected void processCells(NextgenDocument nextgenDocument, int shredReportId) {
        Iterator<NextgenDocumentCell> cellsStreamIterator = nextgenDocumentCellRepository
                .streamCellsByDocumentId(nextgenDocument.getId()).iterator();

        List<ShreddingReportCell> cells = new ArrayList<>();
        while (cellsStreamIterator.hasNext()) {
            NextgenDocumentCell cell = cellsStreamIterator.next();
            cells.add(ShreddingMapper.toShreddingReportCell(cell, shredReportId));
        }

        shreddingReportCellRepository.batchCreateCells(cells);
    }

    /**
     * Copies each document paragraph into a report paragraph, runs initializeParagraphSentences on
     * it with the document name before the batch insert, and returns the number of paragraphs
     * inserted.
     */
    protected int processParagraphs(NextgenDocument nextgenDocument, int shredReportId) {
        Iterator<NextgenDocumentParagraph> paragraphsStreamIterator = nextgenDocumentParagraphRepository
                .streamParagraphsByDocumentId(nextgenDocument.getId()).iterator();

        List<ShreddingReportParagraph> paragraphs = new ArrayList<>();
        while (paragraphsStreamIterator.hasNext()) {
            NextgenDocumentParagraph paragraph = paragraphsStreamIterator.next();
            ShreddingReportParagraph shreddingReportParagraph = ShreddingMapper.toShreddingReportParagraph(paragraph,
                    shredReportId);
            paragraphAnalysisService.initializeParagraphSentences(shreddingReportParagraph, nextgenDocument.getName());
            paragraphs.add(shreddingReportParagraph);
        }

        shreddingReportParagraphRepository.batchCreateParagraphs(paragraphs);
        return paragraphs.size();
    }

    /**
     * Changes the passed report object itself, so callers holding it see the new dictionary id and
     * hash; the row is saved before the stats are recomputed.
     */
    protected void reanalyzeStatsAndSyncWithDictionary(
            ShreddingReport shredReport, Dictionary dictionary, String docName) throws Exception {

        shredReport.setDictionaryId(dictionary.getId());
        shredReport.setDictionaryHash(dictionary.getHash());
        shreddingReportRepository.updateShredReport(shredReport);

        dictionarySearchDocumentService.reanalyzeStatsForShreddingReport(dictionary, docName, shredReport);
    }

    private void validateNextgenEntity(Integer workspaceId, Integer entityId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());
    }

    /**
     * Loads the report's stored dictionary and checks it against the report; a missing dictionary
     * surfaces as DictionaryNotFoundException.
     */
    private void validateNextgenDocumentWithDictionary(
            ShreddingReport shreddingReport) throws SQLException, DictionaryNotFoundException, ValidateException {

        Dictionary dictionary = dictionaryService.getDictionaryById(shreddingReport.getDictionaryId());
        dictionarySearchValidator.validateForNextgenDocument(dictionary, shreddingReport);
    }

    /**
     * The user and workspace come from the current context rather than from parameters;
     * rollbackFor is needed because SQLException is checked.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        Context ctx = contextManagerService.getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();

        getReportLockService().updateLock(reportId, entityId, lock, username, workspaceId);
    }

    /**
     * SQLException is checked, and Spring only rolls back on runtime exceptions by default.
     * rollbackFor makes a failed SQL step, or the LockedException of a report another user holds,
     * undo the whole review.
     */
    @Transactional(rollbackFor = {SQLException.class, LockedException.class})
    public void saveReview(int entityId, int reportId, int workspaceId, ReportStatus status,
                           ParagraphUpdateRequest updateRequest)
            throws SQLException, LockedException {

        // Criticality is written before the view flag is stored, because handleViewSwitch compares
        // the stored flag with the request; saving the flag first would hide the switch.
        updateCriticalityAndNotes(reportId, entityId, updateRequest, workspaceId);
        // This overload takes the workspace from the current context, not from the workspaceId
        // argument.
        updateReportStatus(reportId, status);
        updateIsByParagraph(reportId, updateRequest.isByParagraph(), workspaceId);
        // Being a call on this object, lockReport runs inside saveReview's transaction; releasing
        // the lock is the last step, after every update.
        lockReport(reportId, entityId, false);
    }

    /**
     * One paragraph map and one stats map are shared by the view switch and the per-paragraph
     * updates; a later put for the same paragraph id replaces an earlier one, so explicit updates
     * win over cleared stats.
     */
    private void updateCriticalityAndNotes(int reportId, int entityId, ParagraphUpdateRequest updateRequest,
                                           int workspaceId) {
        Map<Integer, ShreddingReportParagraph> shreddingReportParagraphMap = getShreddingReportParagraphMap(reportId);
        Map<Integer, JSONB> updatedStats = new HashMap<>();
        List<CriticalitySummaryService.CriticalityChange> criticalityChanges = new ArrayList<>();
        handleViewSwitch(
            reportId,
            entityId,
            workspaceId,
            updateRequest,
            shreddingReportParagraphMap,
            updatedStats
        );
        processParagraphUpdates(updateRequest, shreddingReportParagraphMap, updatedStats, criticalityChanges);
        persistUpdates(reportId, workspaceId, updatedStats, entityId, criticalityChanges);
    }

    /**
     * On a real view switch this clears the old view's criticality and notes on every paragraph
     * and resets the summary for the new item count.
     */
    private void handleViewSwitch(
            int reportId,
            int entityId,
            int workspaceId,
            ParagraphUpdateRequest updateRequest,
            Map<Integer, ShreddingReportParagraph> paragraphMap,
            Map<Integer, JSONB> updatedStats) {
        Boolean currentIsByParagraph = getIsByParagraph(reportId, workspaceId);

        if (currentIsByParagraph != null && currentIsByParagraph != updateRequest.isByParagraph()) {
            ShreddingReport report = fetchShreddingReport(workspaceId, entityId, reportId);
            // Switching to sentence view clears paragraph-level values, and switching to paragraph
            // view clears sentence-level values; e.g. stored true and requested false gives
            // clearParagraphLevel true.
            boolean clearParagraphLevel = !updateRequest.isByParagraph();
            Map<Integer, JSONB> clearedStats =
                paragraphAnalysisService.clearCriticalityAndNotes(paragraphMap.values(), clearParagraphLevel);
            updatedStats.putAll(clearedStats);
            int count = computeItemCount(paragraphMap.values(), updateRequest.isByParagraph());
            criticalitySummaryService.resetCriticalitySummary(report, reportId, count);
        }
    }

    private void processParagraphUpdates(
            ParagraphUpdateRequest updateRequest,
            Map<Integer, ShreddingReportParagraph> shreddingReportParagraphMap,
            Map<Integer, JSONB> updatedStats,
            List<CriticalitySummaryService.CriticalityChange> criticalityChanges) {

        // Ids not among this report's paragraphs are skipped, so an update request cannot change
        // paragraphs that belong to other reports.
        for (ParagraphUpdateRequest.ParagraphUpdate update : updateRequest.getParagraphUpdates()) {
            ShreddingReportParagraph paragraph = shreddingReportParagraphMap.get(update.getParagraphId());
            if (paragraph == null) {
                continue;
            }

            // Runs before the update is applied, so it sees the paragraph as it was before this
            // update and collects the change into criticalityChanges.
            criticalitySummaryService.handleCriticalityChange(
                paragraph, update, updateRequest.isByParagraph(), criticalityChanges);

            applyCriticalityAndNotesUpdateToParagraph(updateRequest, update, paragraph, updatedStats);
        }
    }

    private void persistUpdates(
            int reportId,
            int workspaceId,
            Map<Integer, JSONB> updatedStats,
            int entityId,
            List<CriticalitySummaryService.CriticalityChange> criticalityChanges) {

        // Each step runs only when it has work, and the report row is loaded only when the summary
        // has to change.
        if (!updatedStats.isEmpty()) {
            batchUpdateParagraphStats(reportId, updatedStats, workspaceId);
        }

        if (!criticalityChanges.isEmpty()) {
            ShreddingReport report = fetchShreddingReport(workspaceId, entityId, reportId);
            criticalitySummaryService.saveUpdatedAnalysisWithCriticalitySummary(
                report, reportId, criticalityChanges);
        }
    }

    /**
     * Item count for the criticality summary in the given view; e.g. three paragraphs with
     * sentence counts 2, 4 and 1 give 3 by paragraph and 7 by sentence.
     */
    private int computeItemCount(Collection<ShreddingReportParagraph> paragraphs, boolean isByParagraph) {
        if (isByParagraph) {
            return paragraphs.size();
        }
        return paragraphs.stream().mapToInt(ShreddingReportParagraph::getSentenceCount).sum();
    }

    private void applyCriticalityAndNotesUpdateToParagraph(ParagraphUpdateRequest updateRequest,
                                                           ParagraphUpdateRequest.ParagraphUpdate paragraphUpdate,
                                                           ShreddingReportParagraph paragraph,
                                                           Map<Integer, JSONB> updatedStats) {
        // By paragraph, the values apply to the whole paragraph; otherwise they apply to the
        // sentence at the update's sentence index.
        if (updateRequest.isByParagraph()) {
            paragraphAnalysisService.updateParagraphCriticalityAndNotes(paragraph,
                paragraphUpdate.getCriticality(), paragraphUpdate.getNotes());
        } else {
            paragraphAnalysisService.updateSentenceCriticalityAndNotes(paragraph,
                paragraphUpdate.getSentenceIndex(), paragraphUpdate.getCriticality(), paragraphUpdate.getNotes());
        }

        // Records the paragraph's stats after the change, so the batch writes its latest state.
        updatedStats.put(paragraph.getId(), paragraph.getStats());
    }

    private void updateReportStatus(Integer reportId, ReportStatus status) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        updateReportStatus(reportId, status, workspaceId);
    }

    /**
     * Keyed by report paragraph id; Collectors.toMap throws IllegalStateException if two rows
     * share an id.
     */
    private Map<Integer, ShreddingReportParagraph> getShreddingReportParagraphMap(int reportId) {
        return shreddingReportParagraphRepository
                .streamParagraphsByReportId(reportId)
                .collect(Collectors.toMap(ShreddingReportParagraph::getId, p -> p));
    }

    /**
     * Checks access, loads the report, then checks the report's dictionary, in that order; any
     * failure stops before document data is loaded.
     */
    private ShreddingReport fetchAndValidateShreddingReport(Integer workspaceId, Integer entityId,
                                                            Integer reportId)
            throws SQLException, DictionaryNotFoundException, ValidateException {

        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        validateNextgenDocumentWithDictionary(shreddingReport);
        return shreddingReport;
    }

    /**
     * Taking the lock first makes the delete fail if another user holds the report; as a call on
     * this object, the lock update and the delete share this method's transaction.
     */
    @Transactional
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        lockReport(reportId, entityId, true);
        shreddingReportRepository.deleteShredReport(reportId);
    }
}
