-- SharePoint connection settings (one row, JSON of collection.domain.SharepointSettings) and the
-- sites each user pinned in a workspace (SharepointSettingsRepository, PinnedSiteRepository).
CREATE TABLE sharepoint_settings (
    id          integer     NOT NULL DEFAULT 1 CHECK (id = 1),
    settings    jsonb       NOT NULL,
    updated_by  text,
    updated_at  timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT sharepoint_settings_pkey PRIMARY KEY (id)
);

CREATE TABLE sharepoint_pinned_site (
    user_name     text        NOT NULL REFERENCES users (user_name) ON DELETE CASCADE,
    workspace_id  integer     NOT NULL REFERENCES workspaces (id) ON DELETE CASCADE,
    site_id       text        NOT NULL,
    name          text,
    host          text        NOT NULL,
    path          text        NOT NULL,
    web_url       text,
    pinned_at     timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT sharepoint_pinned_site_pkey PRIMARY KEY (user_name, workspace_id, site_id)
);
