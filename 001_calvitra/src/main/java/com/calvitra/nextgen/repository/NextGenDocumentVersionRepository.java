/*
 * Stores the saved HTML versions of nextgen documents and their scan state. Every lookup of the
 * current version orders by version number descending and takes one row, so "current" means the
 * highest number, not the newest id or timestamp. Scan outcomes are written by
 * updateVtScanComplete or updateVtScanFailed, and only the status COMPLETE counts as having
 * scoring data, both in withFlag and in the scanned-version lookups. New versions come in through
 * createSaveNewNextGenDocumentVersion, where the caller supplies number, size and checksum, or
 * through saveNewVersion, which derives them from the previous version and the HTML.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;

import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Saved HTML versions of editor documents; the highest version number is the current one. */
@Repository
@RequiredArgsConstructor
public class NextGenDocumentVersionRepository {

    private final DSLContext dsl;

    /**
     * The status strings written to vt_scan_status. Any other value, including NULL before a scan,
     * reads as not scored.
     */
    public static final String VT_SCAN_COMPLETE = "COMPLETE";
    public static final String VT_SCAN_FAILED = "FAILED";

    /** A version, and whether its document scan is complete (so it has scoring data). */
    public record NextgenDocumentVersionWithScoringFlag(NextgenDocumentVersion version, boolean hasScoringData) {
    }

    /**
     * Maps a full version row into the POJO and takes the flag from the scan status column of the
     * same row.
     */
    private static NextgenDocumentVersionWithScoringFlag withFlag(org.jooq.Record r) {
        return new NextgenDocumentVersionWithScoringFlag(r.into(NextgenDocumentVersion.class),
                VT_SCAN_COMPLETE.equals(r.get(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS)));
    }

    /**
     * Empty when the document has no versions.
     */
    public Optional<NextgenDocumentVersionWithScoringFlag> getLatestDocumentVersion(int documentId) {
        return dsl.selectFrom(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                .limit(1)
                .fetchOptional()
                .map(NextGenDocumentVersionRepository::withFlag);
    }

    /**
     * The version must belong to the given document, so a version id from another document yields
     * empty.
     */
    public Optional<NextgenDocumentVersionWithScoringFlag> getDocumentVersionByIdAndDocId(int versionId, int documentId) {
        return dsl.selectFrom(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId).and(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId)))
                .fetchOptional()
                .map(NextGenDocumentVersionRepository::withFlag);
    }

    /** The document's newest version whose scan is complete, if any. */
    public Optional<NextgenDocumentVersionWithScoringFlag> getLatestScannedVersion(int documentId) {
        // A newer version whose scan is pending or failed is skipped, so this can return an older
        // version than getLatestDocumentVersion does.
        return dsl.selectFrom(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId).and(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS.eq(VT_SCAN_COMPLETE)))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                .limit(1)
                .fetchOptional()
                .map(NextGenDocumentVersionRepository::withFlag);
    }

    /** The document's versions, newest first. */
    public List<NextgenDocumentVersion> getAllDocumentVersions(int documentId) {
        // An unknown document yields an empty list.
        return dsl.selectFrom(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                .fetchInto(NextgenDocumentVersion.class);
    }

    /**
     * MAX over no rows gives SQL NULL, which becomes an empty Optional rather than 0.
     */
    public Optional<Integer> getLatestVersionNumber(int documentId) {
        return Optional.ofNullable(dsl.select(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER)).from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .fetchOne(0, Integer.class));
    }

    /** Saves a version with the source of the document's content; returns the stored row. */
    public NextgenDocumentVersion createSaveNewNextGenDocumentVersion(int documentId, int versionNumber, String content, String comment,
                                                                     String username, long fileSize, String checksum, UUID watchwordListId,
                                                                     DocumentEditorSourceEnum source) {
        // The source is stored by enum name, so it must not be null. The timestamp comes from this
        // JVM's clock, not the database. returning().fetchOne() reads back the inserted row,
        // including generated columns such as the id.
        return dsl.insertInto(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID, documentId)
                .set(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER, versionNumber)
                .set(NEXTGEN_DOCUMENT_VERSION.CONTENT, content)
                .set(NEXTGEN_DOCUMENT_VERSION.COMMENT, comment)
                .set(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE, source.name())
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, LocalDateTime.now())
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY, username)
                .set(NEXTGEN_DOCUMENT_VERSION.FILE_SIZE, fileSize)
                .set(NEXTGEN_DOCUMENT_VERSION.CHECKSUM, checksum)
                .set(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID, watchwordListId)
                .returning()
                .fetchOne()
                .into(NextgenDocumentVersion.class);
    }

    /** Saves a revision; it keeps the source of the version before it (VT_EDITOR for the first). */
    public NextgenDocumentVersion createSaveNewNextGenDocumentVersion(int documentId, int versionNumber, String content, String comment,
                                                                     String username, long fileSize, String checksum, UUID watchwordListId) {
        // Reads the source reference of the current highest version. With no version yet the query
        // is empty, and the first version falls back to VT_EDITOR.
        String previousSource = dsl.select(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE).from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc()).limit(1)
                .fetchOptional(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE).orElse(null);
        // valueOf throws IllegalArgumentException when the stored text is not an enum constant
        // name. The column therefore has to hold names like those written by the overload above.
        DocumentEditorSourceEnum source = previousSource != null ? DocumentEditorSourceEnum.valueOf(previousSource) : DocumentEditorSourceEnum.VT_EDITOR;
        return createSaveNewNextGenDocumentVersion(documentId, versionNumber, content, comment, username, fileSize, checksum,
                watchwordListId, source);
    }

    /** Marks the document's latest version archived. */
    public void archiveDocumentVersion(String username, int documentId) {
        // The subquery finds the document's highest version number, so only the current version is
        // archived. With no versions, nothing is updated.
        dsl.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.STATUS, DocumentEditorStatusType.ARCHIVED)
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY, username)
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, LocalDateTime.now())
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId)
                        .and(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.eq(DSL.select(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER))
                                .from(NEXTGEN_DOCUMENT_VERSION).where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId)))))
                .execute();
    }

    public UUID getWatchwordListIdByVersionId(int versionId) {
        // Returns null both when the version does not exist and when it has no watchword list.
        return dsl.select(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID).from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)).fetchOne(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID);
    }

    /**
     * Writes the scan id, the COMPLETE status and the result JSON in one statement, so status and
     * result change together. An unknown version id updates nothing.
     */
    public void updateVtScanComplete(int versionId, String scanId, String resultJson) throws java.sql.SQLException {
        dsl.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_ID, scanId)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS, VT_SCAN_COMPLETE)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT, org.jooq.JSONB.jsonb(resultJson))
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)).execute();
    }

    /**
     * Changes only the status and leaves any earlier scan id and result in place. getVtScanResult
     * then returns empty for this version.
     */
    public void updateVtScanFailed(int versionId) {
        dsl.update(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS, VT_SCAN_FAILED)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId)).execute();
    }

    /** The stored scan result of the version, if its scan is complete. */
    public Optional<String> getVtScanResult(int versionId) {
        // Filtering on COMPLETE means a failed or pending version yields empty, even when its
        // result column holds data.
        return dsl.select(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT).from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.ID.eq(versionId).and(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS.eq(VT_SCAN_COMPLETE)))
                .fetchOptional(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_RESULT).map(org.jooq.JSONB::data);
    }

    /** Saves html as the document's next version, keeping the status and watchword list of the previous one. */
    public int saveNewVersion(NextgenDocumentVersion previous, String html, String comment, String username) {
        // The next number is the highest plus one, or 1 when the document has no versions. For
        // example, versions 1 to 4 give 5.
        int next = dsl.select(DSL.coalesce(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER), 0).plus(1))
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(previous.getNextgenDocumentId()))
                .fetchOne(0, int.class);
        // Copies status, source reference and watchword list from previous, while size and
        // checksum are computed from html. previous must therefore be a full row of the document
        // being extended.
        dsl.insertInto(NEXTGEN_DOCUMENT_VERSION)
                .set(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID, previous.getNextgenDocumentId())
                .set(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER, next)
                .set(NEXTGEN_DOCUMENT_VERSION.CONTENT, html)
                .set(NEXTGEN_DOCUMENT_VERSION.COMMENT, comment)
                .set(NEXTGEN_DOCUMENT_VERSION.STATUS, previous.getStatus())
                .set(NEXTGEN_DOCUMENT_VERSION.SOURCE_REFERENCE, previous.getSourceReference())
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_AT, LocalDateTime.now())
                .set(NEXTGEN_DOCUMENT_VERSION.LAST_MODIFIED_BY, username)
                .set(NEXTGEN_DOCUMENT_VERSION.FILE_SIZE, (long) html.getBytes(StandardCharsets.UTF_8).length)
                .set(NEXTGEN_DOCUMENT_VERSION.CHECKSUM, sha256(html))
                .set(NEXTGEN_DOCUMENT_VERSION.WATCHWORD_LIST_ID, previous.getWatchwordListId())
                .execute();
        // Returns the number assigned, not the generated row id.
        return next;
    }

    /**
     * Produces the hex of the SHA-256 digest of the UTF-8 bytes: 64 lowercase characters, since
     * HexFormat.of() uses lowercase.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this checked exception is
            // rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
