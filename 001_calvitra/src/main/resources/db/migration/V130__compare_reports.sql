-- Amendment (compare) reports: the stored report, and its link to the opportunity, proposal or
-- misc analysis it was made for (AmendmentRepository, *AmendmentRepository).
ALTER TABLE compare_report
    ADD COLUMN name           text,
    ADD COLUMN status         text,
    ADD COLUMN file_type      text,
    ADD COLUMN compare_report jsonb,
    ADD COLUMN creation_date  timestamp DEFAULT now(),
    ADD COLUMN updated_date   timestamp;

CREATE TABLE opportunity_amendment (
    opportunity_id    integer NOT NULL REFERENCES opportunity (id) ON DELETE CASCADE,
    compare_report_id integer NOT NULL REFERENCES compare_report (id) ON DELETE CASCADE,
    PRIMARY KEY (opportunity_id, compare_report_id)
);

CREATE TABLE proposal_amendment (
    proposal_id       integer NOT NULL REFERENCES proposal (id) ON DELETE CASCADE,
    compare_report_id integer NOT NULL REFERENCES compare_report (id) ON DELETE CASCADE,
    PRIMARY KEY (proposal_id, compare_report_id)
);

CREATE TABLE misc_analysis_amendment (
    misc_analysis_id  integer NOT NULL REFERENCES misc_analysis (id) ON DELETE CASCADE,
    compare_report_id integer NOT NULL REFERENCES compare_report (id) ON DELETE CASCADE,
    PRIMARY KEY (misc_analysis_id, compare_report_id)
);
