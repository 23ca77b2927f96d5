-- Acronyms a workspace leaves out of its acronym reports.
CREATE TABLE acronym_ignore_list (
    workspace_id integer NOT NULL,
    term         text    NOT NULL,
    CONSTRAINT acronym_ignore_list_pkey PRIMARY KEY (workspace_id, term)
);

-- Counts of an acronym report's rows per status and per criticality (JSON {"counts": {...}}).
ALTER TABLE acronym_report ADD COLUMN status_summary jsonb;
ALTER TABLE acronym_report ADD COLUMN criticality_summary jsonb;
