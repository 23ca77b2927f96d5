/*
 * Exercises proposals and the kanban board through MockMvc against the full Spring context. Before
 * each test, workspaceWithBoard creates a fresh workspace with one board of two columns, Draft at
 * position 0 and Final at position 1, and points the fixed user at that workspace. Opportunities
 * are created directly through the service factory. Proposals are then started over HTTP and moved
 * between columns, with the board, summary and list endpoints checked after each step.
 */
package com.calvitra.nextgen;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.ManualOpportunityRequest;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;

import java.time.LocalDate;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Proposals and the kanban board of a workspace of its own, with a board of two stages. */
@SpringBootTest
@AutoConfigureMockMvc
class ProposalKanbanJobsTest {

    /**
     * A single fixed user name shared by every test. Its row therefore already exists from earlier
     * tests, which is why the user insert below upserts.
     */
    private static final String USER = "proposal-user";
    /**
     * Built once, which is possible because the user name never changes.
     */
    private static final RequestPostProcessor AS_USER = user(USER).roles("USER");

    @Autowired private MockMvc mvc;
    @Autowired private DSLContext dsl;
    @Autowired private ContextManagerService contextManagerService;
    @Autowired private NextGenOpportunityServiceFactory serviceFactory;

    /**
     * Set afresh by workspaceWithBoard before every test.
     */
    private int workspaceId;
    private int draft;
    private int fin;

    @BeforeEach
    void workspaceWithBoard() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('proposals') returning id").get(0, Integer.class);
        // On a second test the user_name already exists, so the conflict clause re-points its
        // default workspace to this test's workspace instead of failing.
        dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", USER, workspaceId);
        int board = dsl.fetchOne("insert into kanban_boards (workspace_id) values (?) returning id", workspaceId).get(0, Integer.class);
        // Draft's name and colour "#111" are later checked as a new proposal's stageName and
        // stageColor.
        draft = dsl.fetchOne("insert into kanban_columns (board_id, name, position, color) values (?, 'Draft', 0, '#111') returning id", board)
                .get(0, Integer.class);
        fin = dsl.fetchOne("insert into kanban_columns (board_id, name, position, color) values (?, 'Final', 1, '#222') returning id", board)
                .get(0, Integer.class);
        // Called only after the user row has been pointed at the new workspace.
        contextManagerService.initContext(USER);
    }

    /**
     * All opportunities share the customer "Port Authority", which the board later reports as
     * departmentAgency.
     */
    private int opportunity(String title) throws Exception {
        ManualOpportunityRequest request = new ManualOpportunityRequest();
        request.setTitle(title);
        request.setCustomer("Port Authority");
        request.setDueDate(LocalDate.of(2027, 5, 1));
        return serviceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL)
                .createOpportunity(request, workspaceId, USER).getOpportunityDTO().getId();
    }

    /**
     * The response body is the new proposal id as plain text, and a non-200 status fails the test.
     */
    private int start(int opportunityId) throws Exception {
        return Integer.parseInt(mvc.perform(post("/nextgen/proposal/" + opportunityId).with(AS_USER).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.with(AS_USER).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void startsReadsArchivesAndDeletesAProposal() throws Exception {
        int opportunityId = opportunity("Harbour dredging");
        int id = start(opportunityId);
        // Starting a second proposal on the same opportunity conflicts. An unknown opportunity id
        // gives 404.
        mvc.perform(post("/nextgen/proposal/" + opportunityId).with(AS_USER).with(csrf())).andExpect(status().isConflict());
        mvc.perform(post("/nextgen/proposal/999999").with(AS_USER).with(csrf())).andExpect(status().isNotFound());

        // A new proposal lands in the Draft column, and its status takes that column's name.
        mvc.perform(get("/nextgen/proposal/" + id).with(AS_USER)).andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Harbour dredging"))
                .andExpect(jsonPath("$.status").value("Draft"))
                .andExpect(jsonPath("$.stageName").value("Draft"))
                .andExpect(jsonPath("$.stageColor").value("#111"))
                .andExpect(jsonPath("$.details.customer").value("Port Authority"));

        // Archiving with a body returns 204. Archiving again, even with no body, is a conflict.
        mvc.perform(json(post("/nextgen/proposal/" + id + "/archive"), "{\"includeOpportunity\":true}")).andExpect(status().isNoContent());
        mvc.perform(post("/nextgen/proposal/" + id + "/archive").with(AS_USER).with(csrf())).andExpect(status().isConflict());
        // The archived list holds exactly this proposal, and it is empty again after unarchiving.
        mvc.perform(get("/nextgen/proposal/archived").with(AS_USER)).andExpect(jsonPath("$[*].id").value(contains(id)));
        mvc.perform(json(post("/nextgen/proposal/" + id + "/unarchive"), "{\"includeOpportunity\":true}")).andExpect(status().isNoContent());
        mvc.perform(get("/nextgen/proposal/archived").with(AS_USER)).andExpect(jsonPath("$").value(empty()));

        mvc.perform(get("/nextgen/proposal/" + id + "/delete-check").with(AS_USER)).andExpect(status().isOk());
        // The delete answers "true". Starting a proposal on the same opportunity then succeeds
        // again, so the delete freed that opportunity.
        mvc.perform(delete("/nextgen/proposal/" + id).with(AS_USER).with(csrf())).andExpect(content().string("true"));
        mvc.perform(post("/nextgen/proposal/" + opportunityId).with(AS_USER).with(csrf())).andExpect(status().isOk());
    }

    @Test
    void movesCardsOnTheBoard() throws Exception {
        // The three cards appear in Draft in the order they were started.
        int first = start(opportunity("Canal locks"));
        int second = start(opportunity("River walls"));
        int third = start(opportunity("Sea gates"));
        mvc.perform(get("/nextgen/kanban").with(AS_USER)).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].title").value(contains("Draft", "Final")))
                .andExpect(jsonPath("$[0].items[*].id").value(contains(first, second, third)))
                .andExpect(jsonPath("$[0].items[0].departmentAgency").value("Port Authority"));

        // With no position given, second moves to Final. The remaining Draft cards are renumbered
        // 0 and 1, leaving no gap.
        mvc.perform(json(put("/nextgen/kanban/" + second + "/position"), "{\"columnId\":" + fin + "}")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].items[*].id").value(contains(first, third)))
                .andExpect(jsonPath("$[0].items[*].position").value(contains(0, 1)))
                .andExpect(jsonPath("$[1].items[*].id").value(contains(second)));
        // Position 0 places third ahead of first in Draft.
        mvc.perform(json(put("/nextgen/kanban/" + third + "/position"), "{\"columnId\":" + draft + ",\"position\":0}"))
                .andExpect(jsonPath("$[0].items[*].id").value(contains(third, first)));
        // Moving a card changes the proposal's status to the new column's name.
        mvc.perform(get("/nextgen/proposal/" + second).with(AS_USER)).andExpect(jsonPath("$.status").value("Final"));

        // Counts follow column order: Draft holds 2 and Final holds 1, for a total of 3.
        mvc.perform(get("/nextgen/kanban/summary").with(AS_USER))
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.byStage[*].count").value(contains(2, 1)));
        // Sorting by title ascending lists every proposal in this workspace, whichever column it
        // is in.
        mvc.perform(get("/nextgen/proposals/list").with(AS_USER).param("sortColumn", "title").param("sortOrder", "ASC"))
                .andExpect(jsonPath("$[*].title").value(contains("Canal locks", "River walls", "Sea gates")));
    }
}
