/*
 * Exercises the folder, AUP-acceptance, feature-flag and session-message endpoints through MockMvc
 * with the full context. Most calls use a mock principal plus a CSRF token. The folder test
 * creates a folder in a session and then reads it back with a bearer token from the add-in token
 * endpoint. The flag and sign-in tests set up or remove rows directly with jOOQ, so they rely on
 * the seeded users, roles and workspace 1.
 */
package com.calvitra.security;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** The folder, AUP, feature-flag and session routes the security lists name (issue 19, items 4-7). */
@SpringBootTest
@AutoConfigureMockMvc
class NamedRoutesTest {

    /**
     * A mock principal with the USER role skips any password check, so it fits routes that only
     * need some signed-in user.
     */
    private static final RequestPostProcessor ALICE = user("alice").roles("USER");

    @Autowired
    private MockMvc mvc;
    @Autowired
    private DSLContext dsl;

    @Test
    void foldersAreListedAndNavigatedWithABearerToken() throws Exception {
        // The nanoTime suffix keeps folder names distinct across runs on the same database, so the
        // lookups below match only this folder.
        final String name = "Bids " + System.nanoTime();
        // The create response carries the new folder's numeric id, which later requests use as the
        // filter value and the folderId parameter.
        final int id = JsonPath.read(mvc.perform(post("/folders/create").with(ALICE).with(csrf()).param("name", name))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.id");
        final String token = JsonPath.read(mvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"alice\",\"password\":\"alice-pass\"}")).andReturn().getResponse().getContentAsString(), "$.accessToken");

        // The JSONPath filter selects the list entry whose id matches the new folder and checks
        // its name, so other folders in the list do not matter.
        mvc.perform(get("/folders/list").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$[?(@.id == " + id + ")].name").value(name));
        mvc.perform(get("/folders/navigation").param("folderId", Integer.toString(id)).header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.folderName").value(name)).andExpect(jsonPath("$.username").value("alice"));

        // A folder id of -1 matches no folder, so navigation answers 404 even for a valid token.
        mvc.perform(get("/folders/navigation").param("folderId", "-1").header("Authorization", "Bearer " + token))
                .andExpect(status().isNotFound());
    }

    @Test
    void aupAcceptanceIsRecordedForTheSignedInUser() throws Exception {
        // A separate username keeps this test's acceptance records apart from those of other
        // users.
        final RequestPostProcessor aupUser = user("aup-user").roles("USER");
        mvc.perform(get("/api/aup-acceptance").with(aupUser).param("version", "7")).andExpect(jsonPath("$.accepted").value(false));
        mvc.perform(post("/api/aup-acceptance").with(aupUser).with(csrf()).param("version", "7")).andExpect(status().isOk());
        mvc.perform(get("/api/aup-acceptance").with(aupUser).param("version", "7")).andExpect(jsonPath("$.accepted").value(true));

        // A blank version is refused with 400. A request with no user at all is 401, so acceptance
        // is always tied to a signed-in user.
        mvc.perform(post("/api/aup-acceptance").with(aupUser).with(csrf()).param("version", " ")).andExpect(status().isBadRequest());
        mvc.perform(get("/api/aup-acceptance").param("version", "7")).andExpect(status().isUnauthorized());
    }

    @Test
    void aFeatureFlagAdministratorTurnsAFlagOn() throws Exception {
        // Only a principal with the FEATURE_FLAG role may use the admin PUT, while a plain USER
        // gets 403 below.
        final RequestPostProcessor flagAdmin = user("flag-admin").roles("FEATURE_FLAG");
        // The public flag map is keyed by flag name, and find-a-tender starts off.
        mvc.perform(get("/api/feature-flags").with(ALICE)).andExpect(jsonPath("$['find-a-tender']").value(false));
        mvc.perform(put("/api/admin/feature-flags/find-a-tender").with(flagAdmin).with(csrf()).param("enabled", "true"))
                .andExpect(status().isOk());
        mvc.perform(get("/api/feature-flags").with(ALICE)).andExpect(jsonPath("$['find-a-tender']").value(true));

        mvc.perform(put("/api/admin/feature-flags/find-a-tender").with(ALICE).with(csrf()).param("enabled", "false"))
                .andExpect(status().isForbidden());
        // An unknown flag name gives 404, and an empty enabled value gives 400.
        mvc.perform(put("/api/admin/feature-flags/no-such-flag").with(flagAdmin).with(csrf()).param("enabled", "true"))
                .andExpect(status().isNotFound());
        mvc.perform(put("/api/admin/feature-flags/find-a-tender").with(flagAdmin).with(csrf()).param("enabled", ""))
                .andExpect(status().isBadRequest());
        // Removing the override row returns the flag to its default for later tests.
        dsl.execute("delete from feature_flags where name = 'find-a-tender'");
    }

    @Test
    void theSignInLicenceMessageIsHandedToTheUser() throws Exception {
        // The new user copies alice's stored password hash, so alice's password signs it in. It
        // also gets the user role, default workspace 1 and membership of that workspace, which
        // lets the real form login succeed.
        dsl.execute("insert into users (user_name, user_pass, default_workspace) select 'expiry-user', user_pass, 1 from users where user_name = 'alice'");
        dsl.execute("insert into user_roles (user_name, role) values ('expiry-user', 'user')");
        dsl.execute("insert into user_workspaces (user_name, workspace_id) values ('expiry-user', 1)");
        // The message is looked up through the session that the form login created, so this user
        // signs in through /login instead of using a mock principal.
        final MockHttpSession session = (MockHttpSession) mvc.perform(post("/login").with(csrf())
                .param("username", "expiry-user").param("password", "alice-pass")).andReturn().getRequest().getSession();

        mvc.perform(get("/api/session/expiry-message").session(session))
                .andExpect(status().isOk()).andExpect(jsonPath("$.expiryMessage").value("No licence is installed."));

        // A mock principal never passed through form login, so there is no message: the route
        // answers 204 with an empty body, and an anonymous call gets 401.
        mvc.perform(get("/api/session/expiry-message").with(ALICE)).andExpect(status().isNoContent()).andExpect(content().string(""));
        mvc.perform(get("/api/session/expiry-message")).andExpect(status().isUnauthorized());
    }
}
