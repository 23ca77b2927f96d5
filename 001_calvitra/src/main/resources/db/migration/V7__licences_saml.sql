-- Licences: the installation's has no workspace; in cloud mode each workspace has its own.
CREATE TABLE licenses (
    workspace_id  integer UNIQUE REFERENCES workspaces (id) ON DELETE CASCADE,
    expiry_date   date NOT NULL
);
CREATE UNIQUE INDEX licenses_installation_idx ON licenses ((workspace_id IS NULL)) WHERE workspace_id IS NULL;

-- SAML identity providers users may sign in through, by their metadata.
CREATE TABLE saml_registrations (
    registration_id text NOT NULL PRIMARY KEY,
    idp_metadata    text NOT NULL
);
