/*
 * Integration tests of the three sign-in paths against seeded users: form login on /login, HTTP
 * Basic with role checks on a system-admin path, and the add-in token API. The token test runs one
 * chain in which each step depends on the one before. It issues tokens, uses the access token,
 * refreshes once, tries to reuse the refresh token, expires the user's sessions, and checks that
 * edit locks are released and the renewed token is refused. Tests share the seeded database, and
 * the token test leaves token and lock rows behind.
 */
package com.calvitra.security;

import static com.calvitra.documentstore.db.Tables.ADDIN_TOKENS;
import static com.calvitra.documentstore.db.Tables.EDIT_LOCKS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.session.SessionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** Sign-in with the seed users (V8__seed_users.sql): admin is a system admin, alice a user. */
@SpringBootTest
@AutoConfigureMockMvc
class SignInTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private ObjectMapper json;
    @Autowired
    private DSLContext dsl;

    @Test
    void loginFilterTakesTheRightPasswordOnly() throws Exception {
        // A form post needs a CSRF token. A wrong password must answer 401, not redirect.
        mvc.perform(post("/login").with(csrf()).param("username", "admin").param("password", "wrong"))
                .andExpect(status().isUnauthorized());
        // A correct password redirects to the site root.
        mvc.perform(post("/login").with(csrf()).param("username", "admin").param("password", "admin-pass"))
                .andExpect(redirectedUrl("/"));
    }

    @Test
    void userIsRefusedASystemAdminPath() throws Exception {
        // The non-admin user authenticates but lacks the role, so the answer is 403, not 401.
        mvc.perform(get("/systemAdmin/settings").with(httpBasic("alice", "alice-pass")))
                .andExpect(status().isForbidden());
    }

    @Test
    void addinTokensAreIssuedRefreshedAndRevoked() throws Exception {
        // `token` posts the credentials with an X-Forwarded-For header and returns the parsed
        // token pair.
        final JsonNode tokens = token("{\"username\":\"alice\",\"password\":\"alice-pass\"}");
        // The access token alone, sent as a Bearer header, must identify the user and report
        // workspace 1 as current.
        mvc.perform(get("/api/addin/auth/me").header("Authorization", "Bearer " + tokens.get("accessToken").asText()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value("alice"))
                .andExpect(jsonPath("$.currentWorkspaceId").value(1));
        // The token table must hold rows, and none of them may carry the forwarded header's
        // address. The stored address is therefore not taken from X-Forwarded-For.
        assertThat(dsl.fetchValues(ADDIN_TOKENS.IP_ADDRESS)).isNotEmpty().doesNotContain("203.0.113.9");

        final String refresh = "{\"refreshToken\":\"" + tokens.get("refreshToken").asText() + "\"}";
        // The first use of the refresh token succeeds and returns a new pair, whose access token
        // is used further down.
        final JsonNode renewed = json.readTree(mvc.perform(post("/api/addin/auth/refresh")
                .contentType(MediaType.APPLICATION_JSON).content(refresh))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // Sending the same refresh token a second time is refused, so each refresh token works
        // only once.
        mvc.perform(post("/api/addin/auth/refresh").contentType(MediaType.APPLICATION_JSON).content(refresh))
                .andExpect(status().isUnauthorized());

        // Puts an edit lock in the user's name so the session expiry below can be shown to release
        // it.
        dsl.insertInto(EDIT_LOCKS).set(EDIT_LOCKS.RESOURCE, "dictionary").set(EDIT_LOCKS.WORKSPACE_ID, 1)
                .set(EDIT_LOCKS.LOCKED_BY, "alice").execute();
        // Expiring the user's sessions must clear the user's lock flag and also revoke the access
        // token obtained by the refresh.
        sessionManager.expireUserSessions("alice");
        assertThat(dsl.fetchValue(EDIT_LOCKS.LOCKED, EDIT_LOCKS.LOCKED_BY.eq("alice"))).isFalse();
        mvc.perform(get("/api/addin/auth/me").header("Authorization", "Bearer " + renewed.get("accessToken").asText()))
                .andExpect(status().isUnauthorized());
        // The token endpoint, like the form login, refuses a wrong password with 401.
        mvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"alice\",\"password\":\"wrong\"}"))
                .andExpect(status().isUnauthorized());
    }

    /**
     * Expects 200 and parses the body. A failed issue stops the test here instead of at a later
     * null lookup.
     */
    private JsonNode token(final String credentials) throws Exception {
        return json.readTree(mvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON).content(credentials)
                        .header("X-Forwarded-For", "203.0.113.9"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }
}
