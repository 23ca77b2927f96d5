/*
 * Runs the analysis of queued editor documents off the request thread. handOff delays the start
 * until commit, so the worker sees the stored row; process then runs on the worker pool with its
 * own context. Paragraphs and the JSON analysis are written in one transaction, and the RAG call
 * comes after that commit. When sendToRag returns false it is only logged and the row still ends
 * COMPLETED, while any exception, including one from sendToRag, ends it FAILED with the message in
 * a failed event.
 */
package com.calvitra.queue.service;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.collection.service.RagFileUploaderService;
import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.gate.GATEAnalyserService;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.rag.service.RagApiServiceInterface;
import com.calvitra.utils.FileTypeUtils.DocType;
import com.calvitra.workers.WorkerThreadPool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Analyses the documents the editors queue (DocumentEditorService.startDocumentAnalysis). Once the
 * transaction that queued a document commits, a worker analyses its latest version (editor HTML,
 * else the stored file), stores its paragraphs and analysis, sends it to the RAG service when RAG
 * is on in the AI settings, and ends the queue row COMPLETED (or FAILED with the error) with the
 * matching event on the row's flow, which the clients of this instance follow.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueConsumer {

    private final DocumentQueueStatusManager documentQueueStatusManager;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository versionRepository;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final GATEAnalyserService gateAnalyserService;
    private final RagApiServiceInterface ragApiServiceInterface;
    private final RagFileUploaderService ragFileUploaderService;
    private final TransactionTemplate transactionTemplate;
    /**
     * A plain ObjectMapper with Jackson's default settings, so the stored analysis JSON follows
     * those defaults rather than any application-wide configuration.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /** Hands the queued row to a worker once the current transaction commits (at once outside one). */
    public void handOff(final DocumentQueue row) {
        // With no synchronization active there is no commit to wait for, so the task starts at
        // once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            WorkerThreadPool.runTask(() -> process(row));
            return;
        }
        // afterCommit runs only when the transaction commits, so a rolled-back queue row is never
        // handed to a worker.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                WorkerThreadPool.runTask(() -> process(row));
            }
        });
    }

    void process(final DocumentQueue row) {
        // Only the user who queued the row is notified.
        final NotificationRecipients recipients = NotificationRecipients.forSingleUser(row.getUserId());
        final String trackingId = QueueUtil.asDocumentTrackingId(row.getUserId(), row.getName(), FileSourceEnum.valueOf(row.getFileSource()));
        // The id carried in events is the nextgen document id; the hash is trimmed before it goes
        // into events and into the RAG call, and the folder is null.
        final IndexFile file = new IndexFile(row.getNextgenDocumentId(), row.getHash().trim(), row.getName(), null);
        try {
            // The worker thread does not inherit the caller's context, so the row's user and
            // workspace are installed before any repository call.
            ContextManager.initContext(row.getUserId(), row.getWorkspaceId());
            final NextgenDocument document = nextgenDocumentRepository.fetchNextgenDocument(row.getNextgenDocumentId());
            final DocumentAnalysis analysis = analyse(document);
            // Replacing the paragraphs and updating the analysis commit together, so a failure in
            // either leaves neither written.
            transactionTemplate.executeWithoutResult(status -> {
                paragraphRepository.replaceParagraphs(document.getId(), analysis.getParagraph());
                // the paragraphs are kept in their own rows only
                analysis.setParagraph(null);
                // Stores the analysis, now without its paragraphs, as JSON text, with the sentence
                // statistics' word count in its own column.
                nextgenDocumentRepository.updateAnalysis(document.getId(), mapper.valueToTree(analysis).toString(),
                        analysis.getSentenceStatistics().getWordCount());
            });
            // RAG runs only when an endpoint is configured; a false result from sendToRag just
            // logs a warning and the row is still marked COMPLETED.
            if (ragApiServiceInterface.getRagEndpoint().isPresent()
                    && !ragFileUploaderService.sendToRag(file.hash(), document.getName(), document.getContent(), row.getUserId())) {
                log.warn("Queued document {} ({}) analysed but not indexed by the RAG service", row.getId(), row.getName());
            }
            // The row's own flow id routes the status and event to the clients following that
            // flow.
            documentQueueStatusManager.updateStatus(row, DocumentQueueProcessingStatusEnum.COMPLETED, null, row.getFlowId(), trackingId);
            documentQueueNotificationService.notifyDocumentCompleted(recipients, file, row.getFlowId());
        } catch (Exception e) {
            // Some exceptions have no message, so the class's simple name stands in: a bare
            // NullPointerException reports "NullPointerException".
            final String error = Objects.toString(e.getMessage(), e.getClass().getSimpleName());
            log.warn("Queued document {} ({}) not analysed: {}", row.getId(), row.getName(), error, e);
            documentQueueStatusManager.updateStatus(row, DocumentQueueProcessingStatusEnum.FAILED, error, row.getFlowId(), trackingId);
            // The failed event carries the id, hash and name together with the error text.
            documentQueueNotificationService.notifyDocumentFailed(recipients,
                    Map.of("id", file.id(), "hash", file.hash(), "name", file.name(), "error", error), row.getFlowId());
        }
    }

    private DocumentAnalysis analyse(final NextgenDocument document) throws Exception {
        // The latest editor version wins when its HTML is not blank; a missing or blank version
        // falls back to the stored file bytes.
        final String html = versionRepository.getLatestDocumentVersion(document.getId()).map(v -> v.version().getContent()).orElse(null);
        if (html != null && !html.isBlank()) {
            // The HTML goes to the analyser as UTF-8 bytes; both paths pass the same "1" and a
            // fresh NounFrequencyList.
            return gateAnalyserService.analyse(document.getName(), DocType.HTML, html.getBytes(StandardCharsets.UTF_8), "1", new NounFrequencyList());
        }
        // the stored file: a PDF when its type says so, else the .docx the editors store
        final DocType type = DocType.PDF.name().equals(document.getFileType()) ? DocType.PDF : DocType.Word;
        return gateAnalyserService.analyse(document.getName(), type, document.getContent(), "1", new NounFrequencyList());
    }
}
