/*
 * Contract for a business-alignment profile service of one opportunity source, typed by that
 * source's profile class.
 */
package com.calvitra.nextgen.service;

import java.sql.SQLException;

/** The business-alignment profile of the caller's workspace for one opportunity source. */
public interface BaseOrganisationProfileService<T> {
    /** Creates or replaces the workspace's profile and rescores its opportunities and search hits. */
    T saveProfile(T profile) throws SQLException;

    /** The workspace's profile, or null when it has none. */
    T getProfile() throws SQLException;

    /**
     * Takes the workspace id as an argument, while the other methods act on the caller's
     * workspace.
     */
    boolean profileExists(int workspaceId);

    /** Throws OrganisationValidationException when the profile sets no criterion. */
    void validate(T profile);
}
