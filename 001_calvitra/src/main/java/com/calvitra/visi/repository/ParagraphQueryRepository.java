/*
 * Runs filtered paragraph queries with jOOQ against nextgen_document_paragraph in PostgreSQL. Each
 * public method normalizes and validates the query, turns the scope's string document ids into
 * integers, and returns an empty result when none remain. Otherwise it opens a transaction, sets a
 * local statement timeout and runs SQL built by baseSelect. baseSelect limits rows to the given
 * documents queued in the scope's workspace and then adds the optional filters. findParagraphs
 * adds ordering and a limit to that select, while count and sumWordCounts wrap it as a subquery.
 */
package com.calvitra.visi.repository;

import com.calvitra.visi.dto.ParagraphQuery;
import com.calvitra.visi.dto.RetrievalScope;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectJoinStep;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
@RequiredArgsConstructor
public class ParagraphQueryRepository {

    /**
     * Milliseconds. PostgreSQL cancels any statement in these transactions that runs longer.
     */
    private static final int STMT_TIMEOUT_MS = 2000;

    private final DSLContext dsl;

    public List<ParagraphRow> findParagraphs(ParagraphQuery rawQuery, RetrievalScope scope) {
        // Validation runs on the normalized copy, and only that copy is used from here on.
        ParagraphQuery q = rawQuery.normalized();
        q.validate();
        Integer[] docIds = toIntDocumentIds(scope.documentIds());
        // A null list or all non-numeric ids leaves this empty, so no query is sent and no empty
        // IN list is built.
        if (docIds.length == 0) {
            return List.of();
        }
        // The transaction is required because SET LOCAL lasts only until the transaction ends and
        // has no effect outside one, so the timeout never leaks to other uses of the pooled
        // connection.
        return dsl.transactionResult(cfg -> {
            cfg.dsl().execute("SET LOCAL statement_timeout = " + STMT_TIMEOUT_MS);
            // projectRows must be true here because mapRow reads the column aliases that only the
            // full projection defines.
            return baseSelect(cfg.dsl(), q, scope, docIds, true)
                    .orderBy(orderByClauses(q.output().orderBy()))
                    .limit(q.output().limit())
                    .fetch(this::mapRow);
        });
    }

    /**
     * Counts every matching row through the constant-projection subquery. The query's output limit
     * is ignored, so the count can exceed what findParagraphs returns.
     */
    public long count(ParagraphQuery rawQuery, RetrievalScope scope) {
        ParagraphQuery q = rawQuery.normalized();
        q.validate();
        Integer[] docIds = toIntDocumentIds(scope.documentIds());
        if (docIds.length == 0) {
            return 0L;
        }
        return dsl.transactionResult(cfg -> {
            cfg.dsl().execute("SET LOCAL statement_timeout = " + STMT_TIMEOUT_MS);
            return cfg.dsl().selectCount()
                    .from(baseSelect(cfg.dsl(), q, scope, docIds, false))
                    .fetchOne(0, Long.class);
        });
    }

    /**
     * Needs the full projection because the outer SUM reads matched.word_count. COALESCE turns SUM
     * over zero rows (NULL) into 0. No limit applies, so all matches are summed.
     */
    public long sumWordCounts(ParagraphQuery rawQuery, RetrievalScope scope) {
        ParagraphQuery q = rawQuery.normalized();
        q.validate();
        Integer[] docIds = toIntDocumentIds(scope.documentIds());
        if (docIds.length == 0) {
            return 0L;
        }
        return dsl.transactionResult(cfg -> {
            cfg.dsl().execute("SET LOCAL statement_timeout = " + STMT_TIMEOUT_MS);
            return cfg.dsl()
                    .select(DSL.coalesce(DSL.sum(DSL.field("matched.word_count", Long.class)), DSL.inline(0L)))
                    .from(baseSelect(cfg.dsl(), q, scope, docIds, true).asTable("matched"))
                    .fetchOne(0, Long.class);
        });
    }

    /**
     * Returns the select with all conditions ANDed together, so each filter can only narrow the
     * result.
     */
    private SelectConditionStep<org.jooq.Record> baseSelect(DSLContext d, ParagraphQuery q, RetrievalScope scope,
                                                            Integer[] docIds, boolean projectRows) {
        // Project: real columns when fetching rows, sentinel (1) when only counting — skips JSONB extraction.
        SelectJoinStep<org.jooq.Record> from = d.select(projectRows
                        ? new Field[] {
                                DSL.field("ndp.id").as("paragraph_id"),
                                DSL.field("ndp.nextgen_document_id").as("document_id"),
                                DSL.field("ndp.\"index\"").as("para_index"),
                                DSL.field("(ndp.stats->>'pageNumber')::int").as("page_number"),
                                DSL.field("(ndp.stats->>'level')::int").as("heading_level"),
                                DSL.field("ndp.stats->>'heading'").as("heading"),
                                DSL.field("ndp.stats->>'sectionNumber'").as("section_number"),
                                DSL.field("ndp.stats->>'text'").as("para_text"),
                                DSL.field("ndp.word_count").as("word_count")
                        }
                        : new Field[] {DSL.inline(1)})
                .from(DSL.table("nextgen_document_paragraph").as("ndp"));

        var where = from.where(DSL.field("ndp.nextgen_document_id").in((Object[]) docIds))
                // Workspace tenant-isolation: only documents queued in the scope's workspace, via document_queue.
                .and(DSL.condition(
                        "EXISTS (SELECT 1 FROM document_queue dq "
                                + "WHERE dq.nextgen_document_id = ndp.nextgen_document_id "
                                + "AND dq.workspace_id = ?)", scope.workspaceId()));

        var f = q.filters();
        // With no filters, only the document-id and workspace conditions apply.
        if (f == null) {
            return where;
        }

        // Both bounds are inclusive and each may be null for an open end; for example, from=3 with
        // to=null gives index >= 3.
        if (f.indexRange() != null) {
            if (f.indexRange().from() != null) {
                where = where.and(DSL.field("ndp.\"index\"").ge(f.indexRange().from()));
            }
            if (f.indexRange().to() != null) {
                where = where.and(DSL.field("ndp.\"index\"").le(f.indexRange().to()));
            }
        }
        // The page number is cast from JSONB text. Rows with no pageNumber compare as NULL and
        // drop out whenever either bound is set.
        if (f.pageRange() != null) {
            if (f.pageRange().from() != null) {
                where = where.and(DSL.condition("(ndp.stats->>'pageNumber')::int >= ?", f.pageRange().from()));
            }
            if (f.pageRange().to() != null) {
                where = where.and(DSL.condition("(ndp.stats->>'pageNumber')::int <= ?", f.pageRange().to()));
            }
        }
        // Combined with onlyHeadings, for example headingLevelAtMost=2 keeps levels 1 and 2 only.
        // Rows with no level fail both conditions.
        if (f.headingLevelAtMost() != null) {
            where = where.and(DSL.condition("(ndp.stats->>'level')::int <= ?", f.headingLevelAtMost()));
        }
        if (Boolean.TRUE.equals(f.onlyHeadings())) {
            where = where.and(DSL.condition("(ndp.stats->>'level')::int > 0"));
        }
        // Prefix match: "3.1" becomes LIKE '3.1%', which also matches "3.10". Blank prefixes add
        // no condition.
        if (StringUtils.isNotBlank(f.sectionNumberPrefix())) {
            where = where.and(DSL.condition("ndp.stats->>'sectionNumber' LIKE ?",
                    escapeLikeLiteral(f.sectionNumberPrefix()) + "%"));
        }
        // Paragraphs that belong to a table have a table_id and are dropped.
        if (Boolean.TRUE.equals(f.excludeTables())) {
            where = where.and(DSL.field("ndp.table_id").isNull());
        }
        if (f.textMatch() != null) {
            where = where.and(textMatchCondition(f.textMatch()));
        }
        return where;
    }

    /**
     * The pattern is always bound as a parameter. PHRASE escapes it for LIKE, WHOLE_WORD escapes
     * it for regex, and REGEX passes it to PostgreSQL unchanged, so an invalid pattern fails in
     * the database.
     */
    private Condition textMatchCondition(ParagraphQuery.TextMatch tm) {
        return switch (tm.mode()) {
            case PHRASE -> {
                // For example, "50%" becomes "%50\%%", so the percent sign is matched literally.
                String like = "%" + escapeLikeLiteral(tm.pattern()) + "%";
                yield tm.caseSensitive()
                        ? DSL.condition("ndp.stats->>'text' LIKE ?", like)
                        : DSL.condition("ndp.stats->>'text' ILIKE ?", like);
            }
            case WHOLE_WORD -> {
                // \m and \M are PostgreSQL word-boundary anchors.
                String regex = "\\m" + escapePosixRegexLiteral(tm.pattern()) + "\\M";
                // In PostgreSQL, ~ matches case-sensitively and ~* ignores case.
                String op = tm.caseSensitive() ? " ~ " : " ~* ";
                yield DSL.condition("ndp.stats->>'text' " + op + " ?", regex);
            }
            case REGEX -> {
                String op = tm.caseSensitive() ? " ~ " : " ~* ";
                yield DSL.condition("ndp.stats->>'text' " + op + " ?", tm.pattern());
            }
        };
    }

    /**
     * Backslash is PostgreSQL's default LIKE escape character, so \, % and _ each get one in
     * front; for example, "a_b" becomes "a\_b".
     */
    private static String escapeLikeLiteral(String literal) {
        StringBuilder sb = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' || c == '%' || c == '_') sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escapes POSIX regex metacharacters so the text matches literally; for example, "c++" becomes
     * "c\+\+".
     */
    private static String escapePosixRegexLiteral(String literal) {
        StringBuilder sb = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * WORD_COUNT_DESC breaks ties by ascending index, so equal word counts come back in a stable
     * order under the limit.
     */
    private List<SortField<?>> orderByClauses(ParagraphQuery.OrderBy orderBy) {
        return switch (orderBy) {
            case INDEX -> List.of(DSL.field("ndp.\"index\"").asc());
            case WORD_COUNT_DESC -> List.of(
                    DSL.field("ndp.word_count").desc(),
                    DSL.field("ndp.\"index\"").asc());
        };
    }

    /**
     * Reads columns by the aliases set in baseSelect's full projection. JSONB keys missing from
     * stats come back as null.
     */
    private ParagraphRow mapRow(org.jooq.Record r) {
        return new ParagraphRow(
                r.get("paragraph_id", Integer.class),
                r.get("document_id", Integer.class),
                r.get("para_index", Integer.class),
                r.get("page_number", Integer.class),
                r.get("heading_level", Integer.class),
                r.get("heading", String.class),
                r.get("section_number", String.class),
                r.get("para_text", String.class),
                r.get("word_count", Integer.class)
        );
    }

    /**
     * Ids that fail to parse are logged and skipped rather than failing the request; for example,
     * ["12","abc"] gives [12]. A null element throws NumberFormatException and is skipped the same
     * way.
     */
    private Integer[] toIntDocumentIds(List<String> ids) {
        if (ids == null) return new Integer[0];
        List<Integer> out = new ArrayList<>(ids.size());
        for (String id : ids) {
            try {
                out.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                log.warn("Skipping non-numeric document id: {}", id);
            }
        }
        return out.toArray(Integer[]::new);
    }

    /**
     * Fields are boxed because the JSONB-derived columns can be null.
     */
    public record ParagraphRow(
            Integer paragraphId,
            Integer documentId,
            Integer index,
            Integer pageNumber,
            Integer headingLevel,
            String heading,
            String sectionNumber,
            String text,
            Integer wordCount
    ) {}
}
