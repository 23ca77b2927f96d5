/*
 * Holds one row of the proposal-outline table as a jOOQ UpdatableRecordImpl, with twelve typed
 * values in slots 0 to 11 in column order. Three of the slots hold JSONB documents, and the rest
 * are ids, status text and audit fields. The record is built empty, from all twelve values, or
 * from the POJO of the same simple name, and the filling constructors reset changed flags
 * afterwards. Its key() exposes the single id column so jOOQ can store, refresh or delete the row
 * by primary key.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ProposalOutline;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ProposalOutlineRecord extends UpdatableRecordImpl<ProposalOutlineRecord>{
	private static final long serialVersionUID = 1L;
	
	public void setId(Integer value) {
        set(0, value);
    }
	 
	public Integer getId() {
		return (Integer) get(0);
	}
	public void setOwnerId(Integer value) {
        set(1, value);
    }
	 
	public Integer getOwnerId() {
		return (Integer) get(1);
	}
	/**
	 * The outline data, section mapping and risks are three separate JSONB slots (2 to 4); JSONB
	 * is immutable, so changing part of one means setting a whole new value.
	 */
	public void setOutlineData(JSONB value) {
        set(2, value);
    }
	 
	public JSONB getOutlineData() {
		return (JSONB) get(2);
	}
	public void setSectionMapping(JSONB value) {
        set(3, value);
    }
	 
	public JSONB getSectionMapping() {
		return (JSONB) get(3);
	}
	public void setRisksAndAmbiguities(JSONB value) {
        set(4, value);
    }
	 
	public JSONB getRisksAndAmbiguities() {
		return (JSONB) get(4);
	}
	/**
	 * The processing status and the error message in slot 9 are plain strings; this class does not
	 * tie a status value to whether an error message is present.
	 */
	public void setProcessingStatus(String value) {
        set(5, value);
    }
	 
	public String getProcessingStatus() {
		return (String) get(5);
	}
	public void setCreatedBy(String value) {
        set(6, value);
    }
	 
	public String getCreatedBy() {
		return (String) get(6);
	}
	public void setCreatedDate(OffsetDateTime value) {
        set(7, value);
    }
	 
	public OffsetDateTime getCreatedDate() {
		return (OffsetDateTime) get(7);
	}
	public void setModifiedDate(OffsetDateTime value) {
        set(8, value);
    }
	 
	public OffsetDateTime getModifiedDate() {
		return (OffsetDateTime) get(8);
	}
	public void setErrorMessage(String value) {
        set(9, value);
    }
	 
	public String getErrorMessage() {
		return (String) get(9);
	}
	/**
	 * The workspace id sits at slot 10, after the audit columns, so the all-arguments constructor
	 * takes it near the end rather than next to ownerId.
	 */
	public void setWorkspaceId(Integer value) {
        set(10, value);
    }
	 
	public Integer getWorkspaceId() {
		return (Integer) get(10);
	}
	/**
	 * The owner type in slot 11 and ownerId in slot 1 are stored as two independent values.
	 */
	public void setOwnerType(String value) {
        set(11, value);
    }
	 
	public String getOwnerType() {
		return (String) get(11);
	}
	
	/**
	 * Narrows the key to Record1<Integer> because the primary key is the id column alone.
	 */
	@Override
    public Record1<Integer> key() {
        return (Record1) super.key();
    }
	 
	public ProposalOutlineRecord() {
		super(ProposalOutline.PROPOSAL_OUTLINE);
	}
	
	public ProposalOutlineRecord(Integer id, Integer ownerId, JSONB outlineData, JSONB sectionMapping, JSONB risksAndAmbiguities, String processingStatus, String createdBy, OffsetDateTime createdDate, OffsetDateTime modifiedDate, String errorMessage, Integer workspaceId, String ownerType) {
		super(ProposalOutline.PROPOSAL_OUTLINE);
		setId(id);
		setOwnerId(ownerId);
		setOutlineData(outlineData);
		setSectionMapping(sectionMapping);
		setRisksAndAmbiguities(risksAndAmbiguities);
		setProcessingStatus(processingStatus);
		setCreatedBy(createdBy);
		setCreatedDate(createdDate);
		setModifiedDate(modifiedDate);
		setErrorMessage(errorMessage);
		setWorkspaceId(workspaceId);
		setOwnerType(ownerType);
		// Adjusts the changed flags that the setters raised, according to which values are null,
		// so a later insert writes the intended columns.
		resetChangedOnNotNull();
	}
	public ProposalOutlineRecord(com.calvitra.documentstore.db.tables.pojos.ProposalOutline value) {
		super(ProposalOutline.PROPOSAL_OUTLINE);
		// A null POJO yields an empty record with no flag reset.
		if (value != null) {
			setId(value.getId());
			setOwnerId(value.getOwnerId());
			setOutlineData(value.getOutlineData());
			setSectionMapping(value.getSectionMapping());
			setRisksAndAmbiguities(value.getRisksAndAmbiguities());
			setProcessingStatus(value.getProcessingStatus());
			setCreatedBy(value.getCreatedBy());
			setCreatedDate(value.getCreatedDate());
			setModifiedDate(value.getModifiedDate());
			setErrorMessage(value.getErrorMessage());
			setWorkspaceId(value.getWorkspaceId());
			setOwnerType(value.getOwnerType());
			resetChangedOnNotNull();
		}
	}

}
