package com.calvitra.nextgen;

import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** The proposal stages of a workspace of its own, with a board of two stages. */
@SpringBootTest
@AutoConfigureMockMvc
class ProposalStagesTest {

    private static final RequestPostProcessor EDITOR = user("stage-editor").roles("USER", "PROPOSAL_STAGES");
    private static final RequestPostProcessor OTHER_EDITOR = user("stage-other").roles("USER", "PROPOSAL_STAGES");

    @Autowired
    private MockMvc mvc;
    @Autowired
    private DSLContext dsl;

    private int workspaceId;

    @BeforeEach
    void workspaceWithBoard() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('stages') returning id").get(0, Integer.class);
        for (String user : List.of("stage-editor", "stage-other", "stage-user")) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        final int board = dsl.fetchOne("insert into kanban_boards (workspace_id) values (?) returning id", workspaceId).get(0, Integer.class);
        dsl.execute("insert into kanban_columns (board_id, name, position) values (?, 'Draft', 0), (?, 'Final', 1)", board, board);
    }

    @Test
    void editsTheStagesUnderTheLock() throws Exception {
        mvc.perform(get("/proposal-stages").with(user("stage-user").roles("USER")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.proposalStages[*].name").value(contains("Draft", "Final")));
        final String stages = mvc.perform(get("/proposal-stages").with(EDITOR)).andReturn().getResponse().getContentAsString();
        final int last = JsonPath.read(stages, "$.proposalStages[1].id");

        mvc.perform(patch("/proposal-stages/edit").with(user("stage-user").roles("USER")).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("[]")).andExpect(status().isForbidden());

        mvc.perform(post("/proposal-stages/lock").with(EDITOR).with(csrf())).andExpect(status().isOk());
        mvc.perform(post("/proposal-stages/lock").with(OTHER_EDITOR).with(csrf())).andExpect(status().isLocked());

        mvc.perform(patch("/proposal-stages/edit").with(EDITOR).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"id\":" + last + ",\"name\":\"Submitted\",\"position\":0},"
                                + "{\"name\":\"Review\",\"position\":1}]"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.proposalStages[*].name").value(contains("Submitted", "Review")));
        mvc.perform(patch("/proposal-stages/edit").with(EDITOR).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("[]"))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/proposal-stages/unlock").with(EDITOR).with(csrf())).andExpect(status().isOk());
        mvc.perform(post("/proposal-stages/lock").with(OTHER_EDITOR).with(csrf()).param("id", Integer.toString(last)))
                .andExpect(status().isOk());
    }
}
