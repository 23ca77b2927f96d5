package com.calvitra.queue.notification;

import com.calvitra.notification.ClientNotification;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.sse.service.EnhancedSseService;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service for sending various SSE/WebSocket notifications related to document queue operations.
 * Supports both legacy user-based notifications and modern flow-based broadcasting.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DocumentQueueNotificationService {
    /**
     * Event names sent to clients with each payload; subscribers match on these strings, so
     * renaming one changes what they receive.
     */
    public static final String DOCUMENT_FAILED_EVENT = "document-file-failed-event";
    public static final String UPLOAD_CHUNK_IN_PROGRESS = "upload-chunk-in-progress-event";
    public static final String DOCUMENT_QUEUE_EVENT = "document-queued-event";
    public static final String DOCUMENTS_QUEUE_EVENT = "documents-queued-event";  // For batch queue operations
    public static final String DOCUMENT_COMPLETED_EVENT = "document-completed-event";
    public static final String DOCUMENT_ALREADY_PROCESSED_EVENT = "document-already-processed-event";
    
    /**
     * Per-user channel used by every non-flow method.
     */
    private final ClientNotification notification;
    /**
     * Used only for flow broadcasts.
     */
    private final EnhancedSseService enhancedSseService;

    /**
     * Single-user sends call the client notification directly, so any exception reaches the
     * caller, unlike the collection variants.
     */
    public void notifyDocumentFailed (String user, Object data){
        notification.notify(user, DOCUMENT_FAILED_EVENT, data);
    }

    public void notifyChunkUploadInProgress (String user, Object data){
        notification.notify(user, UPLOAD_CHUNK_IN_PROGRESS, data);
    }

    public void notifyDocumentsQueued (String user, Object data){
        notification.notify(user, DOCUMENTS_QUEUE_EVENT, data);
    }

    public void notifyDocumentQueued (String user, Object data){
        notification.notify(user, DOCUMENT_QUEUE_EVENT, data);
    }

    public void notifyDocumentQueued (Collection<String> userIds, Object data){
        notifyMultipleUsers(userIds, DOCUMENT_QUEUE_EVENT, data);
    }

    /**
     * Internal helper method to notify multiple users for a given event
     */
    private void notifyMultipleUsers(Collection<String> userIds, String event, Object data) {
        // A null or empty collection sends nothing and is not an error.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        
        for (String userId : userIds) {
            // Each send is isolated so one failing user does not stop the rest; errors are only
            // logged and never reach the caller. Duplicate IDs are notified once per occurrence.
            try {
                notification.notify(userId, event, data);
            } catch (Exception e) {
                log.error("Failed to notify user {} for event {}", userId, event, e);
            }
        }
    }

    /**
     * Notify all relevant users that a document has been queued
     * for processing.
     *
     * @param recipients All user IDs who should receive the notification
     * @param data The notification payload
     */
    public void notifyDocumentQueued(NotificationRecipients recipients, Object data) {
        // Null recipients or an empty recipient set is silently a no-op.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentQueued(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notify all relevant users that a document has been processed and completed.
     *
     * @param recipients All user IDs who should receive the notification
     * @param data The notification payload
     */
    public void notifyDocumentCompleted(NotificationRecipients recipients, Object data) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentCompleted(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notify all recipients that a document has been processed and completed.
     *
     * @param userIds The user IDs to notify
     * @param data The notification payload
     */
    public void notifyDocumentCompleted(Collection<String> userIds, Object data) {
        notifyMultipleUsers(userIds, DOCUMENT_COMPLETED_EVENT, data);
    }

    /**
     * Notify all recipients that a document is already processed.
     *
     * @param recipients Document owner and any related users
     * @param data The notification payload
     */
    public void notifyDocumentAlreadyProcessed(NotificationRecipients recipients, Object data) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentAlreadyProcessed(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notify the specified users that a document is already processed and ready.
     *
     * @param userIds The user IDs to notify
     * @param data The notification payload
     */
    public void notifyDocumentAlreadyProcessed(Collection<String> userIds, Object data) {
        notifyMultipleUsers(userIds, DOCUMENT_ALREADY_PROCESSED_EVENT, data);
    }

    /**
     * Notify all recipients that document processing has failed.
     *
     * @param recipients Document owner and any related users
     * @param data The notification payload
     */
    public void notifyDocumentFailed(NotificationRecipients recipients, Object data) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentFailed(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notify the specified users that document processing has failed.
     *
     * @param userIds The user IDs to notify
     * @param data The notification payload
     */
    public void notifyDocumentFailed(Collection<String> userIds, Object data) {
        notifyMultipleUsers(userIds, DOCUMENT_FAILED_EVENT, data);
    }

    // ============= Flow-Based Notification Methods =============

    /**
     * Send batch document queued notification to flow-based subscribers.
     * Falls back to user-based notifications if flowId is null/blank.
     *
     * @param recipients Notification recipients (for fallback)
     * @param data The batch notification payload
     * @param flowId The flow ID (null or blank for user-based fallback)
     */
    public void notifyDocumentsQueued(NotificationRecipients recipients, Object data, String flowId) {
        // A blank flowId such as "  " counts as absent and takes the per-user path.
        if (flowId != null && !flowId.isBlank()) {
            // On the flow path recipients only supplies the initiator ID passed to the broadcast;
            // the other recipient IDs are not used, and recipients may be null.
            enhancedSseService.broadcastToFlow(flowId, DOCUMENTS_QUEUE_EVENT, data, getInitiatorUserId(recipients));
        } else if (recipients != null && recipients.hasRecipients()) {
            notifyMultipleUsers(recipients.getAllRecipientIds(), DOCUMENTS_QUEUE_EVENT, data);
        }
    }

    /**
     * Send document completed notification to flow-based subscribers.
     * Falls back to user-based notifications if flowId is null/blank.
     *
     * @param recipients Notification recipients (for fallback)
     * @param data The notification payload
     * @param flowId The flow ID (null or blank for user-based fallback)
     */
    public void notifyDocumentCompleted(NotificationRecipients recipients, Object data, String flowId) {
        if (flowId != null && !flowId.isBlank()) {
            // Same flow-or-fallback rule as notifyDocumentsQueued; exceptions from broadcastToFlow
            // are not caught here.
            enhancedSseService.broadcastToFlow(flowId, DOCUMENT_COMPLETED_EVENT, data, getInitiatorUserId(recipients));
        } else {
            notifyDocumentCompleted(recipients, data);
        }
    }

    /**
     * Send document failed notification to flow-based subscribers.
     * Falls back to user-based notifications if flowId is null/blank.
     *
     * @param recipients Notification recipients (for fallback)
     * @param data The notification payload
     * @param flowId The flow ID (null or blank for user-based fallback)
     */
    public void notifyDocumentFailed(NotificationRecipients recipients, Object data, String flowId) {
        if (flowId != null && !flowId.isBlank()) {
            // Same flow-or-fallback rule; with a flow, the per-user failure notifications are not
            // sent.
            enhancedSseService.broadcastToFlow(flowId, DOCUMENT_FAILED_EVENT, data, getInitiatorUserId(recipients));
        } else {
            notifyDocumentFailed(recipients, data);
        }
    }

    /**
     * Send single document queued notification to flow-based subscribers.
     * Falls back to user-based notifications if flowId is null/blank.
     *
     * @param recipients Notification recipients (for fallback)
     * @param data The notification payload
     * @param flowId The flow ID (null or blank for user-based fallback)
     */
    public void notifyDocumentQueued(NotificationRecipients recipients, Object data, String flowId) {
        if (flowId != null && !flowId.isBlank()) {
            // Same flow-or-fallback rule as the other flow methods.
            enhancedSseService.broadcastToFlow(flowId, DOCUMENT_QUEUE_EVENT, data, getInitiatorUserId(recipients));
        } else {
            notifyDocumentQueued(recipients, data);
        }
    }

    /**
     * Send a document's upload progress to flow-based subscribers.
     * Falls back to a user-based notification of the initiator if flowId is null/blank.
     *
     * @param recipients Notification recipients (for fallback)
     * @param data The notification payload
     * @param flowId The flow ID (null or blank for user-based fallback)
     */
    public void notifyChunkUploadInProgress(NotificationRecipients recipients, Object data, String flowId) {
        if (flowId != null && !flowId.isBlank()) {
            enhancedSseService.broadcastToFlow(flowId, UPLOAD_CHUNK_IN_PROGRESS, data, getInitiatorUserId(recipients));
        } else if (recipients != null && recipients.getInitiatorUserId() != null) {
            notifyChunkUploadInProgress(recipients.getInitiatorUserId(), data);
        }
    }

    /**
     * Extract initiator user ID from NotificationRecipients for exclusion.
     *
     * @param recipients The notification recipients
     * @return The initiator user ID, or null if recipients is null or doesn't track initiator
     */
    private static String getInitiatorUserId(NotificationRecipients recipients) {
        // Null-safe so the flow methods can be called with null recipients; the broadcast then
        // receives a null initiator ID.
        if (recipients != null) {
            return recipients.getInitiatorUserId();
        }
        return null;
    }
}
