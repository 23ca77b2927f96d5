/*
 * Drives the whole life of a RAG collection through the HTTP endpoints as two workspace members,
 * an owner and a colleague, checking each JSON answer on the way. The steps build on each other
 * and must stay in this order. collectionWithFile creates the collection and its indexed file. The
 * colleague is refused the download before the share and allowed it after. The colleague's delete
 * is tried before the owner's delete removes the collection.
 */
package com.calvitra.visi;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

class RagCollectionTest extends VisiTestSupport {

    @Test
    void createsUploadsListsReindexesDownloadsSharesAndDeletesCollections() throws Exception {
        RequestPostProcessor owner = member("rag-owner");
        RequestPostProcessor colleague = member("rag-colleague");
        String text = "Key personnel: a cleared program manager.";
        int[] collection = collectionWithFile(owner, "staff.txt", text);

        mvc.perform(get("/rag/collection").with(owner))
                .andExpect(jsonPath("$.collections[0].name").value("Bids"))
                .andExpect(jsonPath("$.collections[0].owned").value(true))
                .andExpect(jsonPath("$.collections[0].documents[0].status").value("INDEXED"));
        // Before any share, the colleague gets 403 for the owner's document, even though both are
        // members of the same workspace.
        mvc.perform(get("/rag/document/{id}/download", collection[1]).with(colleague))
                .andExpect(status().isForbidden());

        // Reindexing sends the full file list again. staff.txt, with its unchanged hash, stays
        // INDEXED, while new.txt comes back marked for upload, so the answer lists two documents.
        mvc.perform(post("/rag/collection/reindex").with(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"collectionId\":%d,\"files\":[{\"fileName\":\"staff.txt\",\"fileHash\":\"%s\"},{\"fileName\":\"new.txt\",\"fileHash\":\"%s\"}]}"
                                .formatted(collection[0], sha256(text.getBytes()), sha256(new byte[] {7}))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.documents.length()").value(2))
                .andExpect(jsonPath("$.documents[?(@.fileName=='new.txt')].uploadRequired").value(true))
                .andExpect(jsonPath("$.documents[?(@.fileName=='staff.txt')].status").value("INDEXED"));

        // Sharing sorts the requested names: the existing member lands in sharedWith, and a name
        // with no user row is reported in unknownUsers beside the shared ids.
        mvc.perform(post("/rag/collection/share").with(owner).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"collectionIds\":[%d],\"usernames\":[\"rag-colleague\",\"nobody\"]}".formatted(collection[0])))
                .andExpect(jsonPath("$.sharedCollectionIds[0]").value(collection[0]))
                .andExpect(jsonPath("$.sharedWith[0]").value("rag-colleague"))
                .andExpect(jsonPath("$.unknownUsers[0]").value("nobody"));
        mvc.perform(get("/rag/collection").with(colleague))
                .andExpect(jsonPath("$.collections[0].owner").value("rag-owner"))
                .andExpect(jsonPath("$.collections[0].owned").value(false));
        // After the share the download succeeds, and its body is the two uploaded chunks joined
        // back into the original text.
        mvc.perform(get("/rag/document/{id}/download", collection[1]).with(colleague))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", org.hamcrest.Matchers.containsString("staff.txt")))
                .andExpect(content().string(text));

        // Deleting answers with a plain true or false body. The colleague's attempt gives false
        // and must leave the collection in place for the owner's delete below.
        mvc.perform(delete("/rag/collection").param("collectionId", String.valueOf(collection[0])).with(colleague).with(csrf()))
                .andExpect(content().string("false"));
        mvc.perform(delete("/rag/collection").param("collectionId", String.valueOf(collection[0])).with(owner).with(csrf()))
                .andExpect(content().string("true"));
        // Once the owner has deleted it, the shared collection is gone from the colleague's list
        // as well.
        mvc.perform(get("/rag/collection").with(colleague)).andExpect(jsonPath("$.collections.length()").value(0));
    }
}
