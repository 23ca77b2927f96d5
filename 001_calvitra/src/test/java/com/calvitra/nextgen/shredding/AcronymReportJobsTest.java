package com.calvitra.nextgen.shredding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Acronym reports of a proposal's document, through the /nextgen/acronyms routes. */
@SpringBootTest
@AutoConfigureMockMvc
class AcronymReportJobsTest {

    private static final String USER = "acronym-user";
    private static final String OTHER = "acronym-other";

    @Autowired private MockMvc mvc;
    @Autowired private DSLContext dsl;
    @Autowired private ObjectMapper objectMapper;

    private int workspaceId;
    private int doc;
    private String base;

    @BeforeEach
    void proposalDocument() {
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('acronyms') returning id").get(0, Integer.class);
        for (String user : List.of(USER, OTHER)) {
            dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                    + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", user, workspaceId);
        }
        int proposal = dsl.fetchOne("insert into proposal (workspace_id, title, proposal_type) values (?, 'Bid', 'SIMPLE') returning id",
                workspaceId).get(0, Integer.class);
        doc = dsl.fetchOne("insert into nextgen_document (name) values ('bid.docx') returning id").get(0, Integer.class);
        String[] texts = {"The Request for Proposal (RFP) covers the GPS upgrade of the Department of Defense (DoD).",
                "The RFP is due soon. GPS (Global Positioning System) units ship later.",
                "Each SOW (Statement of Work) item is listed.", "The SOW (Scope of Work) differs."};
        for (int i = 0; i < texts.length; i++) {
            dsl.execute("insert into nextgen_document_paragraph (nextgen_document_id, \"index\", stats) values (?, ?, ?::jsonb)", doc, i,
                    "{\"index\":" + i + ",\"text\":\"" + texts[i] + "\"}");
        }
        dsl.execute("insert into proposal_docs (proposal_id, nextgen_document_id) values (?, ?)", proposal, doc);
        base = "/nextgen/acronyms/proposal/" + proposal + "/reports";
    }

    private int create(String name) throws Exception {
        JsonNode started = objectMapper.readTree(mvc.perform(as(USER, post(base)).param("documentId", "" + doc).param("reportName", name))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString());
        for (int i = 0; i < 200; i++) {
            JsonNode job = objectMapper.readTree(mvc.perform(as(USER, get("/jobs/{id}", started.get("jobId").asLong())))
                    .andReturn().getResponse().getContentAsString());
            if ("COMPLETE".equals(job.get("status").asText())) {
                return job.get("metaInfo").get("reportId").asInt();
            }
            assertThat(job.get("status").asText()).isNotEqualTo("ERROR");
            Thread.sleep(50);
        }
        throw new AssertionError("job did not finish");
    }

    @Test
    void createsReviewsRenamesAndDeletesAcronymReports() throws Exception {
        String report = base + "/" + create("Acronyms");
        mvc.perform(as(USER, get(report))).andExpect(status().isOk())
                .andExpect(jsonPath("$.acronymReport.acronyms[*].name").value(contains("DoD", "GPS", "RFP", "SOW")))
                .andExpect(jsonPath("$.acronymReport.acronyms[*].definition")
                        .value(contains("Department of Defense", "Global Positioning System", "Request for Proposal", "Statement of Work")))
                .andExpect(jsonPath("$.acronymReport.acronyms[*].status")
                        .value(contains("Defined", "Used before definition", "Defined", "Conflicting definitions")));

        mvc.perform(as(USER, put(report + "/save")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"acronyms\":[{\"name\":\"RFP\",\"paragraphIndex\":0,\"criticality\":\"HIGH\",\"notes\":\"Spell out once\"}]}"))
                .andExpect(status().isOk());
        // A changed ignore list makes the report again; the reviewed row keeps its review.
        dsl.execute("insert into acronym_ignore_list (workspace_id, term) values (?, 'GPS')", workspaceId);
        mvc.perform(as(USER, get(report))).andExpect(jsonPath("$.acronymReport.acronyms[*].name").value(contains("DoD", "RFP", "SOW")))
                .andExpect(jsonPath("$.acronymReport.acronyms[1].criticality").value("HIGH"));
        mvc.perform(as(USER, get(base))).andExpect(jsonPath("$[0].status").value("IN_PROGRESS"))
                .andExpect(jsonPath("$[0].criticalitySummary.counts.HIGH").value(1))
                .andExpect(jsonPath("$[0].criticalitySummary.counts.UNMARKED").value(2));
        String link = mvc.perform(as(USER, get(report + "/export"))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(mvc.perform(as(USER, get(link).header("User-Agent", "curl"))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray()).startsWith('P', 'K');

        String second = base + "/" + create("Second");
        mvc.perform(as(USER, put(report + "/name")).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Second \"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("REPORT_NAME_DUPLICATE"));
        mvc.perform(as(USER, put(report + "/name")).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Final\"}"))
                .andExpect(jsonPath("$.name").value("Final"));
        mvc.perform(as(USER, get(base + "/999999"))).andExpect(status().isNotFound());

        mvc.perform(as(USER, get(second + "/lock"))).andExpect(status().isOk());
        mvc.perform(as(OTHER, get(second + "/lock"))).andExpect(status().isLocked());
        mvc.perform(as(OTHER, put(second + "/complete")).contentType(MediaType.APPLICATION_JSON).content("{\"acronyms\":[]}"))
                .andExpect(status().isLocked());
        mvc.perform(as(OTHER, delete(second))).andExpect(status().isLocked());
        mvc.perform(as(USER, delete(second))).andExpect(status().isOk());
        mvc.perform(as(USER, get(base))).andExpect(jsonPath("$[*].name").value(contains("Final")));
    }

    private static MockHttpServletRequestBuilder as(String username, MockHttpServletRequestBuilder request) {
        return request.with(user(username).roles("USER")).with(csrf());
    }
}
