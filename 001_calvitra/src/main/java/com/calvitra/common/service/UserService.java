/*
 * All methods except the banner lookup declare SQLException, which callers must handle even when
 * an implementation never throws it.
 */
package com.calvitra.common.service;

import com.calvitra.dto.BannerProperties;
import com.calvitra.usermanagement.UserWorkspace;

import java.sql.SQLException;
import java.util.List;

/** Users' workspaces, sign-in times and workspace banners. */
public interface UserService {

    Integer getDefaultWorkspaceId(String username) throws SQLException;

    void updateUserAndWorkspaceLoginTime(String username, int workspaceId) throws SQLException;

    void updateUserLoginTime(String username) throws SQLException;

    List<UserWorkspace> getUserWorkspaces(String username) throws SQLException;

    /** The workspace's banner, or null when none is set. */
    BannerProperties getBannerPropertiesOrNull(int workspaceId);
}
