/*
 * Loads and saves one XML document per workspace in workspace_archive_stats. getArchiveStats reads
 * through a jOOQ DSLContext fetched from the application context, while saveArchiveStats writes
 * through a JDBC connection the caller supplies, so the write joins the caller's transaction. Both
 * wrap the DOM in the inner File type, which only holds it. The usual order is load, change the
 * document, then save with the same workspace id.
 */
package com.calvitra.workspace;

import com.calvitra.common.ContextManager;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.XMLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jooq.DSLContext;
import org.w3c.dom.Document;

/**
 * The workspace archive of deleted top-level folders: an ArchiveDocSetStatistics XML document that
 * keeps each deleted folder's DocSet statistics (table workspace_archive_stats).
 */
public class DocSetStatistics {

    public static final String ARCHIVE_ROOT = "ArchiveDocSetStatistics";

    /** A statistics XML document. */
    public class File {
        private final Document document;

        public File(final Document document) {
            this.document = document;
        }

        public Document asDocument() {
            return document;
        }
    }

    /** The current workspace's archive, empty when nothing was archived yet. */
    public static File getArchiveStats() throws Exception {
        final Integer workspaceId = ContextManager.getContext().getWorkspaceId();
        // The workspace id comes from the thread's ContextManager context, so this must run where
        // that context was set up. fetchOptional gives empty when the workspace has no row, and
        // that becomes null here.
        final String xml = ApplicationContextUtils.getApplicationContext().getBean(DSLContext.class)
                .fetchOptional("select stats from workspace_archive_stats where workspace_id = ?", workspaceId)
                .map(r -> r.get(0, String.class)).orElse(null);
        final Document doc;
        if (xml == null) {
            // Instead of null, a new document holding only the empty root element is returned, so
            // callers can always append under the root.
            doc = XMLUtils.newDocument();
            doc.appendChild(doc.createElement(ARCHIVE_ROOT));
        } else {
            doc = XMLUtils.parse(xml);
        }
        // File is a non-static inner class, so a DocSetStatistics instance is created only to
        // serve as its enclosing instance.
        return new DocSetStatistics().new File(doc);
    }

    /** Saves the workspace's archive through the given connection (the caller commits). */
    public static void saveArchiveStats(final File stats, final int workspaceId, final Connection con) throws Exception {
        // The upsert inserts on the first save for a workspace and replaces the whole stats value
        // on later saves, via excluded.stats.
        try (PreparedStatement stmt = con.prepareStatement("insert into workspace_archive_stats (workspace_id, stats) values (?, ?) "
                + "on conflict (workspace_id) do update set stats = excluded.stats")) {
            stmt.setInt(1, workspaceId);
            stmt.setString(2, XMLUtils.convertDocToString(stats.asDocument(), false));
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Rethrows with a message of its own while keeping the driver's exception as the
            // cause.
            throw new SQLException("Error saving archive statistics", e);
        }
    }
}
