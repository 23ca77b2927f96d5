/*
 * Exercises the folder routes over HTTP and reads the effects back through folderService, SQL
 * counts and the navigation route. Each folder is backed by its own schema named folder plus its
 * id, which is created with the folder and dropped on delete. Name clashes are refused on create
 * and rename but resolved by numbering on move. Unknown ids give 404 on every route.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.documentstore.Folder;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The folder routes: make, rename, move, delete, order the documents, and their refusals. */
class FolderServiceTest extends DocStoreTestSupport {

    @Test
    void aFolderIsMadeNavigatedAndRenamed() throws Exception {
        // The create answer carries the new folder's id, read with JsonPath.
        final int id = JsonPath.read(mvc.perform(as(post("/folders/create").param("name", "Bids"))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$.id");

        // Creation makes the folder's schema with at least 7 tables.
        assertThat(count("select 1 from information_schema.tables where table_schema = ?", "folder" + id)).isGreaterThanOrEqualTo(7);
        // A new folder navigates to its name, its creator, a creation date and no documents.
        mvc.perform(as(get("/folders/navigation").param("folderId", "" + id))).andExpect(jsonPath("$.folderName").value("Bids"))
                .andExpect(jsonPath("$.username").value(USER)).andExpect(jsonPath("$.creationDate").isNotEmpty())
                .andExpect(jsonPath("$.documents").isEmpty());
        mvc.perform(as(put("/folders/{id}/name", id).param("name", "Bids 2026"))).andExpect(status().isOk());
        // The rename is read back through the service, not through the route.
        assertThat(folderService.getFolder(id).getName()).isEqualTo("Bids 2026");
    }

    @Test
    void badOrDuplicateNamesAndUnknownFoldersAreRefused() throws Exception {
        final int bids = createFolder("Bids", null);
        final int notes = createFolder("Notes", null);

        // Both an exact duplicate and a blank name are refused with 400.
        mvc.perform(as(post("/folders/create").param("name", "Bids"))).andExpect(status().isBadRequest())
                .andExpect(content().string("A Folder with the name 'Bids' already exists"));
        mvc.perform(as(post("/folders/create").param("name", " "))).andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("invalid")));
        // A rename onto another folder's name is the same refusal, not a failed update.
        mvc.perform(as(put("/folders/{id}/name", notes).param("name", "Bids"))).andExpect(status().isBadRequest())
                .andExpect(content().string("A Folder with the name 'Bids' already exists"));
        // A name containing a slash is refused.
        mvc.perform(as(put("/folders/{id}/name", notes).param("name", "a/b"))).andExpect(status().isBadRequest());

        // Every route given the unknown id -5 answers 404, for the parent on create as well as for
        // the folder itself.
        mvc.perform(as(post("/folders/create").param("name", "x").param("parentFolderId", "-5"))).andExpect(status().isNotFound());
        mvc.perform(as(put("/folders/{id}/name", -5).param("name", "x"))).andExpect(status().isNotFound());
        mvc.perform(as(put("/folders/{id}/parent", bids).param("parentFolderId", "-5"))).andExpect(status().isNotFound());
        mvc.perform(as(delete("/folders/{id}", -5))).andExpect(status().isNotFound());
        mvc.perform(as(put("/folders/{id}/documents/1/position", -5).param("destDocId", "2"))).andExpect(status().isNotFound());
        // None of the refused renames changed the folder.
        assertThat(folderService.getFolder(notes).getName()).isEqualTo("Notes");
    }

    @Test
    void moveIntoAFolderHoldingTheSameNameAddsANumber() throws Exception {
        final int bids = createFolder("Bids", null);
        createFolder("Reports", bids);
        final int reports = createFolder("Reports", null);

        mvc.perform(as(put("/folders/{id}/parent", reports).param("parentFolderId", "" + bids))).andExpect(status().isOk());

        final Folder moved = folderService.getFolder(reports);
        assertThat(moved.getName()).isEqualTo("Reports(1)");
        assertThat(moved.getParentId()).isEqualTo(bids);
        // The move is recorded in the folder's stats under event 16 with the new name, and exactly
        // once in workspace_activity.
        assertThat(moved.getStats()).contains("EventID=\"16\"", "Folder 'Reports(1)' moved to 'Bids'");
        assertThat(count("select 1 from workspace_activity where workspace_id = ? and event = 16", workspaceId)).isEqualTo(1);
    }

    /**
     * Deleting a parent takes its sub-folder and both their schemas with it.
     */
    @Test
    void deletingAFolderRemovesItsSubFoldersAndSchemas() throws Exception {
        final int archive = createFolder("Archive", null);
        final int old = createFolder("Old", archive);

        mvc.perform(as(delete("/folders/{id}", archive))).andExpect(status().isOk());

        assertThat(folderService.getFolder(old)).isNull();
        assertThat(count("select 1 from information_schema.schemata where schema_name in (?, ?)", "folder" + archive, "folder" + old)).isZero();
        // After deletion the folder navigates as 404.
        mvc.perform(as(get("/folders/navigation").param("folderId", "" + archive))).andExpect(status().isNotFound());
    }

    @Test
    void aDocumentMovedBeforeAnotherComesFirst() throws Exception {
        final int folder = createFolder("Bids", null);
        // vtids come back as strings and are used as path and parameter values. They are parsed
        // only for the JSON number comparison.
        final String first = upload(folder, "first.txt", "Scope of work.".getBytes(StandardCharsets.UTF_8)).get("vtid");
        final String second = upload(folder, "second.txt", "Delivery plan.".getBytes(StandardCharsets.UTF_8)).get("vtid");

        // Moving the second document before the first gives positions 1 and 2, with the second
        // document now at index 0.
        mvc.perform(as(put("/folders/{id}/documents/{doc}/position", folder, second).param("destDocId", first).param("moveBefore", "true")))
                .andExpect(status().isOk()).andExpect(jsonPath("$[*].position").value(contains(1, 2)))
                .andExpect(jsonPath("$[0].vtid").value(Integer.parseInt(second)));
        mvc.perform(as(get("/folders/navigation").param("folderId", "" + folder)))
                .andExpect(jsonPath("$.documents[*].docName").value(contains("second.txt", "first.txt")));
    }
}
