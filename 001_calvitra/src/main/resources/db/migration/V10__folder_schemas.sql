-- Legacy folders: the per-folder schema folder<N>, the documents' detected language and the
-- workspace archive of deleted top-level folders' statistics.

-- DocumentRepository.getDocDetectedLanguage ("UNKNOWN" is read as "EN" by DocumentStore).
ALTER TABLE documents ADD COLUMN detected_language text NOT NULL DEFAULT 'UNKNOWN';

-- DocSetStatistics archive: one ArchiveDocSetStatistics XML document per workspace.
CREATE TABLE workspace_archive_stats (
    workspace_id integer NOT NULL,
    stats        text    NOT NULL,
    CONSTRAINT workspace_archive_stats_pkey PRIMARY KEY (workspace_id)
);

-- FolderRepository.createFolder: the schema folder<N> that DocumentStore, NounPhraseRepository,
-- BigFileRepository and the analysis write to. Column order follows DocumentStore's
-- "VALUES(DEFAULT, ...)" inserts. Dropped by delete_folder.
CREATE OR REPLACE FUNCTION create_folder_schema(p_folder_id integer)
RETURNS void
LANGUAGE plpgsql
AS $$
DECLARE
    s text := 'folder' || p_folder_id;
BEGIN
    EXECUTE format('CREATE SCHEMA %I', s);
    EXECUTE format('CREATE TABLE %I.noun_phrase (id serial PRIMARY KEY, doc_id integer NOT NULL, concept text NOT NULL,'
        ' occurrences integer NOT NULL, lower_concept text NOT NULL, ignored boolean NOT NULL DEFAULT false,'
        ' doc_noun_group_id integer, folder_noun_group_id integer)', s);
    EXECUTE format('CREATE INDEX ON %I.noun_phrase (doc_id)', s);
    EXECUTE format('CREATE INDEX ON %I.noun_phrase (lower_concept)', s);
    EXECUTE format('CREATE TABLE %I.noun (id serial PRIMARY KEY, noun_phrase_id integer NOT NULL, noun text NOT NULL)', s);
    EXECUTE format('CREATE INDEX ON %I.noun (noun_phrase_id)', s);
    EXECUTE format('CREATE TABLE %I.doc_noun_group (id serial PRIMARY KEY, group_name text NOT NULL, doc_id integer NOT NULL,'
        ' noun_phrase_id integer NOT NULL)', s);
    EXECUTE format('CREATE TABLE %I.folder_noun_group (id serial PRIMARY KEY, group_name text NOT NULL, folder_id integer NOT NULL,'
        ' noun_phrase_id integer NOT NULL)', s);
    EXECUTE format('CREATE TABLE %I.folder_canonical_term (id serial PRIMARY KEY, lower_concept text NOT NULL,'
        ' canonical_concept text NOT NULL)', s);
    EXECUTE format('CREATE INDEX ON %I.folder_canonical_term (lower_concept)', s);
    EXECUTE format('CREATE TABLE %I.bigfile (id integer PRIMARY KEY, content bytea NOT NULL)', s);
    EXECUTE format('CREATE TABLE %I.paragraph (doc_id integer NOT NULL, "index" integer NOT NULL, page_number integer,'
        ' section_number text, text text NOT NULL, word_count integer NOT NULL, stats jsonb,'
        ' PRIMARY KEY (doc_id, "index"))', s);
    EXECUTE format('CREATE TABLE %I.document_analysis (doc_id integer PRIMARY KEY, analysis text NOT NULL)', s);
    EXECUTE format('CREATE MATERIALIZED VIEW %I.doc_group_view AS SELECT dng.doc_id, dng.group_name,'
        ' count(DISTINCT np.lower_concept) AS group_count, sum(np.occurrences) AS group_total'
        ' FROM %I.doc_noun_group dng JOIN %I.noun_phrase np ON np.id = dng.noun_phrase_id'
        ' GROUP BY dng.doc_id, dng.group_name', s, s, s);
END;
$$;
