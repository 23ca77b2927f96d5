/*
 * Hands one request's queue rows to tracking and notification. Rows not yet COMPLETED are
 * registered with the status manager under mainTrackingId and announced as queued on the flow.
 * COMPLETED ones are reported to the user as already processed. Both events list each row's id,
 * file name and status.
 */
package com.calvitra.queue.service;

import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Starts following queued documents, tells the request's flow which are queued and the user which
 * were already processed.
 */
@Service
@RequiredArgsConstructor
public class DocumentQueueProcessingService {

    private final DocumentQueueStatusManager documentQueueStatusManager;
    private final DocumentQueueNotificationService documentQueueNotificationService;

    /**
     * With an empty list neither event is sent.
     */
    public void trackDocumentsStatus(final String mainTrackingId, final String username, final List<DocumentQueueProcessingInfo> documents) {
        final NotificationRecipients recipients = NotificationRecipients.forSingleUser(username);
        final List<DocumentQueueProcessingInfo> queued = documents.stream()
                .filter(d -> d.getStatus() != DocumentQueueProcessingStatusEnum.COMPLETED).toList();
        // only the queued ones: tracking starts each at QUEUED, which would put an already completed document back to QUEUED
        documentQueueStatusManager.initializeDocuments(mainTrackingId, username, queued);
        final List<DocumentQueueProcessingInfo> done = documents.stream()
                .filter(d -> d.getStatus() == DocumentQueueProcessingStatusEnum.COMPLETED).toList();
        if (!queued.isEmpty()) {
            // The flow id comes from the first queued row. All non-completed rows were created by
            // this request with its flow id, while reused COMPLETED rows, which keep an older flow
            // id, are not in this list.
            documentQueueNotificationService.notifyDocumentsQueued(recipients, payload(queued), queued.get(0).getDocument().getFlowId());
        }
        if (!done.isEmpty()) {
            // Already processed files are reported without a flow id.
            documentQueueNotificationService.notifyDocumentAlreadyProcessed(recipients, payload(done));
        }
    }

    private static List<Map<String, Object>> payload(final List<DocumentQueueProcessingInfo> documents) {
        // Map.of rejects null values, so every row here needs an id and a file name.
        return documents.stream().map(d -> Map.<String, Object>of(
                "id", d.getDocument().getId(), "name", d.getFileName(), "status", d.getStatus().name())).toList();
    }
}
