/*
 * Writes and reads raw document bytes with plain SQL, building the schema name from the folder id;
 * for example, folder 7 gives folder7.bigfile.
 */
package com.calvitra.systemadmin.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The stored content of legacy documents: table bigfile of the folder's schema, keyed by document id. */
@Repository
@RequiredArgsConstructor
public class BigFileRepository {

    private final DSLContext dsl;

    public void save(final int folderId, final int docId, final File file) throws IOException {
        // Upsert: a second save for the same id replaces the bytes. The whole file is read into
        // memory first.
        dsl.execute("insert into folder" + folderId + ".bigfile (id, content) values (?, ?) "
                + "on conflict (id) do update set content = excluded.content", docId, Files.readAllBytes(file.toPath()));
    }

    /** The content, or null when none is stored. */
    public byte[] load(final int folderId, final int docId) {
        // r.get(0, ...) takes the only selected column.
        return dsl.fetchOptional("select content from folder" + folderId + ".bigfile where id = ?", docId)
                .map(r -> r.get(0, byte[].class)).orElse(null);
    }
}
