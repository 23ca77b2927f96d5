-- Readability configuration of a workspace: words the document scan never flags (whitelist).
CREATE TABLE readability_configuration (
    workspace_id integer NOT NULL,
    whitelist    text[]  NOT NULL DEFAULT '{}',
    updated_by   text,
    updated_date timestamp,
    CONSTRAINT readability_configuration_pkey PRIMARY KEY (workspace_id)
);
