/*
 * Uses plain SQL through jOOQ: one query reads a workspace's terms in sorted order, and one update
 * rewrites a table in a per-folder schema.
 */
package com.calvitra.settings.repository;

import com.calvitra.settings.dto.DiscoveryIgnoreList;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The workspace's discovery ignore list and its marking of a folder's noun phrases. */
@Repository
@RequiredArgsConstructor
public class DiscoveryIgnoreListRepository {

    private final DSLContext dsl;

    public DiscoveryIgnoreList getDiscoveryIgnoreList(final int workspaceId) {
        // fetch(0, String.class) takes the first column of every row.
        return new DiscoveryIgnoreList(dsl.resultQuery("select term from discovery_ignore_list where workspace_id = ? order by term", workspaceId)
                .fetch(0, String.class));
    }

    /** Marks the folder's noun phrases ignored exactly when their lower-case form is in the list. */
    public void ignoreNounPhrases(final int folderId, final List<String> ignoreList) {
        // Lower-casing with Locale.ROOT keeps the comparison independent of the server's locale.
        final String[] lower = ignoreList.stream().map(t -> t.toLowerCase(Locale.ROOT)).toArray(String[]::new);
        // Every row is rewritten, so a phrase whose term has left the list becomes unignored. The
        // schema is "folder" plus the id, such as folder12. The (Object) cast binds the array as
        // one text[] parameter instead of spreading it over the varargs.
        dsl.execute("update folder" + folderId + ".noun_phrase set ignored = (lower_concept = any(?::text[]))", (Object) lower);
    }
}
