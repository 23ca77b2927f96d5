package com.calvitra.addinauth.security;

import com.calvitra.addinauth.enums.ClientOrigin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Enforces @RequireClientOrigin: a request carrying an add-in bearer token is ADDIN, any other
 * (session, form or basic sign-in) is WEB.
 */
@Component
public class ClientOriginInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                             final Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod method)) {
            return true;
        }
        RequireClientOrigin required = AnnotatedElementUtils.findMergedAnnotation(method.getMethod(), RequireClientOrigin.class);
        if (required == null) {
            required = AnnotatedElementUtils.findMergedAnnotation(method.getBeanType(), RequireClientOrigin.class);
        }
        if (required == null || Arrays.asList(required.value()).contains(origin(request))) {
            return true;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not available to this client");
        return false;
    }

    static ClientOrigin origin(final HttpServletRequest request) {
        final String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? ClientOrigin.ADDIN : ClientOrigin.WEB;
    }
}
