/*
 * Starts the application on a random port and drives it over plain HTTP with java.net.http. It
 * first obtains an add-in bearer token from the token endpoint, then sends the same request three
 * times: with that token, with a malformed token and with none. This shows that an endpoint's own
 * error status reaches a token holder, while bad or missing credentials still end in 401.
 */
package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** On a real server, whose error page is a second dispatch: an add-in request's error keeps its status. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AddinErrorStatusTest {

    private final HttpClient http = HttpClient.newHttpClient();

    @LocalServerPort
    private int port;

    /**
     * The bearer header is added only when a token is given, so passing null sends an anonymous
     * request.
     */
    private HttpResponse<String> send(HttpRequest.Builder request, String token) throws Exception {
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder at(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    /**
     * The JSON body is built by string concatenation, so the username and password given here must
     * not contain quotes or backslashes.
     */
    private HttpRequest.Builder tokenRequest(String username, String password) {
        return at("/api/addin/auth/token").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"));
    }

    @Test
    void bearerErrorsKeepTheirStatusWhileBadTokensAndAnonymousCallsStay401() throws Exception {
        // An empty username is refused with 400 instead of failing as a bad credential.
        assertThat(send(tokenRequest("", "x"), null).statusCode()).isEqualTo(400);
        String token = new ObjectMapper().readTree(send(tokenRequest("alice", "alice-pass"), null).body()).get("accessToken").asText();

        // A valid token gets this endpoint's own 400 for the path value abc. The same request with
        // a malformed token or with none must still be 401, not 400.
        assertThat(send(at("/nextgen/proposal/abc"), token).statusCode()).isEqualTo(400);
        assertThat(send(at("/nextgen/proposal/abc"), "not-a-token").statusCode()).isEqualTo(401);
        assertThat(send(at("/nextgen/proposal/abc"), null).statusCode()).isEqualTo(401);
    }
}
