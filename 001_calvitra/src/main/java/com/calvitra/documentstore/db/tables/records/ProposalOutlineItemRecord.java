/*
 * Holds one row of the proposal-outline-item table as a jOOQ UpdatableRecordImpl, storing twelve
 * values in fixed slots 0 to 11 in column order. A row can be built empty, from all twelve values,
 * or from the POJO of the same simple name. The filling constructors reset changed flags once the
 * values are in place. The single-column primary key returned by key() lets jOOQ store, refresh or
 * delete the row by its id.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ProposalOutlineItem;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ProposalOutlineItemRecord extends UpdatableRecordImpl<ProposalOutlineItemRecord>{
	private static final long serialVersionUID = 1L;
	
	public void setId(Integer value) {
        set(0, value);
    }
	 
	public Integer getId() {
		return (Integer) get(0);
	}
	public void setProposalOutlineId(Integer value) {
        set(1, value);
    }
	 
	public Integer getProposalOutlineId() {
		return (Integer) get(1);
	}
	/**
	 * The parent id, level and order index are set independently as nullable Integers; any
	 * consistency among them is left to the code that fills the record.
	 */
	public void setParentId(Integer value) {
        set(2, value);
    }
	 
	public Integer getParentId() {
		return (Integer) get(2);
	}
	public void setTitle(String value) {
        set(3, value);
    }
	 
	public String getTitle() {
		return (String) get(3);
	}
	public void setLevel(Integer value) {
        set(4, value);
    }
	 
	public Integer getLevel() {
		return (Integer) get(4);
	}
	public void setOrderIndex(Integer value) {
        set(5, value);
    }
	 
	public Integer getOrderIndex() {
		return (Integer) get(5);
	}
	/**
	 * Notes are held as a JSONB value, which the setter stores as given without parsing it.
	 */
	public void setNotes(JSONB value) {
        set(6, value);
    }
	 
	public JSONB getNotes() {
		return (JSONB) get(6);
	}
	/**
	 * The page limit is a String, so this class does not check it as a number.
	 */
	public void setPageLimit(String value) {
        set(7, value);
    }
	 
	public String getPageLimit() {
		return (String) get(7);
	}
	public void setNextgenDocumentId(Integer value) {
        set(8, value);
    }
	 
	public Integer getNextgenDocumentId() {
		return (Integer) get(8);
	}
	public void setCreatedBy(String value) {
        set(9, value);
    }
	 
	public String getCreatedBy() {
		return (String) get(9);
	}
	public void setCreatedDate(OffsetDateTime value) {
        set(10, value);
    }
	 
	public OffsetDateTime getCreatedDate() {
		return (OffsetDateTime) get(10);
	}
	public void setModifiedDate(OffsetDateTime value) {
        set(11, value);
    }
	 
	public OffsetDateTime getModifiedDate() {
		return (OffsetDateTime) get(11);
	}
	
	/**
	 * Narrows the key to Record1<Integer> because the primary key is the id column alone; the raw
	 * cast depends on that single-column key.
	 */
	@Override
    public Record1<Integer> key() {
        return (Record1) super.key();
    }
	 
	public ProposalOutlineItemRecord() {
		super(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM);
	}
	
	public ProposalOutlineItemRecord(Integer id, Integer proposalOutlineId, Integer parentId, String title, Integer level, Integer orderIndex, JSONB notes, String pageLimit, Integer nextgenDocumentId, String createdBy, OffsetDateTime createdDate, OffsetDateTime modifiedDate) {
		super(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM);
		setId(id);
		setProposalOutlineId(proposalOutlineId);
		setParentId(parentId);
		setTitle(title);
		setLevel(level);
		setOrderIndex(orderIndex);
		setNotes(notes);
		setPageLimit(pageLimit);
		setNextgenDocumentId(nextgenDocumentId);
		setCreatedBy(createdBy);
		setCreatedDate(createdDate);
		setModifiedDate(modifiedDate);
		// The setters flagged every field as changed; this call adjusts those flags according to
		// which values are null before any insert or store.
		resetChangedOnNotNull();
	}
	public ProposalOutlineItemRecord(com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem value) {
		super(ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM);
		// A null POJO gives an empty record and skips the flag reset.
		if (value != null) {
			setId(value.getId());
			setProposalOutlineId(value.getProposalOutlineId());
			setParentId(value.getParentId());
			setTitle(value.getTitle());
			setLevel(value.getLevel());
			setOrderIndex(value.getOrderIndex());
			setNotes(value.getNotes());
			setPageLimit(value.getPageLimit());
			setNextgenDocumentId(value.getNextgenDocumentId());
			setCreatedBy(value.getCreatedBy());
			setCreatedDate(value.getCreatedDate());
			setModifiedDate(value.getModifiedDate());
			resetChangedOnNotNull();
		}
	}

}
