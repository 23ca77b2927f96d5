/*
 * Builds Spring Security users from two tables: USERS gives the password, and USER_ROLES gives the
 * role names that become authorities. Roles are read first and the user row second, so an unknown
 * user fails in load. setAuthentication uses the same lookups to rebuild the signed-in user's
 * authentication for the workspace in the current context. It stores the result both on the thread
 * and in the HTTP session.
 */
package com.calvitra.spring;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.USER_ROLES;

import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.entity.Context;
import com.calvitra.enums.Roles;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Service;

/**
 * Users and their roles from the database. A role is granted as ROLE_ and its upper-case name
 * (enums.Roles). In a workspace, a user who is not an active member keeps only the system roles.
 */
@Service
@RequiredArgsConstructor
public class VTUserDetailsServiceImpl implements UserDetailsService {

    private final DSLContext dsl;
    private final WorkspaceRepository workspaceRepository;
    /**
     * A separate default session repository, used only to write the rebuilt security context into
     * the session.
     */
    private final HttpSessionSecurityContextRepository sessionContexts = new HttpSessionSecurityContextRepository();

    @Override
    public UserDetails loadUserByUsername(final String username) {
        return load(username, roles(username));
    }

    public UserDetails loadUserByNameAndWorkspace(final String username, final int workspaceId) {
        List<String> roles = roles(username);
        if (!workspaceRepository.isActiveMember(username, workspaceId)) {
            // Non-members keep only the roles that Roles.SystemRoles recognises by name; every
            // other role is dropped.
            roles = roles.stream().filter(role -> Roles.SystemRoles.findRoleByName(role) != null).toList();
        }
        return load(username, roles);
    }

    /** Replaces the request's authentication with the user's own roles in the context workspace, and keeps it in the session. */
    public void setAuthentication(final HttpServletRequest request, final HttpServletResponse response) {
        final Context ctx = ContextManager.getContext();
        // A context without a workspace gives the user every stored role; otherwise the membership
        // filter applies.
        final UserDetails user = ctx.getWorkspaceId() == null ? loadUserByUsername(ctx.getUsername())
                : loadUserByNameAndWorkspace(ctx.getUsername(), ctx.getWorkspaceId());
        // A new empty context is filled and installed rather than changing the existing one, which
        // other threads of the same session may share.
        final SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        // The authenticated factory marks the token as authenticated; the credentials are null
        // because no password check happens here.
        securityContext.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
        SecurityContextHolder.setContext(securityContext);
        // Saving to the session makes later requests load the new roles; setting the holder alone
        // would affect only this request.
        sessionContexts.saveContext(securityContext, request, response);
    }

    private UserDetails load(final String username, final List<String> roles) {
        // An absent user row throws UsernameNotFoundException; a row with a null password is still
        // accepted.
        final String password = dsl.select(USERS.USER_PASS).from(USERS).where(USERS.USER_NAME.eq(username))
                .fetchOptional()
                .orElseThrow(() -> new UsernameNotFoundException("Unknown user " + username))
                .value1();
        // The role "admin" becomes ROLE_ADMIN; Locale.ROOT keeps upper-casing independent of the
        // server's locale.
        final List<GrantedAuthority> authorities = roles.stream()
                .map(role -> (GrantedAuthority) new SimpleGrantedAuthority("ROLE_" + role.toUpperCase(Locale.ROOT)))
                .toList();
        // A null password becomes an empty string because Spring's User refuses null credentials.
        return new User(username, password == null ? "" : password, authorities);
    }

    private List<String> roles(final String username) {
        return dsl.select(USER_ROLES.ROLE).from(USER_ROLES).where(USER_ROLES.USER_NAME.eq(username)).fetch(USER_ROLES.ROLE);
    }
}
