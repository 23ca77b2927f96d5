-- Opportunities (issue 7): SAM.gov posted date, OCDS proposal details, the stored SAM.gov search
-- copy, one business-alignment profile per workspace and source, and the per-opportunity
-- alignment scores of the UK-tender and eBuy profiles.

-- OpportunityDetailsSamGovDTO.postedDate (OpportunitySortUtils "postedDate").
ALTER TABLE opportunity_details_sam_gov ADD COLUMN posted_date timestamp;

-- ProposalDetailsOcdsRepository: the OCDS details of the opportunity, copied per proposal.
CREATE TABLE proposal_details_ocds (LIKE opportunity_details_ocds);
ALTER TABLE proposal_details_ocds RENAME COLUMN opportunity_id TO proposal_id;
ALTER TABLE proposal_details_ocds
    ADD CONSTRAINT proposal_details_ocds_pkey PRIMARY KEY (proposal_id),
    ADD CONSTRAINT proposal_details_ocds_proposal_fkey FOREIGN KEY (proposal_id) REFERENCES proposal (id) ON DELETE CASCADE;

-- Stored SAM.gov notices searched by OpportunitySearchSamGovController; one row per notice.
CREATE TABLE opportunity_search_sam_gov (
    notice_id                text NOT NULL,
    solicitation_number      text,
    title                    text,
    description              text,
    department_agency        text,
    sub_tier                 text,
    office                   text,
    type                     text,
    set_aside                text,
    naics_code               text,
    classification_code      text,
    posted_date              timestamp,
    response_deadline        timestamp,
    pop_street_address       text,
    pop_city                 text,
    pop_state                text,
    pop_zip                  text,
    pop_country              text,
    city                     text,
    state                    text,
    zip_code                 text,
    country_code             text,
    active                   boolean,
    link                     text,
    primary_contact_fullname text,
    primary_contact_email    text,
    primary_contact_phone    text,
    CONSTRAINT opportunity_search_sam_gov_pkey PRIMARY KEY (notice_id)
);
CREATE INDEX opportunity_search_sam_gov_solicitation_number_idx ON opportunity_search_sam_gov (solicitation_number);
CREATE INDEX opportunity_search_sam_gov_department_agency_idx ON opportunity_search_sam_gov (department_agency);

-- Business-alignment profiles (SamGov/UkTender/EbuyOrganisationRepository.findByWorkspace).
CREATE TABLE sam_gov_organisation (
    workspace_id         integer NOT NULL,
    department_agencies  text[],
    naics_codes          text[],
    classification_codes text[],
    contract_types       text[],
    set_asides           text[],
    sub_tiers            text[],
    offices              text[],
    place_of_performance text,
    office_location      text,
    enabled_fields       text[],
    last_updated         timestamp,
    updated_by           text,
    CONSTRAINT sam_gov_organisation_pkey PRIMARY KEY (workspace_id)
);

CREATE TABLE uk_tender_organisation (
    workspace_id            integer NOT NULL,
    contracting_authorities text[],
    cpv_codes               text[],
    notice_types            text[],
    suitabilities           text[],
    delivery_regions        text[],
    localities              text[],
    countries               text[],
    buyer_types             text[],
    procedure_types         text[],
    estimated_value_min     numeric,
    estimated_value_max     numeric,
    enabled_fields          text[],
    last_updated            timestamp,
    updated_by              text,
    CONSTRAINT uk_tender_organisation_pkey PRIMARY KEY (workspace_id)
);

CREATE TABLE ebuy_organisation (
    workspace_id      integer NOT NULL,
    agencies          text[],
    contract_vehicles text[],
    contract_types    text[],
    naics_codes       text[],
    categories        text[],
    sub_agencies      text[],
    deliveries        text[],
    enabled_fields    text[],
    last_updated      timestamp,
    updated_by        text,
    CONSTRAINT ebuy_organisation_pkey PRIMARY KEY (workspace_id)
);

-- Scores written by UkTender/EbuyOpportunityBusinessAlignmentService (SAM.gov ones go to
-- opportunity_business_alignment_sam_gov).
CREATE TABLE opportunity_business_alignment_uk_tender (
    opportunity_id integer NOT NULL,
    score          integer,
    CONSTRAINT opportunity_business_alignment_uk_tender_pkey PRIMARY KEY (opportunity_id),
    CONSTRAINT opportunity_business_alignment_uk_tender_opportunity_fkey FOREIGN KEY (opportunity_id) REFERENCES opportunity (id) ON DELETE CASCADE
);

CREATE TABLE opportunity_business_alignment_ebuy (
    opportunity_id integer NOT NULL,
    score          integer,
    CONSTRAINT opportunity_business_alignment_ebuy_pkey PRIMARY KEY (opportunity_id),
    CONSTRAINT opportunity_business_alignment_ebuy_opportunity_fkey FOREIGN KEY (opportunity_id) REFERENCES opportunity (id) ON DELETE CASCADE
);

-- CustomerService.getOrCreateCustomer(name, workspaceId): customers are kept per workspace.
ALTER TABLE customer ADD COLUMN workspace_id integer;
CREATE UNIQUE INDEX customer_workspace_name_idx ON customer (workspace_id, name);
