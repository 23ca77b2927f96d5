/*
 * Reads watch-word lists with jOOQ, always filtered by workspace, and turns each row into
 * WatchWordListResponse through toResponse.
 */
package com.calvitra.watchwords.repository;

import static com.calvitra.documentstore.db.Tables.WATCH_WORD_LIST;

import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.watchwords.dto.WatchWordListResponse;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/** The workspaces' watch-word lists. */
@Repository
@RequiredArgsConstructor
public class WatchWordListRepository {

    private final DSLContext dsl;

    /** The list of the workspace; GenericNotFoundException when it has no such list. */
    public WatchWordListResponse getWatchWordListById(final int workspaceId, final String username, final UUID id) {
        // The username appears only in the not-found message and does not filter the query, so any
        // list of the workspace is returned.
        return dsl.selectFrom(WATCH_WORD_LIST)
                .where(WATCH_WORD_LIST.WORKSPACE_ID.eq(workspaceId).and(WATCH_WORD_LIST.ID.eq(id)))
                .fetchOptional().map(WatchWordListRepository::toResponse)
                .orElseThrow(() -> new GenericNotFoundException("Watch word list " + id + " not found for " + username));
    }

    public Optional<WatchWordListResponse> getDefaultWatchWordList(final int workspaceId) {
        // fetchOptional throws jOOQ's TooManyRowsException if the workspace has more than one
        // default list; having none gives an empty Optional.
        return dsl.selectFrom(WATCH_WORD_LIST)
                .where(WATCH_WORD_LIST.WORKSPACE_ID.eq(workspaceId).and(WATCH_WORD_LIST.IS_DEFAULT.isTrue()))
                .fetchOptional().map(WatchWordListRepository::toResponse);
    }

    private static WatchWordListResponse toResponse(final Record r) {
        return WatchWordListResponse.builder()
                .id(r.get(WATCH_WORD_LIST.ID))
                .name(r.get(WATCH_WORD_LIST.NAME))
                .words(Arrays.asList(r.get(WATCH_WORD_LIST.WORDS)))
                .isDefault(r.get(WATCH_WORD_LIST.IS_DEFAULT))
                .build();
    }
}
