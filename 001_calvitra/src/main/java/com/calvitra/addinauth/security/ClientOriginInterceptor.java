/*
 * Registers itself with Spring MVC and checks every handler call against RequireClientOrigin. A
 * method annotation is looked up first, then the controller class. The request's origin comes from
 * the current security context. Unannotated handlers and non-method handlers pass, and a mismatch
 * ends the request with 403 before the handler runs.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.enums.ClientOrigin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Enforces @RequireClientOrigin: a request signed in with an add-in bearer token has that token's
 * origin, any other (session, form or basic sign-in) is WEB.
 */
@Component
public class ClientOriginInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // Adding the interceptor without path patterns applies it to every mapped request.
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                             final Object handler) throws Exception {
        // Handlers that are not controller methods, such as resource handlers, carry no annotation
        // to check.
        if (!(handler instanceof HandlerMethod method)) {
            return true;
        }
        // A method-level annotation wins outright; the class-level one is only read when the
        // method has none.
        RequireClientOrigin required = AnnotatedElementUtils.findMergedAnnotation(method.getMethod(), RequireClientOrigin.class);
        if (required == null) {
            required = AnnotatedElementUtils.findMergedAnnotation(method.getBeanType(), RequireClientOrigin.class);
        }
        if (required == null || Arrays.asList(required.value()).contains(origin())) {
            return true;
        }
        // Returning false after sendError stops the handler from running.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not available to this client");
        return false;
    }

    /**
     * Any authentication other than AddinTokenAuthentication, including none, counts as WEB.
     */
    static ClientOrigin origin() {
        return SecurityContextHolder.getContext().getAuthentication() instanceof AddinTokenAuthentication addin
                ? addin.getClientOrigin() : ClientOrigin.WEB;
    }
}
