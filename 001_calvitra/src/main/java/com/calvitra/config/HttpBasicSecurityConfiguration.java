/*
 * Assembles one SecurityFilterChain from collaborators passed in by the caller, so none are looked
 * up here. The static URL arrays feed authorizeHttpRequests in a fixed order, and the first rule
 * whose matcher fits a request decides its access. Several collaborators are optional: when the
 * entry point, login filter, redirect filter or SAML registration repository is null, the matching
 * step is skipped. Custom filters are positioned relative to Spring Security's own filter classes.
 * SAML login and the CSRF exemption paths are applied last, just before the chain is built.
 */
package com.calvitra.config;

import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.security.CommittedResponseFilter;
import com.calvitra.security.ContentSecurityPolicyHeaderWriter;
import com.calvitra.security.SessionExpiryHeaderFilter;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.filter.CharacterEncodingFilter;
import com.calvitra.spring.filter.RedirectFilter;
import com.calvitra.spring.filter.VTAuthenticationEntryPointFilter;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LoginConfigurer;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.session.SessionManagementFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Builds the HTTP security filter chain: entry points, headers, authorization rules, sessions,
 * logout, SAML login and CSRF exemptions.
 */
public class HttpBasicSecurityConfiguration {

	/**
	 * Passed to hasRole and hasAnyRole, which add the default "ROLE_" prefix, so the granted
	 * authority that must be present is ROLE_SYSTEM_ADMIN.
	 */
	private static final String ROLE_SYSTEM_ADMIN = "SYSTEM_ADMIN";
	private static final String ROLE_USER_ADMIN = "USER_ADMIN";

	// Static assets, matched by file extension.
	protected static final AntPathRequestMatcher[] unprotectedAntMatchersUrls = {
			new AntPathRequestMatcher("/**/Schemas/**/*"),
			new AntPathRequestMatcher("/**/*.png"),
			new AntPathRequestMatcher("/**/*.gif"),
			new AntPathRequestMatcher("/**/*.css"),
			new AntPathRequestMatcher("/**/*.css.map"),
			new AntPathRequestMatcher("/**/*.js"),
			new AntPathRequestMatcher("/**/*.js.map"),
			new AntPathRequestMatcher("/**/*.svg"),
			new AntPathRequestMatcher("/**/*.woff"),
			new AntPathRequestMatcher("/**/*.woff2"),
			new AntPathRequestMatcher("/**/*.ico"),
			new AntPathRequestMatcher("/*.ico")
	};

	public static final String[] unprotectedUrls = { "/register**",

            // Login & Session Stuff
            "/", "/index.html",
            "/static/**",
            "/login/**",
            "/login**",
            "/password/reset",
            "/password/generate",

            "/systemAdmin/setupLicense",
            "/systemAdmin/workspace/trial",
            "/info", "/version",
            "/logout",

            "/changePassword",
            "/cloudAdmin/createTrialWorkspace.jsp",

            "/Icons/**",

            "/security/**",

            // SAML endpoints
            "/saml/**",
            "/samlTestSuccess",
            "/samlError",
            "/saml2/**",
            "/api/saml/**",

			"/error-handler",

			// Metrics endpoints
			"/metrics/**",
			"/healthCheck"};

	// Setting the session workspace is open to all requests.
	final protected static String[] userAuthorizationUnprotectedUrls = {
			"/setWorkspace"};

	protected static final String[] sessionUrls = { "/api/session/**" };
	/**
	 * Like the session URLs, any authenticated principal passes, even one that lacks the USER
	 * role.
	 */
	final protected static String[] aupAcceptanceUrls = {"/api/aup-acceptance"};
	/**
	 * Permitted to everyone, so a browser's dev-tools probe does not fall through to the USER-only
	 * catch-all.
	 */
	final protected static String[] developerToolsUnprotectedUrls = {
			"/.well-known/appspecific/com.chrome.devtools.json"
	};
	/**
	 * USER_ADMIN only. The "/sharepoint/cloud/..." and "/integration/cloud/..." variants are
	 * granted here, while their non-cloud counterparts sit in the SYSTEM_ADMIN list.
	 */
	protected static final String[] userAdminProtectedUrls = {
			"/users/**",
			"/userAdmin/**",
			"/sharepoint/cloud/test",
			"/sharepoint/cloud/check",
			"/sharepoint/cloud/success",
			"/sharepoint/cloud/save",
			"/sharepoint/cloud/settings",
			"/integration/cloud/settings/**",
			"/genAiSettings/cloud/ai/**",
			"/rag/collections/settings/save"
	};
	protected static final String[] systemAdminProtectedUrls = {
			"/systemAdmin/**",
			"/cloudAdmin/**",
			"/authentication/**",
			"/genAiSettings/ai/**",
			"/genAiSettings/analysis-llm",
			"/sharepoint/test",
			"/sharepoint/check",
			"/sharepoint/success",
			"/sharepoint/save",
			"/sharepoint/settings",
			"/ebuy/inboundEmail",
			"/ebuy/inboundEmail/test",
			"/ebuy/cloud/inboundEmail",
			"/ebuy/cloud/inboundEmail/test",
			"/ebuy/inboundEmail/receive",
			"/integration/settings/**"
	};
	/**
	 * Write and admin access to feature flags needs the FEATURE_FLAG role. SYSTEM_ADMIN alone is
	 * not enough.
	 */
	protected static final String[] featureFlagProtectedUrls = {
			"/api/admin/feature-flags/**",
			"/api/admin/feature-flags"
	};
	/**
	 * Checked before the role-specific rules, so any one of five roles can read flags.
	 */
	protected static final String[] featureFlagsReadProtectedUrls = {
			"/api/feature-flags"
	};
	/**
	 * Either USER or SYSTEM_ADMIN passes. This rule precedes the other sharepoint rules.
	 */
	protected static final String[] userOrSystemAdminProtectedUrls = {
			"/sharepoint/callback",
			"/sharepoint/authorization"
	};
	/**
	 * Needs the ACTUATOR role. The same array is also passed to configureCSRF, so these paths are
	 * exempt from CSRF token checks.
	 */
	protected static final String[] actuatorProtectedUrls = {
			"/actuator/**"
	};
	/**
	 * Only principals with the CUSTOMER_SUCCESS role may reach activity tracking.
	 */
	protected static final String[] customerSuccessProtectedUrls = {
			"/workspaceActivity/tracking/**"
	};
	protected static final String[] userAdminOrSystemAdminProtectedUrls = {
			"/authentication"
	};
	// ProtectedUrls
	protected static final String[] dictionaryProtectedUrls = {"/dictionary/import/**", "/dictionary/update/**", "/dictionary/export/**", "/dictionary/edit/**",
			"/dictionary/import/**", "/dictionary/update/**", "/dictionary/export/**", "/dictionary/edit/**",
			"/dictionary/types/add", "/dictionary/types/edit", "/dictionary/types/delete/**",
			"/dictionary/types/lock", "/dictionary/types/unlock"};
	/**
	 * Only the editing, locking and import/export actions need READABILITY_SETTINGS. Other
	 * readability paths fall to the USER catch-all.
	 */
	protected static final String[] readabilitySettingsProtectedUrls = {
			"/readabilityConfiguration/edit",
			"/readabilityConfiguration/lock",
			"/readabilityConfiguration/unlock",
			"/readabilityConfiguration/export",
			"/readabilityConfiguration/import",
			"/readabilityThreshold/edit"
	};
	/**
	 * Acronym list changes and transfers need ACRONYM_SETTINGS, and any other acronym path needs
	 * only USER.
	 */
	protected static final String[] acronymSettingsProtectedUrls = {
			"/acronymIgnoreList/edit",
			"/acronymIgnoreList/lock",
			"/acronymIgnoreList/unlock",
			"/acronymIgnoreList/export",
			"/acronymIgnoreList/import"
	};
	/**
	 * Discovery ignore-list mutations, locks and transfers need DISCOVERY_SETTINGS.
	 */
	protected static final String[] discoverySettingsProtectedUrls = {
			"/discoveryIgnoreList/edit",
			"/discoveryIgnoreList/add",
			"/discoveryIgnoreList/delete",
			"/discoveryIgnoreList/lock",
			"/discoveryIgnoreList/unlock",
			"/discoveryIgnoreList/export",
			"/discoveryIgnoreList/import"
	};
	protected static final String[] excelOutputsProtectedUrls = {
	};
	/**
	 * Proposal-stage edit and lock actions need PROPOSAL_STAGES.
	 */
	protected static final String[] proposalStagesProtectedUrls = {
			"/proposal-stages/edit",
			"/proposal-stages/lock",
			"/proposal-stages/unlock"
	};

	/**
	 * Configure all incoming HTTP traffic: authentication, authorization, headers and sessions.
	 */
	public SecurityFilterChain setHttpBasicSecurityConfiguration(HttpSecurity http, //NOSONAR
																 VTAuthenticationEntryPointFilter vtSAMLEntryPoint,
																 Filter springExpiredSessionFilter,
																 Filter vtLoginFilter, RedirectFilter redirectFilter, SessionRegistry sessionRegistry,
																 SessionManager sessionManager, AuthenticationRepository authenticationRepository,
																 ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter,
																 ModernSAMLAuthenticationSuccessHandler successHandler,
																 ModernSAMLAuthenticationFailureHandler failureHandler,
																 ModernSAMLRegistrationRepository registrationRepository,
                                                                 ModernSAMLAuthenticationManager authenticationManager,
                                                                 CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter,
                                                                 FeatureFlagService featureFlagService
	) throws Exception {
		/* Entry points */
		http.addFilterBefore(new CharacterEncodingFilter(), ChannelProcessingFilter.class);

		// A null entry point leaves Spring Security's default entry point in place.
		http.exceptionHandling( exception -> {
			if (vtSAMLEntryPoint != null) {
				exception.authenticationEntryPoint(vtSAMLEntryPoint);
			}
		});

		// Turning off cache control stops Spring from adding no-cache headers. Turning off frame
		// options drops X-Frame-Options, so pages can be framed. The CSP writer adds its header to
		// each response.
		http.headers(headers -> headers
					.cacheControl( cacheControl -> cacheControl.disable())
					.frameOptions( frameOptions -> frameOptions.disable())
					.addHeaderWriter(contentSecurityPolicyHeaderWriter));

		// The expired-session filter is only added together with the login filter. addFilter
		// accepts only filters whose class already has a known position in the chain.
		if (vtLoginFilter != null) {
			http
				.addFilterBefore(springExpiredSessionFilter, SessionManagementFilter.class)
				.addFilter(vtLoginFilter);
		}

		// Placed after BasicAuthenticationFilter, so Basic credentials have already been processed
		// when it runs.
		if (redirectFilter != null) {
			http.addFilterAfter(redirectFilter, BasicAuthenticationFilter.class);
		}

		/* General Operating Characteristics */
		http.csrf( csrf -> csrf.disable());
		// Accepts credentials sent in an HTTP Basic Authorization header, using default settings.
		http.httpBasic(Customizer.withDefaults());

		// Runs just before AuthorizationFilter, so it sees every request before any access rule is
		// applied.
		http.addFilterBefore(new CommittedResponseFilter(), AuthorizationFilter.class);
		// Rules are tried top to bottom and the first match decides, so moving a line changes
		// access. For example, "/sharepoint/callback" is decided by the USER-or-SYSTEM_ADMIN rule,
		// never by a later one.
		http.authorizeHttpRequests( requests -> { requests
				// An error dispatch reports a request that was already let through, with its status
				.dispatcherTypeMatchers( DispatcherType.ERROR )     .permitAll()
				// Immediately whitelist all the unprotected URLs
				.requestMatchers( unprotectedUrls)                  .permitAll()
				.requestMatchers( unprotectedAntMatchersUrls)       .permitAll()
                .requestMatchers( userAuthorizationUnprotectedUrls ).permitAll()
				.requestMatchers( developerToolsUnprotectedUrls ) .permitAll()
                // Everyone should be able to see their session
                .requestMatchers( sessionUrls )                   .authenticated()
				.requestMatchers( aupAcceptanceUrls )             .authenticated()
				// Check authorization for protected ones.
				.requestMatchers( userOrSystemAdminProtectedUrls )  .hasAnyRole("USER", ROLE_SYSTEM_ADMIN)
				.requestMatchers( userAdminOrSystemAdminProtectedUrls) .hasAnyRole(ROLE_SYSTEM_ADMIN, ROLE_USER_ADMIN)
				// Feature flag read access is open to all of the listed user roles.
				.requestMatchers( featureFlagsReadProtectedUrls )   .hasAnyRole("USER", ROLE_SYSTEM_ADMIN,
						ROLE_USER_ADMIN, "FEATURE_FLAG", "CUSTOMER_SUCCESS")
				.requestMatchers( systemAdminProtectedUrls )        .hasRole(ROLE_SYSTEM_ADMIN)
				.requestMatchers( featureFlagProtectedUrls )        .hasRole("FEATURE_FLAG")
				.requestMatchers( userAdminProtectedUrls )          .hasRole(ROLE_USER_ADMIN)
				.requestMatchers( actuatorProtectedUrls )           .hasRole("ACTUATOR")
				.requestMatchers( customerSuccessProtectedUrls )    .hasRole("CUSTOMER_SUCCESS")
				.requestMatchers( dictionaryProtectedUrls )         .hasRole("DICTIONARY")
				.requestMatchers( readabilitySettingsProtectedUrls ).hasRole("READABILITY_SETTINGS")
				.requestMatchers( acronymSettingsProtectedUrls ).hasRole("ACRONYM_SETTINGS")
				.requestMatchers( discoverySettingsProtectedUrls ).hasRole("DISCOVERY_SETTINGS")
				.requestMatchers( excelOutputsProtectedUrls ).hasRole("EXCEL_OUTPUTS")
				.requestMatchers( proposalStagesProtectedUrls ).hasRole("PROPOSAL_STAGES")

				// Everything else requires the USER role.
				.requestMatchers( new String[] {"/**"})              .hasRole("USER")
				.anyRequest()                                       .authenticated();
		});

		// Doubles as the redirect target for expired sessions. It is in unprotectedUrls, so the
		// redirect itself needs no login.
		String expiredUrl = "/logout";
		// With at most one session and maxSessionsPreventsLogin, a second login for the same
		// principal is refused while the first session is live. The registry tracks those
		// sessions.
		http.sessionManagement( session -> session
				.maximumSessions(1)
				.sessionRegistry(sessionRegistry)
				.maxSessionsPreventsLogin(true)
				.expiredUrl(expiredUrl)
		);

		// add a filter to refresh the session expiry header
		http.addFilterAfter (new SessionExpiryHeaderFilter(featureFlagService), SessionManagementFilter.class);

		// The success handler receives the session manager and authentication repository.
		// permitAll keeps the logout URL reachable for unauthenticated requests.
		http.logout(logout -> logout
					.invalidateHttpSession(true)
					.deleteCookies("JSESSIONID")
					.logoutSuccessHandler(new VTLogoutSuccessHandler(sessionManager, authenticationRepository))
					.permitAll()
		);

		// The SAML step reuses the same HttpSecurity and adds its own logout success URL to the
		// logout setup above.
		configureSAML(http, successHandler, failureHandler, registrationRepository, authenticationManager, customSaml2WebSsoAuthenticationFilter);

		// CSRF exemptions are registered after every other step, just before the build.
		configureCSRF(http);
		// Freezes the configuration into the filter chain. An HttpSecurity builder can be built
		// only once.
		return http.build();
	}

	/**
	 * All SAML collaborators are used only when the registration repository is present. Otherwise
	 * no SAML login, metadata endpoint or custom filter is installed.
	 */
	private void configureSAML(HttpSecurity http, ModernSAMLAuthenticationSuccessHandler successHandler,
                               ModernSAMLAuthenticationFailureHandler failureHandler,
                               ModernSAMLRegistrationRepository registrationRepository, ModernSAMLAuthenticationManager authenticationManager,
                               CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter)
            throws Exception {
		if ( registrationRepository != null) {
			http.addFilterBefore(customSaml2WebSsoAuthenticationFilter, Saml2WebSsoAuthenticationFilter.class)
					.saml2Login( saml2 -> saml2
						.failureUrl("/#/exception/saml-error")
						.authenticationManager(authenticationManager)
						.relyingPartyRegistrationRepository(registrationRepository)
						.successHandler(successHandler)
						.failureHandler(failureHandler))
					.logout( logout -> logout.logoutSuccessUrl("/#/logged-out"))
					.saml2Metadata(Customizer.withDefaults());
		}
	}

	/**
	 * Registers paths that skip CSRF token checks. The matchers add up, so each
	 * ignoringRequestMatchers call extends the list rather than replacing it.
	 */
	private void configureCSRF(HttpSecurity http) throws Exception {

        // SAML endpoints receive cross-site POSTs from the identity provider, which cannot carry
        // this application's CSRF token. The two trial-workspace endpoints, actuator paths and the
        // mail service's hand-over of received eBuy notifications are exempted as well.
        http.csrf( csrf -> csrf
				.ignoringRequestMatchers("/saml/**")
				.ignoringRequestMatchers("/saml2/**")
				.ignoringRequestMatchers("/api/saml/**")
				.ignoringRequestMatchers("/systemAdmin/workspace/trial")
				.ignoringRequestMatchers("/cloudAdmin/createTrialWorkspace.jsp")
				.ignoringRequestMatchers(actuatorProtectedUrls)
				.ignoringRequestMatchers("/ebuy/inboundEmail/receive")
		);
    }

}
