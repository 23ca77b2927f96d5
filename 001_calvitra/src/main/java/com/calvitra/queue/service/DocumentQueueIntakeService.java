/*
 * Turns queued file rows into analysed documents, from two sources. In receive, the client posts a
 * local file's content, and its SHA-256 finds and removes the matching pending row held by
 * FileUploaderService. In fetchWhenFollowed, once a client follows the request's flow, each
 * SharePoint file whose latest row is still AWAITING_SSE on that flow is downloaded with the
 * token. Both paths run on the worker pool and end in process, which pulls the content through a
 * Callable and stores it via store and a FILE_UPLOAD job. The row then ends COMPLETED or FAILED,
 * and the matching event goes to the row's flow.
 */
package com.calvitra.queue.service;

import com.calvitra.collection.connector.SharepointConfiguration;
import com.calvitra.collection.exception.SharepointAuthenticationRequiredException;
import com.calvitra.common.ContextManager;
import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.docupload.FileUploadException;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.security.FileSecurity;
import com.calvitra.security.VirusScanService;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The files of a queued folder intake (DocumentQueueServiceManager.initializeQueue): a local file
 * once the client sends its content, SharePoint files once a client follows the flow. Each is
 * stored and analysed into the folder as a folder upload is (FileUploadHelper, through a
 * FILE_UPLOAD job), then its queue row ends COMPLETED or FAILED with the matching event on its flow.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueIntakeService {

    /** How long SharePoint files wait for a client of their flow (a stream's lifetime); unfollowed, they stay AWAITING_SSE. */
    private static final long CONNECTION_WAIT_MS = 30 * 60 * 1000L;

    /**
     * fileUploaderService holds the pending local uploads that receive consumes; the other
     * collaborators serve process, fetch and store.
     */
    private final FileUploaderService fileUploaderService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusManager documentQueueStatusManager;
    private final DocumentQueueNotificationService documentQueueNotificationService;
    private final EnhancedSseService enhancedSseService;
    private final SharepointConnector sharepointConnector;
    private final SharepointConfiguration sharepointConfiguration;
    private final FileUploadHelper fileUploadHelper;
    private final VirusScanService virusScanService;
    private final AsyncJobStore asyncJobStore;

    /** Takes the content for the user's queued local file of its SHA-256 and analyses it; content nobody announced is refused. */
    public IndexFile receive(final String username, final MultipartFile file) throws IOException {
        // The whole upload is read into memory; the same bytes are hashed here and, captured by
        // the lambda below, handed to process without reading the file again.
        final byte[] content = file.getBytes();
        final String hash = DigestUtils.sha256Hex(content);
        // Taking removes the row from the user's pending map, so a repeated upload of the same
        // content finds no row and is refused. Identical content from another user never matches,
        // as the lookup is per username.
        final DocumentQueue row = fileUploaderService.takePendingUpload(username, hash);
        if (row == null) {
            throw new GenericBadRequestException("No queued file awaits content of hash " + hash);
        }
        // Analysis runs on the worker pool so this request answers at once; its outcome reaches
        // the client only through the flow's events.
        WorkerThreadPool.runTask(() -> process(row, () -> content));
        // The answer carries the queue row's id and name; the stored document's id is sent later,
        // by notifyDocumentCompleted in process.
        return new IndexFile(row.getId(), hash, row.getName(), row.getFolderId());
    }

    /** Once a client follows the flow, the request's SharePoint files left AWAITING_SSE are fetched with the token and analysed. */
    public void fetchWhenFollowed(final DocumentsDTO documents, final DocumentCollectionResponseDTO queued, final int workspaceId,
                                  final AccessTokenResponse token) {
        // Only SharePoint files listed by file name in queued.sharepointFiles are considered, so
        // files that needed no queuing are left out.
        final List<FileUploadDTO> files = documents.getFiles().stream()
                .filter(f -> f.getFileSourceEnum() == FileSourceEnum.SHAREPOINT && queued.sharepointFiles().contains(f.getFileName())).toList();
        // Nothing to fetch, so no flow wait is started.
        if (files.isEmpty()) {
            return;
        }
        // The callback runs when the wait completes, off this request's thread; each file then
        // gets its own pool task.
        enhancedSseService.waitForFlowConnection(queued.flowId(), CONNECTION_WAIT_MS).thenAccept(connected -> {
            if (connected) {
                // The row is reloaded by hash and acted on only while it still has this flow id
                // and is still AWAITING_SSE. A row that has moved on, or one replaced by a newer
                // request for the same content (different flow id), is therefore not processed
                // again.
                files.forEach(f -> WorkerThreadPool.runTask(() -> documentQueueRepository.findLatestByHash(workspaceId, documents.getFolderId(), f.getHash())
                        .filter(row -> queued.flowId().equals(row.getFlowId())
                                && DocumentQueueProcessingStatusEnum.AWAITING_SSE.name().equals(row.getProcessingStatus()))
                        .ifPresent(row -> process(row, () -> fetch(row, f, token)))));
            }
        });
    }

    /** The file's content from SharePoint, once its hash there is still the queued one. */
    private byte[] fetch(final DocumentQueue row, final FileUploadDTO file, final AccessTokenResponse token) throws Exception {
        // A missing token fails only this file: the exception reaches process, which marks the row
        // FAILED with this message.
        if (token == null) {
            throw new SharepointAuthenticationRequiredException("SharePoint authorization is required");
        }
        // The item path is the file's folder path and name joined by "/"; tenant, client, scope
        // and secret come from configuration, and both tokens from the caller.
        final DocumentRequest request = new DocumentRequest(new Site(file.getSitePath(), "", file.getSiteHost()),
                file.getFilePath() + "/" + file.getFileName(),
                token.getAccessToken(), sharepointConfiguration.getTenant(), sharepointConfiguration.getClientId(),
                sharepointConfiguration.getScope(), token.getRefreshToken(), sharepointConfiguration.getClientSecret());
        final String hash = sharepointConnector.getHash(request).getHash();
        // The queued hash is trimmed and compared ignoring case, so padding in the stored value or
        // upper-case hex from SharePoint still matches. A file changed since it was queued fails
        // here instead of storing different content.
        if (!row.getHash().trim().equalsIgnoreCase(hash)) {
            throw new FileUploadException("The SharePoint file's hash " + hash + " is not the queued one");
        }
        // The document is downloaded only after the hash check, with the same request.
        return sharepointConnector.getDocument(request).getContent();
    }

    /** Analyses the row's file into its folder and ends the row COMPLETED or FAILED, telling its flow. */
    private void process(final DocumentQueue row, final Callable<byte[]> content) {
        // Events go to the row's own user, on the flow id stored in the row.
        final NotificationRecipients recipients = NotificationRecipients.forSingleUser(row.getUserId());
        final String hash = row.getHash().trim();
        // Both keys are built before the try so the failure path can update the same status
        // entries; e.g. user "u1", folder 7 gives "u1_7".
        final String mainKey = QueueUtil.mainKeyOf(row.getUserId(), row.getFolderId());
        final String trackingId = QueueUtil.asDocumentTrackingId(row.getUserId(), row.getName(), FileSourceEnum.valueOf(row.getFileSource()));
        try {
            // The row's user and workspace become this worker thread's context before anything
            // else runs on it.
            ContextManager.initContext(row.getUserId(), row.getWorkspaceId());
            documentQueueNotificationService.notifyChunkUploadInProgress(recipients,
                    Map.of("id", row.getId(), "hash", hash, "name", row.getName()), row.getFlowId());
            // content.call() is where a SharePoint download happens, so its failures take the same
            // FAILED path as storage errors.
            final UploadedDocument document = store(row, content.call());
            // The row is marked COMPLETED only after store returned, which means after the
            // FILE_UPLOAD job reported COMPLETE.
            documentQueueStatusManager.updateStatus(row, DocumentQueueProcessingStatusEnum.COMPLETED, null, mainKey, trackingId);
            documentQueueNotificationService.notifyDocumentCompleted(recipients,
                    new IndexFile(document.getDocId(), hash, document.getDocRef(), row.getFolderId()), row.getFlowId());
        } catch (Exception e) {
            // An exception without a message is reported by its class name; e.g. a bare
            // NullPointerException gives "NullPointerException".
            final String error = Objects.toString(e.getMessage(), e.getClass().getSimpleName());
            log.warn("Queued file {} ({}) not analysed into folder {}: {}", row.getId(), row.getName(), row.getFolderId(), error, e);
            // Any exception, from fetch, checks or job, ends the row FAILED with that text as its
            // error. Nothing is rethrown, so the pool task ends normally.
            documentQueueStatusManager.updateStatus(row, DocumentQueueProcessingStatusEnum.FAILED, error, mainKey, trackingId);
            documentQueueNotificationService.notifyDocumentFailed(recipients,
                    Map.of("id", row.getId(), "hash", hash, "name", row.getName(), "error", error), row.getFlowId());
        }
    }

    /** The checks of a folder upload (name, type, virus scan, PDF), then FileUploadHelper's job stores and analyses the file. */
    private UploadedDocument store(final DocumentQueue row, final byte[] content) throws Exception {
        // Name and type are checked before anything is written to disk.
        FileSecurity.checkFilename(row.getName());
        if (!FileTypeUtils.isFileSupported(row.getName())) {
            throw new SecurityException("File type not supported");
        }
        // The content goes to a temp file because the virus scan, the PDF check and the document
        // all work on a File.
        final File file = File.createTempFile("queued-", null);
        Files.write(file.toPath(), content);
        try {
            virusScanService.scan(file);
            if (FileTypeUtils.isPdfFile(row.getName())) {
                fileUploadHelper.checkSupportedPDF(file);
            }
        } catch (FileUploadException e) {
            FileSystemUtils.delete(file);
            throw e;
        }
        final UploadedDocument document = new UploadedDocument();
        document.setUploadedFile(file);
        document.setWorkspaceId(row.getWorkspaceId());
        document.setUsername(row.getUserId());
        // -1 marks a document not stored yet; process reports whatever id the document holds after
        // the job has run.
        document.setDocId(-1);
        document.setFolderId(row.getFolderId());
        document.setDocRef(row.getName());
        // A FILE_UPLOAD job gives the helper the same job bookkeeping as a folder upload; its
        // outcome is read from the job right after processDocument returns.
        final AsyncJob job = AsyncJobHelper.createJob(asyncJobStore, row.getUserId(), row.getWorkspaceId(), AsyncJob.JobType.FILE_UPLOAD,
                FileUploadHelper.INIT_JOB_MESSAGE);
        fileUploadHelper.processDocument(job, document, asyncJobStore);
        // Any status but COMPLETE fails with the job's ERROR meta value as message. If that value
        // is null, process shows "FileUploadException" instead.
        if (job.getStatus() != AsyncJob.JobStatus.COMPLETE) {
            throw new FileUploadException(job.getMetaInfo().get(FileUploadHelper.ERROR));
        }
        return document;
    }
}
