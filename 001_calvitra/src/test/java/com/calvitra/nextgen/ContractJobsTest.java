/*
 * Integration test on the full Spring context that drives the contract service through a
 * contract's whole lifecycle. Before the test a new workspace is made, the test user's default
 * workspace is pointed at it, the user's context is initialised, and the factory supplies the
 * US_GOV_CON contract service. The single test then creates, searches, edits, summarises, reads
 * and streams a document, archives and unarchives, and deletes, checking the state after each
 * step. The steps build on each other: the summary counts both contracts, archiving must come
 * before unarchiving, and deletion follows the document link so the document's removal can be
 * checked.
 */
package com.calvitra.nextgen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.factory.NextGenContractServiceFactory;
import com.calvitra.nextgen.service.ContractService;
import com.calvitra.nextgen.service.documenteditor.ContractDocumentEditorService;
import com.calvitra.settings.dto.ContractCategory;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Contracts of a workspace of their own, through the contract service the controller picks; a
 * contract document is streamed over its route.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ContractJobsTest {

    /**
     * The same user name is reused on every run, so its row may already exist. The setup upserts
     * it for that reason.
     */
    private static final String USER = "contract-user";

    @Autowired private DSLContext dsl;
    @Autowired private ContextManagerService contextManagerService;
    @Autowired private NextGenContractServiceFactory factory;
    @Autowired private MockMvc mvc;
    @Autowired private ContractDocumentEditorService contractEditor;

    /**
     * Set again before each test, so each run sees only its own contracts.
     */
    private int workspaceId;
    private ContractService contracts;

    @BeforeEach
    void workspace() {
        // A new workspace per run keeps the summary totals free of contracts from other runs.
        workspaceId = dsl.fetchOne("insert into workspaces (name) values ('contracts') returning id").get(0, Integer.class);
        // ON CONFLICT re-points an existing user row at the new workspace instead of failing on
        // the unique user name.
        dsl.execute("insert into users (user_name, default_workspace) values (?, ?) "
                + "on conflict (user_name) do update set default_workspace = excluded.default_workspace", USER, workspaceId);
        // Initialises the context for USER before any service call.
        contextManagerService.initContext(USER);
        contracts = factory.getNextGenContractService(EntityTypes.US_GOV_CON);
    }

    /**
     * Builds a create or edit request whose contract id is "W91-" plus the name's length. "Radar
     * upkeep" has 12 characters and gives "W91-12", while "Old fleet" gives "W91-9". Categories
     * are passed by name, with a null id.
     */
    private SamGovContractRequest request(String name, String start, String end, String... categories) {
        SamGovContractRequest request = new SamGovContractRequest();
        request.setContractName(name);
        request.setContractId("W91-" + name.length());
        request.setContractStartDate(start);
        request.setContractEndDate(end);
        request.setDepartmentAgency("DEPT OF THE ARMY");
        request.setContractCategories(java.util.Arrays.stream(categories).map(c -> new ContractCategory(null, c)).toList());
        return request;
    }

    @Test
    void createsEditsArchivesAndDeletesContracts() throws Exception {
        // This contract runs until 2099, while "Old fleet" ended in 2002. The summary later counts
        // one as active and one as expired.
        int id = contracts.createContract(USER, workspaceId, request("Radar upkeep", "2020-01-01", "2099-12-31", "IT", "Defense"))
                .getContractDTO().getId();
        int other = contracts.createContract(USER, workspaceId, request("Old fleet", "2001-01-01", "2002-01-01")).getContractDTO().getId();
        // A start date equal to the end date is expected to be refused with
        // IllegalArgumentException.
        assertThatThrownBy(() -> contracts.createContract(USER, workspaceId, request("Bad", "2030-01-02", "2030-01-02")))
                .isInstanceOf(IllegalArgumentException.class);

        ContractManagement read = contracts.getContract(workspaceId, id);
        // The categories were given as IT, Defense but are expected back as Defense, IT, in this
        // exact order.
        assertThat(read.getContractCategories()).extracting(ContractCategory::getName).containsExactly("Defense", "IT");
        // The "W91-12" filter matches only the first contract, because the other's id is "W91-9".
        assertThat(contracts.getContracts(workspaceId, "W91-12")).extracting(c -> c.getContractDTO().getId()).containsExactly(id);

        // The edit keeps only IT, so the stored categories must be replaced, not merged. The new
        // name is 21 characters long, so the contract id becomes "W91-21".
        SamGovContractRequest edit = request("Radar upkeep, phase 2", "2020-01-01", "2099-12-31", "IT");
        edit.setId(id);
        contracts.updateContract(USER, workspaceId, edit);
        read = contracts.getContract(workspaceId, id);
        assertThat(read.getContractDTO().getName()).isEqualTo("Radar upkeep, phase 2");
        // The creator must stay USER after an update. The details DTO is cast to the SAM.gov type
        // to read it.
        assertThat(((ContractDetailsSamGovDTO) read.getContractDetailsDTO()).getCreatedBy()).isEqualTo(USER);
        assertThat(read.getContractCategories()).extracting(ContractCategory::getName).containsExactly("IT");
        assertThat(contracts.summarizeContracts(workspaceId)).satisfies(s -> {
            assertThat(s.getTotal()).isEqualTo(2);
            assertThat(s.getActive()).isEqualTo(1);
            assertThat(s.getExpired()).isEqualTo(1);
        });

        // The document is stored and linked with plain SQL, so only reading and streaming go
        // through the application.
        int doc = dsl.fetchOne("insert into nextgen_document (name, content) values ('sow.txt', ?) returning id",
                "Statement of work".getBytes(StandardCharsets.UTF_8)).get(0, Integer.class);
        dsl.execute("insert into contract_docs (contract_id, nextgen_document_id) values (?, ?)", id, doc);
        // The returned pair's key is the document's file name.
        assertThat(contracts.getContractDocument(id, doc, workspaceId).getKey()).isEqualTo("sow.txt");
        // The route is called through MockMvc as an authenticated USER with a User-Agent header.
        // The body must equal the stored bytes read back as text.
        mvc.perform(get("/nextgen/contract/{id}/document/{doc}/stream", id, doc).header("User-Agent", "curl").with(user(USER).roles("USER")))
                .andExpect(content().string("Statement of work"));
        // The same contract and document asked for under another workspace id must be refused.
        assertThatThrownBy(() -> contracts.getContractDocument(id, doc, workspaceId + 1)).isInstanceOf(IllegalArgumentException.class);
        // The document is linked only to the first contract, so asking for it under the other
        // contract fails with this message.
        assertThatThrownBy(() -> contractEditor.getDocumentCommon(other, doc)).hasMessageStartingWith("Document not found for entity");

        // Archiving twice throws, and an archived contract refuses updates until it is unarchived.
        contracts.archiveContract(id);
        assertThatThrownBy(() -> contracts.archiveContract(id)).isInstanceOf(ContractAlreadyArchivedException.class);
        assertThatThrownBy(() -> contracts.updateContract(USER, workspaceId, edit)).isInstanceOf(EntityIsArchivedException.class);
        assertThat(contracts.getArchivedContracts(workspaceId)).extracting(c -> c.getContractDTO().getId()).containsExactly(id);
        // While archived, the first contract is left out of the normal list, leaving only "Old
        // fleet".
        assertThat(contracts.getContracts(workspaceId, null)).hasSize(1);
        contracts.unarchiveContract(id);
        // Unarchiving a contract that is not archived throws too, so these calls must keep this
        // order.
        assertThatThrownBy(() -> contracts.unarchiveContract(id)).isInstanceOf(ContractNotArchivedException.class);

        // Deleting the contract also removes its linked document row, which the `fetchExists`
        // check confirms.
        contracts.deleteContract(id);
        assertThat(contracts.getContracts(workspaceId, null)).extracting(c -> c.getContractDTO().getName()).containsExactly("Old fleet");
        assertThat(dsl.fetchExists(dsl.selectFrom("nextgen_document").where("id = ?", doc))).isFalse();
        assertThat(contracts.getArchivedContracts(workspaceId)).isEqualTo(List.of());
    }
}
