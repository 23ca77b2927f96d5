package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Saved HTML versions of editor documents; the highest version number is the current one. */
@Repository
@RequiredArgsConstructor
public class NextGenDocumentVersionRepository {

    private final DSLContext dsl;

    /** A version, and whether it was saved with a watchword list for scoring. */
    public record NextgenDocumentVersionWithScoringFlag(NextgenDocumentVersion version, boolean scoringEnabled) {
    }

    public Optional<NextgenDocumentVersionWithScoringFlag> getLatestDocumentVersion(int documentId) {
        return dsl.selectFrom(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                .limit(1)
                .fetchOptionalInto(NextgenDocumentVersion.class)
                .map(v -> new NextgenDocumentVersionWithScoringFlag(v, v.getWatchwordListId() != null));
    }

    /** Saves html as the document's next version, keeping the status and watchword list of the previous one. */
    public int saveNewVersion(NextgenDocumentVersion previous, String html, String comment, String username) {
        int next = dsl.select(DSL.coalesce(DSL.max(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER), 0).plus(1))
                .from(NEXTGEN_DOCUMENT_VERSION)
                .where(NEXTGEN_DOCUMENT_VERSION.NEXTGEN_DOCUMENT_ID.eq(previous.getNextgenDocumentId()))
                .fetchOne(0, int.class);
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
        return next;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
