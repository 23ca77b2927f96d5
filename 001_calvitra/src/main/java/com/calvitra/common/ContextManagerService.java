/*
 * Lets injected beans reach the static ContextManager, and adds an initContext that chooses the
 * workspace itself, using the user's default from UserRepository.
 */
package com.calvitra.common;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.entity.Context;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Bean face of ContextManager. */
@Service
@RequiredArgsConstructor
public class ContextManagerService {

    private final UserRepository userRepository;

    public Context getContext() {
        return ContextManager.getContext();
    }

    /** Sets the context of this thread to the user in the user's default workspace. */
    public Context initContext(final String username) {
        final Integer workspaceId = userRepository.getDefaultWorkspaceId(username);
        // With no default workspace, the context is still set, with a null workspace and a null
        // debug request id, rather than failing.
        return workspaceId == null ? ContextManager.initContext(username, null, null)
                : ContextManager.initContext(username, workspaceId);
    }
}
