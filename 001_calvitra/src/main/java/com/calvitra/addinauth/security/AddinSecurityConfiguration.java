package com.calvitra.addinauth.security;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * Dedicated filter chain that governs requests carrying an add-in bearer token:
 *
 * <ul>
 *   <li>{@code /api/addin/auth/token}, {@code /api/addin/auth/refresh} and
 *       {@code /api/addin/auth/logout} are unauthenticated.</li>
 *   <li>Every other path under {@code /api/addin/**} requires the USER role.</li>
 *   <li>Requests carrying a bearer token whose path matches the allow-list in
 *       {@link BearerAllowedRoutes} are handled here too, as are OPTIONS preflights on those paths.
 *       Every other request continues to the other chains.</li>
 * </ul>
 *
 * <p>The chain has order 0 so it is evaluated before chains with a higher order.
 */
@Configuration
@RequiredArgsConstructor
public class AddinSecurityConfiguration {

    private final AddinTokenAuthenticationFilter tokenFilter;
    private final AddinAuthenticationEntryPoint entryPoint;

    @Value("${addin.auth.allowed-origins}")
    private String allowedOriginsCsv;

    /**
     * Order 0 makes this chain run before the higher-order chains. Only requests claimed by
     * securityMatcher below come here; all others fall through to the later chains.
     */
    @Bean
    @Order(0)
    public SecurityFilterChain filterAddinApi(HttpSecurity http) throws Exception {
        // The chain is stateless and has CSRF disabled. CORS comes from addinCorsSource(), which
        // covers both /api/addin/** and the bearer-allowed product paths.
        RequestMatcher addinPaths = new AntPathRequestMatcher("/api/addin/**");

        // A route with a method matches only that method; a null method matches any method.
        List<RequestMatcher> productMatchers = BearerAllowedRoutes.ROUTES.stream()
                .map(route -> route.method() != null
                        ? (RequestMatcher) new AntPathRequestMatcher(route.antPattern(), route.method().name())
                        : new AntPathRequestMatcher(route.antPattern()))
                .map(RequestMatcher.class::cast)
                .toList();
        // Product paths are claimed only when a bearer token is present. Requests to the same
        // paths without one still go to the other chains.
        RequestMatcher bearerOnProductPaths = new AndRequestMatcher(
                new BearerTokenPresentRequestMatcher(),
                new OrRequestMatcher(productMatchers));

        // Browsers send preflights without the Authorization header, so OPTIONS on product paths
        // is matched separately, with no bearer check.
        List<RequestMatcher> productPathMatchers = Arrays.stream(BearerAllowedRoutes.patterns())
                .map(pattern -> (RequestMatcher) new AntPathRequestMatcher(pattern, HttpMethod.OPTIONS.name()))
                .toList();
        RequestMatcher preflightOnProductPaths = new OrRequestMatcher(productPathMatchers);

        http
                .securityMatcher(new OrRequestMatcher(addinPaths, bearerOnProductPaths, preflightOnProductPaths))
                .cors(cors -> cors.configurationSource(addinCorsSource()))
                .csrf(csrf -> csrf.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .exceptionHandling(e -> e.authenticationEntryPoint(entryPoint))
                .authorizeHttpRequests(authz -> {
                    // Preflights are let through so CORS handling can answer them before any auth check.
                    authz.requestMatchers(HttpMethod.OPTIONS, "/**").permitAll();

                    // Auth endpoints are unauthenticated so a client can obtain a bearer token in the first place.
                    authz.requestMatchers("/api/addin/auth/token", "/api/addin/auth/refresh", "/api/addin/auth/logout").permitAll();

                    // Each route keeps its own role rule. These rules are checked in order and
                    // must stay above anyRequest, or the catch-all would match first.
                    for (BearerAllowedRoutes.Route route : BearerAllowedRoutes.ROUTES) {
                        if (route.method() != null) {
                            authz.requestMatchers(route.method(), route.antPattern()).hasRole(route.role());
                        } else {
                            authz.requestMatchers(route.antPattern()).hasRole(route.role());
                        }
                    }
                    // Everything else this chain claims, including /api/addin/auth/me, needs the
                    // USER role.
                    authz.anyRequest().hasRole("USER");
                })
                .addFilterBefore(tokenFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

    /**
     * Two CORS configs in one source, picked by path:
     * <ul>
     *   <li>{@code /api/addin/**} \u2014 GET/POST/OPTIONS with the Authorization and Content-Type headers.</li>
     *   <li>All bearer-allowed product paths \u2014 GET/POST/PUT/PATCH/DELETE/OPTIONS plus the headers
     *       Authorization, Content-Type, X-Workspace-Id and the SSE headers.</li>
     * </ul>
     */
    private CorsConfigurationSource addinCorsSource() {
        // The property is split on commas and each entry trimmed, so "x, y" gives ["x", "y"].
        List<String> origins = Arrays.stream(allowedOriginsCsv.split(","))
                .map(String::trim)
                .toList();

        CorsConfiguration authCors = new CorsConfiguration();
        authCors.setAllowedOrigins(origins);
        authCors.setAllowedMethods(List.of("GET", "POST", "OPTIONS"));
        authCors.setAllowedHeaders(List.of(HttpHeaders.AUTHORIZATION, HttpHeaders.CONTENT_TYPE));
        // Credentials are not allowed because the token travels in the Authorization header, not
        // in cookies. Preflight results may be cached for 3600 seconds, which is one hour.
        authCors.setAllowCredentials(false);
        authCors.setMaxAge(3600L);

        CorsConfiguration productCors = new CorsConfiguration();
        productCors.setAllowedOrigins(origins);
        productCors.setAllowedMethods(List.of("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));
        productCors.setAllowedHeaders(List.of(
                HttpHeaders.AUTHORIZATION,
                HttpHeaders.CONTENT_TYPE,
                "X-Workspace-Id",
                "Last-Event-ID",
                "Cache-Control"));
        productCors.setAllowCredentials(false);
        productCors.setMaxAge(3600L);

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/api/addin/**", authCors);
        for (String pattern : BearerAllowedRoutes.patterns()) {
            source.registerCorsConfiguration(pattern, productCors);
        }
        return source;
    }
}
