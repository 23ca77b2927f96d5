/*
 * Holds the fixed list of product paths, each with an HTTP method and a required role, that the
 * add-in security chain also accepts add-in bearer tokens on. The security configuration reads
 * ROUTES to build its request matchers and per-route hasRole rules. It uses patterns() for the
 * OPTIONS preflight matchers and for the per-path CORS registrations. Because both reads come from
 * this one list, adding a route here changes routing, authorization and CORS together.
 */
package com.calvitra.addinauth.security;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Paths that accept add-in bearer tokens but are <b>not</b> under the {@code /api/addin/**} prefix.
 * Requests matching any of these with a {@code Bearer} token are routed to the add-in security
 * chain instead of the default chain.
 *
 * <p>Keep this list minimal.
 */
public final class BearerAllowedRoutes {

    /**
     * The private constructor stops instances from being made, since the class only holds static
     * data.
     */
    private BearerAllowedRoutes() {}

    /**
     * A null method means the route matches any HTTP method, because the security configuration
     * then builds a method-less matcher. The role is given without a prefix, because hasRole adds
     * the ROLE_ prefix itself.
     */
    public record Route(String antPattern, HttpMethod method, String role) {}

    /**
     * The authorization rules are registered in this order and the first match wins. A broader
     * pattern can overlap a narrower one: GET /nextgen/proposal/archived also matches
     * /nextgen/proposal/{proposalId}. Here both need USER, so the order does not change the
     * result. A route needing a different role must come before any broader pattern that also
     * matches it. The list is immutable.
     */
    public static final List<Route> ROUTES = List.of(
        new Route("/folders/list",                          HttpMethod.GET,  "USER"),
        new Route("/folders/navigation",                    HttpMethod.GET,  "USER"),
        new Route("/dictionary/list",                       HttpMethod.GET,  "USER"),
        new Route("/nextgen/document-editors/{entityType}/upload",                    HttpMethod.POST, "USER"),
        new Route("/nextgen/document-editors/{entityType}/proposal-writing/upload",  HttpMethod.POST, "USER"),
        new Route("/nextgen/document-editors/{entityType}/{entityId}",               HttpMethod.GET,  "USER"),
        new Route("/nextgen/document-editors/{entityType}/document/lock",            HttpMethod.GET,  "USER"),
        new Route("/nextgen/document-editors/{entityType}/document/unlock",          HttpMethod.GET,  "USER"),
        new Route("/writing/simplify",                                               HttpMethod.POST, "USER"),
        new Route("/writing/rephrase",                                               HttpMethod.POST, "USER"),
        new Route("/nextgen/entities/allTracked",                                    HttpMethod.POST, "USER"),
        new Route("/nextgen/entity/{id}",                                             HttpMethod.GET,  "USER"),
        new Route("/nextgen/proposals/list",                                         HttpMethod.GET,  "USER"),
        new Route("/nextgen/proposal/archived",                                      HttpMethod.GET,  "USER"),
        new Route("/nextgen/proposal/{proposalId}",                                  HttpMethod.GET,  "USER"),
        new Route("/api/proposal-outlines/owner/PROPOSAL/{ownerId}",                 HttpMethod.GET,  "USER"),
        new Route("/nextgen/contract",                                               HttpMethod.GET,  "USER"),
        new Route("/nextgen/contract/archived",                                      HttpMethod.GET,  "USER"),
        new Route("/nextgen/contract/{id}",                                          HttpMethod.GET,  "USER"),
        new Route("/api/nextgen/misc-analysis/list",                                 HttpMethod.GET,  "USER"),
        new Route("/api/nextgen/misc-analysis/archived",                             HttpMethod.GET,  "USER"),
        new Route("/api/nextgen/misc-analysis/{id}",                                 HttpMethod.GET,  "USER"),
        new Route("/nextgen/document",                                               HttpMethod.GET,  "USER"),
        // SSE stream for document queue updates.
        new Route("/document/queue/stream/connect",                                  HttpMethod.GET,  "USER"),
        // Read-only views of a document version's summary and issues, and the readability scores.
        new Route("/nextgen/document-editors/{entityType}/{entityId}/{docId}/summary/{versionId}", HttpMethod.GET, "USER"),
        new Route("/nextgen/document-editors/{entityType}/{entityId}/{docId}/issues/{versionId}",  HttpMethod.GET, "USER"),
        new Route("/nextgen/document-editors/{entityType}/{entityId}/readability-scores",          HttpMethod.GET, "USER")
    );

    /**
     * Drops the methods and removes duplicate patterns, so a path listed for both GET and POST
     * would get a single OPTIONS matcher and a single CORS registration.
     */
    public static String[] patterns() {
        // With the 27 routes above, all of them distinct patterns, this returns 27 strings in list
        // order.
        return ROUTES.stream().map(Route::antPattern).distinct().toArray(String[]::new);
    }
}
