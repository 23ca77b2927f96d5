/*
 * Holds one row of the ingest-state table as a jOOQ UpdatableRecordImpl keyed by a Short id, with
 * slots for a dataset date and for who updated the row and when. Values come through the setters,
 * through the four-argument constructor, or from the POJO of the same simple name. The filling
 * constructors reset changed flags after they set the values.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SamGovIngestState;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SamGovIngestStateRecord extends UpdatableRecordImpl<SamGovIngestStateRecord> {

    private static final long serialVersionUID = 1L;

    // The id is a Short, so it cannot hold values above 32767.
    public void setId(Short value) {
        set(0, value);
    }

    public Short getId() {
        return (Short) get(0);
    }

    public void setLastIngestedSamDatasetDate(LocalDate value) {
        set(1, value);
    }

    public LocalDate getLastIngestedSamDatasetDate() {
        return (LocalDate) get(1);
    }

    // The updatedAt value is a LocalDateTime with no offset, unlike the OffsetDateTime audit
    // columns in the outline records, so it carries no time zone.
    public void setUpdatedAt(LocalDateTime value) {
        set(2, value);
    }

    public LocalDateTime getUpdatedAt() {
        return (LocalDateTime) get(2);
    }

    public void setUpdatedBy(String value) {
        set(3, value);
    }

    public String getUpdatedBy() {
        return (String) get(3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Short> key() {
        // The cast narrows the key to Record1<Short> because the key is the id column alone.
        return (Record1) super.key();
    }

    /**
     * Create a detached SamGovIngestStateRecord
     */
    public SamGovIngestStateRecord() {
        super(SamGovIngestState.SAM_GOV_INGEST_STATE);
    }

    /**
     * Create a detached, initialised SamGovIngestStateRecord
     */
    public SamGovIngestStateRecord(Short id, LocalDate lastIngestedSamDatasetDate, LocalDateTime updatedAt, String updatedBy) {
        super(SamGovIngestState.SAM_GOV_INGEST_STATE);

        setId(id);
        setLastIngestedSamDatasetDate(lastIngestedSamDatasetDate);
        setUpdatedAt(updatedAt);
        setUpdatedBy(updatedBy);
        // Adjusts the changed flags that the four setters raised, according to which values are
        // null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SamGovIngestStateRecord
     */
    public SamGovIngestStateRecord(com.calvitra.documentstore.db.tables.pojos.SamGovIngestState value) {
        super(SamGovIngestState.SAM_GOV_INGEST_STATE);

        // A null POJO leaves every slot null and skips the flag reset.
        if (value != null) {
            setId(value.getId());
            setLastIngestedSamDatasetDate(value.getLastIngestedSamDatasetDate());
            setUpdatedAt(value.getUpdatedAt());
            setUpdatedBy(value.getUpdatedBy());
            resetChangedOnNotNull();
        }
    }
}
