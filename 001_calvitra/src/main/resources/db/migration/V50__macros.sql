-- MacrosRepository: one macro workbook (name and content) per workspace.
CREATE TABLE macros (
    workspace_id integer NOT NULL,
    filename     text    NOT NULL,
    content      bytea   NOT NULL,
    CONSTRAINT macros_pkey PRIMARY KEY (workspace_id)
);
