/*
 * Declares the session registry, the session event publisher and the password encoder, turns off
 * the servlet-wide registration of the add-in token filter, and builds the order-1 security filter
 * chain. The chain method builds the form login filter, an optional SAML filter and a small filter
 * that copies the CSRF token into a response header. It then hands all of them to
 * HttpBasicSecurityConfiguration, which completes and returns the chain. Whether SAML is on is
 * decided once, when the chain bean is created.
 */
package com.calvitra.config;

import com.calvitra.addinauth.security.AddinTokenAuthenticationFilter;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.security.ContentSecurityPolicyHeaderWriter;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.spring.filter.RedirectFilter;
import com.calvitra.spring.filter.VTAuthenticationEntryPointFilter;
import com.calvitra.spring.filter.VTLoginFilter;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;

/**
 * The session (browser) security chain of HttpBasicSecurityConfiguration, with the beans it takes.
 * The add-in bearer chain (AddinSecurityConfiguration, order 0) sees its own requests first.
 * SAML sign-in is on only when an identity provider is stored.
 */
@Configuration
public class WebSecurityConfiguration {

    /** Response header that hands the browser the session's CSRF token for its next POST, PUT or DELETE. */
    static final String CSRF_HEADER = "X-CSRF-TOKEN";

    /**
     * One registry is shared by the concurrent-session filter and the login filter, so both see
     * the same live sessions.
     */
    @Bean
    public SessionRegistry sessionRegistry() {
        return new SessionRegistryImpl();
    }

    /**
     * Publishes servlet session creation and destruction as Spring events. The session registry
     * relies on them to drop sessions that end by timeout or invalidation.
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        return new HttpSessionEventPublisher();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder prefixes each hash with an id naming its algorithm and checks
        // stored hashes by that prefix, so hashes from several algorithms can coexist. New hashes
        // use bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /** The add-in token filter runs in the add-in chain only, not as a servlet filter of every request. */
    @Bean
    public FilterRegistrationBean<AddinTokenAuthenticationFilter> addinTokenFilterRegistration(final AddinTokenAuthenticationFilter filter) {
        // Spring Boot registers every Filter bean as a servlet filter for all requests. A disabled
        // registration stops that while the bean stays injectable for the add-in chain.
        final FilterRegistrationBean<AddinTokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    /**
     * Most parameters are only passed on to HttpBasicSecurityConfiguration. The authentication
     * configuration, the login success handler, the SAML handlers and the user details service are
     * used here to build the login and SAML filters.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain sessionSecurityFilterChain(final HttpSecurity http,
                                                          final AuthenticationConfiguration authenticationConfiguration,
                                                          final SessionRegistry sessionRegistry,
                                                          final SessionManager sessionManager,
                                                          final AuthenticationRepository authenticationRepository,
                                                          final ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter,
                                                          final VTLoginSuccessHandler loginSuccessHandler,
                                                          final ModernSAMLAuthenticationSuccessHandler samlSuccessHandler,
                                                          final ModernSAMLAuthenticationFailureHandler samlFailureHandler,
                                                          final VTUserDetailsServiceImpl userDetailsService,
                                                          final FeatureFlagService featureFlagService) throws Exception {
        // Form login authenticates through the application's AuthenticationManager. Failures go to
        // a failure handler with no URL set, which answers 401.
        final VTLoginFilter loginFilter = new VTLoginFilter(authenticationConfiguration.getAuthenticationManager(),
                sessionRegistry, loginSuccessHandler, new SimpleUrlAuthenticationFailureHandler());
        // The registrations are read through the authentication repository, and hasRegistrations
        // is evaluated only here. Storing an identity provider later therefore does not add a SAML
        // filter until this bean is built again.
        final ModernSAMLRegistrationRepository registrations = new ModernSAMLRegistrationRepository(authenticationRepository);
        // The SAML manager is built even when SAML is off, because it is always passed on below.
        final ModernSAMLAuthenticationManager samlAuthenticationManager = new ModernSAMLAuthenticationManager(userDetailsService);
        // This stays null when no identity provider is stored.
        CustomSaml2WebSsoAuthenticationFilter samlFilter = null;
        if (registrations.hasRegistrations()) {
            samlFilter = new CustomSaml2WebSsoAuthenticationFilter(registrations);
            samlFilter.setAuthenticationManager(samlAuthenticationManager);
            samlFilter.setAuthenticationSuccessHandler(samlSuccessHandler);
            samlFilter.setAuthenticationFailureHandler(samlFailureHandler);
        }
        // This filter runs right after CsrfFilter, which stores the request's CsrfToken as a
        // request attribute under the class name. The filter copies the token's value into the
        // response header.
        http.addFilterAfter((request, response, chain) -> {
            // The instanceof check skips requests that carry no token attribute, and those
            // responses get no header.
            if (request.getAttribute(CsrfToken.class.getName()) instanceof CsrfToken token) {
                ((jakarta.servlet.http.HttpServletResponse) response).setHeader(CSRF_HEADER, token.getToken());
            }
            // The header is set before the rest of the chain writes the response, while headers
            // can still be added. The chain continues either way.
            chain.doFilter(request, response);
        }, CsrfFilter.class);
        // Registrations go along only together with a SAML filter, so both are null or both are
        // set.
        return new HttpBasicSecurityConfiguration().setHttpBasicSecurityConfiguration(http,
                new VTAuthenticationEntryPointFilter(authenticationRepository),
                new ConcurrentSessionFilter(sessionRegistry),
                loginFilter,
                new RedirectFilter(sessionManager),
                sessionRegistry,
                sessionManager,
                authenticationRepository,
                contentSecurityPolicyHeaderWriter,
                samlSuccessHandler,
                samlFailureHandler,
                samlFilter == null ? null : registrations,
                samlAuthenticationManager,
                samlFilter,
                featureFlagService);
    }
}
