-- Links of shredding reports to the opportunity, proposal or misc analysis they were made for.
CREATE TABLE opportunity_shredding (
    opportunity_id      integer NOT NULL REFERENCES opportunity (id) ON DELETE CASCADE,
    shredding_report_id integer NOT NULL REFERENCES shredding_report (id) ON DELETE CASCADE,
    CONSTRAINT opportunity_shredding_pkey PRIMARY KEY (opportunity_id, shredding_report_id)
);

CREATE TABLE proposal_shredding (
    proposal_id         integer NOT NULL REFERENCES proposal (id) ON DELETE CASCADE,
    shredding_report_id integer NOT NULL REFERENCES shredding_report (id) ON DELETE CASCADE,
    CONSTRAINT proposal_shredding_pkey PRIMARY KEY (proposal_id, shredding_report_id)
);

CREATE TABLE misc_analysis_shredding (
    misc_analysis_id    integer NOT NULL REFERENCES misc_analysis (id) ON DELETE CASCADE,
    shredding_report_id integer NOT NULL REFERENCES shredding_report (id) ON DELETE CASCADE,
    CONSTRAINT misc_analysis_shredding_pkey PRIMARY KEY (misc_analysis_id, shredding_report_id)
);

-- An acronym report of a proposal: its name, status, the acronyms found (JSON) and the hash of the
-- documents' analyses it was made from.
ALTER TABLE acronym_report ADD COLUMN name text;
ALTER TABLE acronym_report ADD COLUMN status text;
ALTER TABLE acronym_report ADD COLUMN report jsonb;
ALTER TABLE acronym_report ADD COLUMN hash text;
ALTER TABLE acronym_report ADD COLUMN created_by text;
ALTER TABLE acronym_report ADD COLUMN created_date timestamp DEFAULT now();

CREATE TABLE proposal_acronym (
    proposal_id       integer NOT NULL REFERENCES proposal (id) ON DELETE CASCADE,
    acronym_report_id integer NOT NULL REFERENCES acronym_report (id) ON DELETE CASCADE,
    CONSTRAINT proposal_acronym_pkey PRIMARY KEY (proposal_id, acronym_report_id)
);
