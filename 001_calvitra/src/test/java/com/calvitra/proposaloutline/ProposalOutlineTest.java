/*
 * Exercises proposal outlines both by calling ProposalOutlineService, ProposalOutlineLockService
 * and OutlineAutoLinkService directly and through the /api/proposal-outlines routes over MockMvc.
 * Each test gets a new workspace, two users, an opportunity, and a proposal with two documents
 * linked through proposal_docs. Generation runs in the background and reports through SSE message
 * history under a flow id, so tests poll that history before reading the outline. Edits need the
 * calling user to hold the outline's lock, and items linked to a written document keep its
 * headings in step.
 */
package com.calvitra.proposaloutline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.LlmStandIn;
import com.calvitra.common.ContextManager;
import com.calvitra.proposaloutline.dto.CreateManualProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentRequestDto;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.GenerateProposalOutlineRequestDto;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.dto.SyncHeadingsRequestDto.HeadingEntry;
import com.calvitra.proposaloutline.dto.TitleUpdateEntry;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineValidationException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.OutlineAutoLinkService;
import com.calvitra.proposaloutline.service.ProposalOutlineLockService;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.sse.dto.SseMessageHistoryDto;
import com.calvitra.sse.service.EnhancedSseService;

import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Proposal outlines of a proposal with two solicitation documents of its own, generated against
 * the LLM stand-in, through the proposal's document source (ProposalDocumentSource). The context of
 * its own is closed after the class, and keeps few connections meanwhile.
 */
@SpringBootTest(properties = "spring.datasource.hikari.maximum-pool-size=4")
@AutoConfigureMockMvc
@DirtiesContext
class ProposalOutlineTest extends LlmStandIn {

    /**
     * A second user is needed to show lock refusals.
     */
    private static final String WRITER = "outline-writer";
    private static final String OTHER = "outline-other";

    @Autowired
    private ProposalOutlineService outlines;
    @Autowired
    private ProposalOutlineLockService locks;
    @Autowired
    private OutlineAutoLinkService autoLink;
    @Autowired
    private EnhancedSseService sse;
    @Autowired
    private DSLContext dsl;
    @Autowired
    private MockMvc mvc;

    private int workspaceId;
    private int proposalId;
    private int instructionsDoc;
    private int sowDoc;

    @BeforeEach
    void proposalWithDocuments() {
        // A new workspace per test keeps outline lists and owner lookups free of earlier tests'
        // rows.
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('outlines') returning id").get(0, Integer.class);
        for (String user : List.of(WRITER, OTHER)) {
            // The upsert moves users left by earlier tests to this workspace instead of failing on
            // the unique name.
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        int opportunityId = dsl.fetchOne("insert into opportunity (workspace_id, title) values (?, 'Network Operations') returning id",
                workspaceId).get(0, Integer.class);
        proposalId = dsl.fetchOne("insert into proposal (workspace_id, opportunity_id, title) values (?, ?, 'Network Operations') returning id",
                workspaceId, opportunityId).get(0, Integer.class);
        // The first document holds volume, instruction and evaluation text, and the second holds a
        // work statement; generation is given both.
        instructionsDoc = document("Section L and M.docx",
                "Volume I: Technical Proposal, 30 pages.",
                "The offeror shall describe its approach to network monitoring.",
                "Proposals will be evaluated on the technical approach factor.");
        sowDoc = document("PWS.docx", "The contractor shall perform network monitoring around the clock.");
        // Sets WRITER and this workspace as the current context before the direct service calls in
        // the tests.
        ContextManager.initContext(WRITER, workspaceId);
    }

    /**
     * Each paragraph's text goes in through jsonb_build_object, so the database builds the JSON.
     * The link row relies on proposal_docs taking the proposal id and then the document id as its
     * columns.
     */
    private int document(String name, String... paragraphs) {
        int id = dsl.fetchOne("insert into nextgen_document (name, source, file_type) values (?, 'UPLOAD', 'docx') returning id", name)
                .get(0, Integer.class);
        for (int i = 0; i < paragraphs.length; i++) {
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, jsonb_build_object('text', ?::text))",
                    id, i, paragraphs[i]);
        }
        dsl.execute("insert into proposal_docs values (?, ?)", proposalId, id);
        return id;
    }

    /**
     * A null id marks a new item, while an existing id keeps that item on update.
     */
    private static FlatOutlineSectionDto item(Integer id, String title, int level, int order) {
        return FlatOutlineSectionDto.builder().id(id).title(title).level(level).orderIndex(order).build();
    }

    private void createManualOutline() {
        FlatOutlineSectionDto approach = item(null, "Technical Approach", 2, 1);
        approach.setComplianceNotes("Ten pages at most");
        outlines.createManualProposalOutline(CreateManualProposalOutlineRequestDto.builder().ownerType("PROPOSAL").ownerId(proposalId)
                .outlineData(new FlatOutlineStructureDto(List.of(item(null, "Volume I", 1, 0), approach, item(null, "Management", 2, 2)), null))
                .build(), workspaceId);
    }

    /** Waits for the flow's last event: COMPLETED is stored before the item rows that a read is built from. */
    private ProposalOutlineResponseDto awaitDone(int outlineId) throws InterruptedException {
        // There are at most 300 polls 100 ms apart, about thirty seconds in all.
        for (int i = 0; i < 300; i++) {
            // Flow ids are proposal-outline- plus the outline id, and a null last event id returns
            // the whole history.
            List<SseMessageHistoryDto> events = sse.getMessageHistoryForTheFlow("proposal-outline-" + outlineId, null);
            if (!events.isEmpty() && List.of("completed", "failed").contains(events.get(events.size() - 1).getEvent())) {
                // The outline is read by owner, so this returns the proposal's current outline.
                return outlines.getOutlineByOwner(OutlineOwnerType.PROPOSAL, proposalId, workspaceId);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("outline generation did not finish");
    }

    @Test
    void generatesAnOutlineWithProgressOverSseAndReplaysAfterTheLastEventId() throws Exception {
        var request = GenerateProposalOutlineRequestDto.builder().ownerType("proposal").ownerId(proposalId)
                .documentIds(List.of(instructionsDoc, sowDoc)).build();
        // The callback ignores progress, because the test follows the SSE history instead.
        var started = outlines.generateProposalOutline(request, workspaceId, (type, message) -> { });
        assertThat(started.getStatus()).isEqualTo(ProcessingStatus.PENDING);
        String flow = "proposal-outline-" + started.getOutlineId();
        // A null last event id opens the connection with full replay.
        sse.createConnectionWithReplay(WRITER, flow, null);

        ProposalOutlineResponseDto outline = awaitDone(started.getOutlineId());
        assertThat(outline.getProcessingStatus()).isEqualTo("COMPLETED");
        assertThat(outline.getOutlineData().getSections()).first()
                .satisfies(volume -> assertThat(volume.getTitle()).startsWith("Volume I")).extracting(FlatOutlineSectionDto::getLevel).isEqualTo(1);
        assertThat(outline.getOutlineData().getSections()).extracting(FlatOutlineSectionDto::getLevel).contains(2);

        List<SseMessageHistoryDto> events = sse.getMessageHistoryForTheFlow(flow, null);
        assertThat(events).extracting(SseMessageHistoryDto::getEvent)
                .startsWith("started").contains("streaming_and_classifying", "generating_outline").endsWith("completed");
        // Asking for history after the last-but-one event id returns only the events after it,
        // here just completed.
        String lastButOne = String.valueOf(events.get(events.size() - 2).getId());
        assertThat(sse.getMessageHistoryForTheFlow(flow, lastButOne)).extracting(SseMessageHistoryDto::getEvent).containsExactly("completed");

        // A second generate for an owner that already has an outline is refused, while regenerate
        // replaces it under a new outline id.
        assertThatThrownBy(() -> outlines.generateProposalOutline(request, workspaceId, (type, message) -> { }))
                .isInstanceOf(OutlineConflictException.class);
        var again = outlines.regenerateProposalOutline(request, workspaceId, (type, message) -> { });
        assertThat(again.getOutlineId()).isNotEqualTo(started.getOutlineId());
        assertThat(awaitDone(again.getOutlineId()).getId())
                .isEqualTo(again.getOutlineId());
    }

    @Test
    void createsReadsListsUpdatesUnderTheLockAndDeletesAManualOutline() throws Exception {
        createManualOutline();
        ProposalOutlineResponseDto outline = outlines.getOutlineByOwner(OutlineOwnerType.PROPOSAL, proposalId, workspaceId);
        assertThat(outline.getProcessingStatus()).isEqualTo("COMPLETED");
        assertThat(outline.getLocked()).isFalse();
        List<FlatOutlineSectionDto> sections = outline.getOutlineData().getSections();
        assertThat(sections).extracting(FlatOutlineSectionDto::getTitle).containsExactly("Volume I", "Technical Approach", "Management");
        assertThat(sections.get(1).getComplianceNotes()).isEqualTo("Ten pages at most");
        // The tree nests the two level-2 items under Volume I.
        assertThat(outlines.getOutlineItemsTree(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).getItems())
                .singleElement().satisfies(volume -> assertThat(volume.getChildren()).hasSize(2));
        assertThat(outlines.listOutlinesByWorkspace(workspaceId)).extracting(ProposalOutlineResponseDto::getOwnerName)
                .containsExactly("Network Operations");

        // Keeps Volume I (retitled) and Management by their ids, drops Technical Approach, and
        // adds Staffing with a null id.
        var edited = new FlatOutlineStructureDto(List.of(item(sections.get(0).getId(), "Volume I: Technical", 1, 0),
                item(sections.get(2).getId(), "Management", 2, 1), item(null, "Staffing", 2, 2)), null);
        // No lock is held yet, so even the writer is refused.
        assertThatThrownBy(() -> outlines.updateOutline(OutlineOwnerType.PROPOSAL, proposalId, edited, null, WRITER, workspaceId))
                .isInstanceOf(ProposalOutlineLockedException.class);
        locks.acquireLock(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId);
        assertThatThrownBy(() -> outlines.updateOutline(OutlineOwnerType.PROPOSAL, proposalId, edited, null, OTHER, workspaceId))
                .isInstanceOf(ProposalOutlineLockedException.class);
        // Jumping from level 1 to level 3 is rejected even under the writer's own lock.
        var skipsALevel = new FlatOutlineStructureDto(List.of(item(null, "Volume I", 1, 0), item(null, "Deep", 3, 1)), null);
        assertThatThrownBy(() -> outlines.updateOutline(OutlineOwnerType.PROPOSAL, proposalId, skipsALevel, null, WRITER, workspaceId))
                .isInstanceOf(OutlineValidationException.class);

        ProposalOutlineResponseDto updated = outlines.updateOutline(OutlineOwnerType.PROPOSAL, proposalId, edited, null, WRITER, workspaceId);
        // The update leaves the writer's lock in place.
        assertThat(updated.getLockedByCurrentUser()).isTrue();
        assertThat(updated.getOutlineData().getSections()).extracting(FlatOutlineSectionDto::getTitle)
                .containsExactly("Volume I: Technical", "Management", "Staffing");

        outlines.deleteOutline(OutlineOwnerType.PROPOSAL, proposalId, workspaceId);
        // After the delete, the owner lookup still answers, with no outline data, and a second
        // delete throws not found.
        assertThat(outlines.getOutlineByOwner(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).getOutlineData()).isNull();
        assertThatThrownBy(() -> outlines.deleteOutline(OutlineOwnerType.PROPOSAL, proposalId, workspaceId))
                .isInstanceOf(OutlineNotFoundException.class);
    }

    @Test
    void refusalsAnswerTheirStatusWithTheMessage() throws Exception {
        // Each refusal maps to its HTTP status, with the message in the body.
        String base = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId;
        mvc.perform(delete(base).with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isNotFound()).andExpect(content().string(containsString("No outline found")));
        // Owner types are parsed from the path, and an unknown one answers 400 with exactly that
        // text.
        mvc.perform(get("/api/proposal-outlines/owner/TENDER/1").with(user(WRITER).roles("USER")))
                .andExpect(status().isBadRequest()).andExpect(content().string("Unknown outline owner type: TENDER"));
        createManualOutline();
        String manual = "{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + ",\"outlineData\":{\"sections\":[]}}";
        mvc.perform(post("/api/proposal-outlines/manual").contentType(MediaType.APPLICATION_JSON).content(manual)
                        .with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isConflict()).andExpect(content().string(containsString("already exists")));
        // OTHER takes the lock, so WRITER gets 423 naming OTHER. OTHER's own update passes the
        // lock check and fails on validation instead.
        mvc.perform(post(base + "/lock").with(user(OTHER).roles("USER")).with(csrf())).andExpect(status().isOk());
        mvc.perform(post(base + "/lock").with(user(WRITER).roles("USER")).with(csrf()))
                .andExpect(status().isLocked()).andExpect(content().string(containsString(OTHER)));
        String skipsALevel = "{\"outlineData\":{\"sections\":[{\"title\":\"Volume I\",\"level\":1,\"orderIndex\":0},"
                + "{\"title\":\"Deep\",\"level\":3,\"orderIndex\":1}]}}";
        mvc.perform(put(base).contentType(MediaType.APPLICATION_JSON).content(skipsALevel).with(user(OTHER).roles("USER")).with(csrf()))
                .andExpect(status().isBadRequest()).andExpect(content().string(containsString("level")));
    }

    @Test
    void locksUnlocksAndKeepsTheLockAliveWhileASecondUserIsRefused() throws Exception {
        // A refused acquire names the lock holder in its message.
        var lock = locks.acquireLock(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId);
        assertThat(lock.isLocked()).isTrue();
        assertThatThrownBy(() -> locks.acquireLock(OutlineOwnerType.PROPOSAL, proposalId, OTHER, workspaceId))
                .isInstanceOf(ProposalOutlineLockedException.class).hasMessageContaining(WRITER);
        assertThatThrownBy(() -> locks.heartbeat(OutlineOwnerType.PROPOSAL, proposalId, OTHER, workspaceId))
                .isInstanceOf(ProposalOutlineLockedException.class);
        // A heartbeat by the holder renews lockedAt, which never moves backwards.
        assertThat(locks.heartbeat(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId).getLockedAt()).isAfterOrEqualTo(lock.getLockedAt());

        locks.releaseLock(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId);
        assertThat(locks.getEffectiveLockState(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).isLocked()).isFalse();
        // After the release the writer holds nothing, so its heartbeat is refused like anyone
        // else's.
        assertThatThrownBy(() -> locks.heartbeat(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId))
                .isInstanceOf(ProposalOutlineLockedException.class);
        assertThat(locks.acquireLock(OutlineOwnerType.PROPOSAL, proposalId, OTHER, workspaceId).getLockedBy()).isEqualTo(OTHER);
        // Releasing all of OTHER's locks at once leaves the outline unlocked.
        locks.updateAllLocksForUser(false, OTHER);
        assertThat(locks.getEffectiveLockState(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).isLocked()).isFalse();
    }

    @Test
    void startsWritingRenamesSyncsHeadingsAndDetachesTheDocument() throws Exception {
        createManualOutline();
        List<FlatOutlineSectionDto> items = outlines.getOutlineByOwner(OutlineOwnerType.PROPOSAL, proposalId, workspaceId)
                .getOutlineData().getSections();
        int volume = items.get(0).getId();
        int approach = items.get(1).getId();

        var writing = outlines.startWriting(OutlineOwnerType.PROPOSAL, proposalId, volume, true, workspaceId);
        int doc = writing.getDocumentId();
        assertThat(writing.getLinkedItemIds()).hasSize(3);
        assertThat(dsl.fetchValue("select content from nextgen_document_version where nextgen_document_id = ?", doc).toString())
                .contains("data-outline-item-id=\"" + approach + "\">Technical Approach</h2>", "Ten pages at most");

        locks.acquireLock(OutlineOwnerType.PROPOSAL, proposalId, WRITER, workspaceId);
        // Inserts Risks between Technical Approach and Management. The update links every item,
        // the new one included, to the same document and writes a new version with an empty Risks
        // section in place.
        var withRisks = new FlatOutlineStructureDto(List.of(item(volume, "Volume I", 1, 0), item(approach, "Technical Approach", 2, 1),
                item(null, "Risks", 2, 2), item(items.get(2).getId(), "Management", 2, 3)), null);
        assertThat(outlines.updateOutline(OutlineOwnerType.PROPOSAL, proposalId, withRisks, null, WRITER, workspaceId)
                .getOutlineData().getSections()).allSatisfy(s -> assertThat(s.getNextgenDocumentId()).isEqualTo(doc));
        assertThat(dsl.fetchValue("select content from nextgen_document_version where nextgen_document_id = ? order by version_number desc limit 1", doc)
                .toString()).containsPattern("Risks</h2><p><br></p><h2 data-outline-item-id=\"\\d+\">Management");

        // The call returns the number of titles changed, one here.
        assertThat(outlines.batchUpdateItemTitles(OutlineOwnerType.PROPOSAL, proposalId,
                List.of(new TitleUpdateEntry(approach, "Technical Solution")), workspaceId)).isEqualTo(1);
        // Headings with ids update their items, and the one with a null id creates Transition.
        // Transition is reported at index 2 of the heading list and, at level 3, nests under
        // Technical Solution.
        var created = outlines.syncHeadings(OutlineOwnerType.PROPOSAL, proposalId, doc, List.of(new HeadingEntry(volume, "Volume I", 1),
                new HeadingEntry(approach, "Technical Solution", 2), new HeadingEntry(null, "Transition", 3)), workspaceId, WRITER);
        assertThat(created.getCreatedItems()).singleElement().satisfies(mapping -> assertThat(mapping.getIndex()).isEqualTo(2));
        assertThat(outlines.getLinkedItems(OutlineOwnerType.PROPOSAL, proposalId, doc, workspaceId))
                .extracting(i -> i.getTitle() + "@" + i.getLevel()).containsExactly("Volume I@1", "Technical Solution@2", "Transition@3");
        // Risks and Management are absent from the synced headings and no longer appear under
        // Volume I.
        assertThat(outlines.getOutlineItemsTree(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).getItems().get(0).getChildren())
                .singleElement().satisfies(child -> assertThat(child.getChildren()).extracting(c -> c.getTitle()).containsExactly("Transition"));

        var detached = autoLink.detachDocument(OutlineOwnerType.PROPOSAL, proposalId, volume, workspaceId,
                DetachDocumentRequestDto.builder().outlineItemIdsToKeep(List.of(volume)).newDocumentName(" Draft ").build(), WRITER);
        assertThat(detached.getDetachedItemIds()).hasSize(3);
        assertThat(detached.getNewDocumentName()).isEqualTo("Draft");
        assertThat(outlines.getOutlineByOwner(OutlineOwnerType.PROPOSAL, proposalId, workspaceId).getOutlineData().getSections())
                .singleElement().satisfies(s -> assertThat(s.getNextgenDocumentId()).isNull());
        assertThat(dsl.fetchValue("select content from nextgen_document_version where nextgen_document_id = ? order by version_number desc limit 1", doc)
                .toString()).contains("Technical Approach").doesNotContain("data-outline-item-id");
        assertThat(dsl.fetchValue("select name from nextgen_document where id = ?", doc)).isEqualTo("Draft");
    }

    @Test
    void devTestPromptsAndGenerationNeedTheFlag() throws Exception {
        var writer = user(WRITER).roles("USER");
        // Without a prompt-experimentation feature flag row, the dev-test routes answer 403.
        mvc.perform(get("/api/proposal-outlines/dev-test/prompts/default").with(writer)).andExpect(status().isForbidden());
        dsl.execute("insert into feature_flags values ('prompt-experimentation', true)");

        // The default classification prompt carries a %s placeholder. After reset the defaults
        // return, recognisable by their Section L text.
        mvc.perform(get("/api/proposal-outlines/dev-test/prompts/default").with(writer))
                .andExpect(status().isOk()).andExpect(jsonPath("$.classificationPrompt").value(containsString("%s")));
        mvc.perform(put("/api/proposal-outlines/dev-test/prompts").with(writer).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"classificationPrompt\":\"Label these: %s\",\"outlineGenerationBasePrompt\":\"Outline it.\","
                                + "\"outlineGenerationOutputFormat\":\"Return JSON.\"}"))
                .andExpect(status().isOk());
        mvc.perform(get("/api/proposal-outlines/dev-test/prompts/current").with(writer))
                .andExpect(jsonPath("$.classificationPrompt").value("Label these: %s"));
        mvc.perform(post("/api/proposal-outlines/dev-test/prompts/reset").with(writer).with(csrf()))
                .andExpect(jsonPath("$.classificationPrompt").value(containsString("Section L")));

        // Generation runs in the background under the flow dev-test-outline- plus the proposal id.
        mvc.perform(post("/api/proposal-outlines/dev-test/generate").with(writer).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"proposalId\":" + proposalId + ",\"documentIds\":[" + instructionsDoc + "," + sowDoc + "]}"))
                .andExpect(status().isAccepted()).andExpect(jsonPath("$.flowId").value("dev-test-outline-" + proposalId));
        String flow = "dev-test-outline-" + proposalId;
        // Waits up to about thirty seconds for test_completed or test_failed; if neither arrives,
        // the assertions below fail.
        for (int i = 0; i < 300 && sse.getMessageHistoryForTheFlow(flow, null).stream().noneMatch(e -> e.getEvent().matches("test_(completed|failed)")); i++) {
            Thread.sleep(100);
        }
        List<SseMessageHistoryDto> events = sse.getMessageHistoryForTheFlow(flow, null);
        assertThat(events).extracting(SseMessageHistoryDto::getEvent).contains("classification_completed", "parsed_outline_result")
                .endsWith("test_completed");
        // There must be exactly one parsed_outline_result event, and its data map must report
        // parsingSuccessful true.
        assertThat(events).filteredOn(e -> e.getEvent().equals("parsed_outline_result"))
                .singleElement().satisfies(e -> assertThat(((Map<?, ?>) e.getData()).get("parsingSuccessful")).isEqualTo(true));

        createManualOutline();
        // The dev-test delete removes the manual outline with 204, leaving no proposal_outline row
        // for the owner.
        mvc.perform(delete("/api/proposal-outlines/dev-test/proposals/" + proposalId + "/outline").with(writer).with(csrf()))
                .andExpect(status().isNoContent());
        assertThat(dsl.fetchCount(dsl.selectFrom("proposal_outline").where("owner_id = ?", proposalId))).isZero();
    }
}
