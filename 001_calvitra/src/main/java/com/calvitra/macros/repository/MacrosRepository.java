/*
 * Stores one macro workbook per workspace in the MACROS table through jOOQ. A caller uses
 * checkForOldMacroFile to choose between insertMacro for a first upload and updateMacro to replace
 * the name and bytes. getFilename and getContent read them back.
 */
package com.calvitra.macros.repository;

import static com.calvitra.documentstore.db.Tables.MACROS;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The macro workbook stored for each workspace. */
@Repository
@RequiredArgsConstructor
public class MacrosRepository {

    private final DSLContext dsl;

    /** Whether the workspace already has a macro workbook stored. */
    public boolean checkForOldMacroFile(final int workspaceId) throws SQLException {
        return dsl.fetchExists(MACROS, MACROS.WORKSPACE_ID.eq(workspaceId));
    }

    /**
     * Adds a row without looking for an existing one, so it is meant for a workspace where
     * checkForOldMacroFile answered false.
     */
    public void insertMacro(final byte[] content, final String filename, final int workspaceId) throws SQLException {
        dsl.insertInto(MACROS).set(MACROS.WORKSPACE_ID, workspaceId).set(MACROS.FILENAME, filename).set(MACROS.CONTENT, content).execute();
    }

    /**
     * Replaces the name and bytes on every row of the workspace; with no row it changes nothing
     * and reports no error.
     */
    public void updateMacro(final byte[] content, final String filename, final int workspaceId) throws SQLException {
        dsl.update(MACROS).set(MACROS.FILENAME, filename).set(MACROS.CONTENT, content).where(MACROS.WORKSPACE_ID.eq(workspaceId)).execute();
    }

    /** The stored workbook's name, or null when the workspace has none. */
    public String getFilename(final int workspaceId) throws SQLException {
        return dsl.select(MACROS.FILENAME).from(MACROS).where(MACROS.WORKSPACE_ID.eq(workspaceId)).fetchOne(MACROS.FILENAME);
    }

    /** The stored workbook's bytes, or null when the workspace has none. */
    public byte[] getContent(final int workspaceId) throws SQLException {
        return dsl.select(MACROS.CONTENT).from(MACROS).where(MACROS.WORKSPACE_ID.eq(workspaceId)).fetchOne(MACROS.CONTENT);
    }
}
