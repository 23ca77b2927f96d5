-- Document types editor documents are tagged with (DocumentTypeEnum names).
INSERT INTO document_type (name) VALUES ('RESEARCH'), ('PROPOSAL_WRITING'), ('UNKNOWN') ON CONFLICT DO NOTHING;

-- Watch-word lists: words a writer should avoid; each editor version records the list it was saved with,
-- and a workspace has one default list.
CREATE TABLE watch_word_list (
    id           uuid    NOT NULL DEFAULT gen_random_uuid(),
    workspace_id integer NOT NULL,
    name         text    NOT NULL,
    words        text[]  NOT NULL DEFAULT '{}',
    is_default   boolean NOT NULL DEFAULT false,
    created_by   text,
    created_date timestamp,
    CONSTRAINT watch_word_list_pkey PRIMARY KEY (id)
);
CREATE UNIQUE INDEX watch_word_list_default_idx ON watch_word_list (workspace_id) WHERE is_default;

-- Every workspace gets a default list when it is created; the ones already there get it now.
CREATE FUNCTION add_default_watch_word_list() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO watch_word_list (workspace_id, name, words, is_default, created_date)
    VALUES (NEW.id, 'Default', ARRAY['very', 'really', 'basically', 'actually', 'just', 'quite', 'obviously', 'simply',
                                     'literally', 'stuff', 'things', 'etc', 'best-in-class', 'world-class', 'synergy'], true, now());
    RETURN NEW;
END $$;
CREATE TRIGGER workspaces_default_watch_word_list AFTER INSERT ON workspaces FOR EACH ROW EXECUTE FUNCTION add_default_watch_word_list();
INSERT INTO watch_word_list (workspace_id, name, words, is_default, created_date)
SELECT id, 'Default', ARRAY['very', 'really', 'basically', 'actually', 'just', 'quite', 'obviously', 'simply',
                            'literally', 'stuff', 'things', 'etc', 'best-in-class', 'world-class', 'synergy'], true, now()
FROM workspaces;

-- The scan of an editor version by the document scan service (VtApiDocumentScanService): its id,
-- COMPLETE or FAILED, and the scan result; a version has scoring data once its scan is complete.
ALTER TABLE nextgen_document_version
    ADD COLUMN vt_scan_id     text,
    ADD COLUMN vt_scan_status text,
    ADD COLUMN vt_scan_result jsonb;
