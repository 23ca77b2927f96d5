/*
 * Reads a workspace's ignore list through jOOQ and derives a fingerprint from it. The hash reads
 * the list again, so both depend on the same alphabetical order.
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.ACRONYM_IGNORE_LIST;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The acronyms a workspace leaves out of its acronym reports. */
@Repository
@RequiredArgsConstructor
public class AcronymIgnoreListRepository {
    private final DSLContext dsl;

    /** The workspace's ignored acronyms in alphabetical order. */
    public List<String> getIgnoreList(final int workspaceId) {
        return dsl.select(ACRONYM_IGNORE_LIST.TERM).from(ACRONYM_IGNORE_LIST).where(ACRONYM_IGNORE_LIST.WORKSPACE_ID.eq(workspaceId))
                .orderBy(ACRONYM_IGNORE_LIST.TERM).fetch(ACRONYM_IGNORE_LIST.TERM);
    }

    /** A SHA-256 hash of the ignore list, which changes whenever the list does. */
    public String getIgnoreListHash(final int workspaceId) {
        try {
            // Joining the terms with newlines in alphabetical order gives the same hash for the
            // same set, whatever order the terms were added in. HexFormat.of() yields 64
            // lower-case hex characters, and every empty list hashes alike.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", getIgnoreList(workspaceId)).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
