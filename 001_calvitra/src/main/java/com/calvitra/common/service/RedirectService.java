/*
 * Answers a request with a redirect to the root of the application's context path.
 */
package com.calvitra.common.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Service;

/** Sends a signed-in user to the application's start page. */
@Service
public class RedirectService {

    public void redirect(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // With a context path of /app the target is /app/; with the root context it is just /.
        response.sendRedirect(request.getContextPath() + "/");
    }
}
