package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.service.DocumentQueueServiceManager;
import com.calvitra.queue.service.DocumentQueueStatusManager;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.sse.service.EnhancedSseService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@AutoConfigureMockMvc
@Import(DocumentQueueTest.FlowSubscription.class)
class DocumentQueueTest extends DocStoreTestSupport {

    /** A client's subscription to a flow (the program has no such endpoint yet). */
    @TestConfiguration
    static class FlowSubscription {
        @RestController
        record Subscribe(EnhancedSseService sse) {
            @GetMapping("/test/flows/{flowId}")
            SseEmitter subscribe(@PathVariable final String flowId) throws IOException {
                return sse.createConnection(USER, flowId);
            }
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    DocumentQueueServiceManager queueManager;

    @Autowired
    DocumentQueueStatusManager statusManager;

    @Autowired
    DocumentQueueNotificationService notifications;

    @Test
    void aBatchIsQueuedUnderItsFlowAndItsCompletionReachesTheFlowSubscriber() throws Exception {
        final int folder = createFolder("Inbox", null);
        final DocumentsDTO documents = new DocumentsDTO(folder, List.of(
                FileUploadDTO.builder().fileName("a.docx").hash(DigestUtils.sha256Hex("a")).fileSourceEnum(FileSourceEnum.LOCAL).build(),
                FileUploadDTO.builder().fileName("b.docx").hash(DigestUtils.sha256Hex("b")).fileSourceEnum(FileSourceEnum.SHAREPOINT).build()));

        final DocumentCollectionResponseDTO response = queueManager.initializeQueue(documents, USER, workspaceId, null);

        final String flowId = response.flowId();
        assertThat(flowId).startsWith("doc-upload-ds-user-");
        assertThat(response.localFiles()).containsExactly("a.docx");
        assertThat(response.sharepointFiles()).containsExactly("b.docx");
        assertThat(dsl.fetch("select name, processing_status from document_queue where flow_id = ? order by name", flowId).map(r -> r.get(1)))
                .containsExactly("QUEUED", "AWAITING_SSE");
        assertThat(count("select 1 from document_queue_status s join document_queue q on q.id = s.document_queue_id where q.flow_id = ?", flowId))
                .isEqualTo(2);

        final MvcResult client = mvc.perform(get("/test/flows/" + flowId).with(user(USER))).andExpect(request().asyncStarted()).andReturn();
        final DocumentQueue a = dsl.fetchOne("select * from document_queue where flow_id = ? and name = 'a.docx'", flowId).into(DocumentQueue.class);
        statusManager.updateStatus(a, DocumentQueueProcessingStatusEnum.COMPLETED, null, QueueUtil.mainKeyOf(documents),
                QueueUtil.asDocumentTrackingId(USER, "a.docx", FileSourceEnum.LOCAL));
        notifications.notifyDocumentCompleted(NotificationRecipients.forSingleUser(USER), Map.of("name", "a.docx"), flowId);

        assertThat(dsl.fetch("select status from document_queue_status where document_queue_id = ? order by status_timestamp", a.getId())
                .map(r -> r.get(0))).containsExactly("QUEUED", "COMPLETED");
        assertThat(client.getResponse().getContentAsString()).contains("event:connected", "event:document-completed-event", "a.docx");
    }
}
