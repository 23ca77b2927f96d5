/*
 * Holds one row of the proposal-details table as a jOOQ TableRecordImpl. Each typed setter and
 * getter reads or writes a fixed slot index from 0 to 45, in the table's column order. Values
 * enter through the setters, through a 46-argument constructor, or by copying from the POJO of the
 * same simple name. Both filling constructors finish by resetting changed flags, so a freshly
 * built record does not report every column as edited. Because the base class is TableRecordImpl
 * rather than UpdatableRecordImpl, this record has no key() accessor and cannot be updated,
 * refreshed or deleted by primary key the way the other records here can.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ProposalDetailsSamGov;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.jooq.impl.TableRecordImpl;

/**
 * Without a primary key, jOOQ can insert this record, but it cannot locate an existing row through
 * it for update or delete.
 */
public class ProposalDetailsSamGovRecord extends TableRecordImpl<ProposalDetailsSamGovRecord>{

	/**
	 * Fixed serialization version, since jOOQ records are Serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Index 0 must match the external-id column's position in the table definition; if indexes
	 * drift from that order, the getters cast whatever sits in the shifted slot.
	 */
	public void setExternalId(String value) {
        set(0, value);
    }
	 
	public String getExternalId() {
		// The cast is unchecked at compile time, so a value of another type in slot 0 fails here
		// at runtime with ClassCastException.
		return (String) get(0);
	}
	public void setDepartmentAgency(String value) {
        set(1, value);
    }
	 
	public String getDepartmentAgency() {
		return (String) get(1);
	}
	public void setCgac(String value) {
        set(2, value);
    }
	 
	public String getCgac() {
		return (String) get(2);
	}
	public void setSubTier(String value) {
        set(3, value);
    }
	 
	public String getSubTier() {
		return (String) get(3);
	}
	public void setFpdsCode(String value) {
        set(4, value);
    }
	 
	public String getFpdsCode() {
		return (String) get(4);
	}
	public void setOffice(String value) {
        set(5, value);
    }
	 
	public String getOffice() {
		return (String) get(5);
	}
	public void setAacCode(String value) {
        set(6, value);
    }
	 
	public String getAacCode() {
		return (String) get(6);
	}
	/**
	 * The posted date keeps its offset as an OffsetDateTime, while the archive and award dates in
	 * slots 11 and 24 are plain LocalDate values with no time part.
	 */
	public void setPostedDate(OffsetDateTime value) {
        set(7, value);
    }
	 
	public OffsetDateTime getPostedDate() {
		return (OffsetDateTime) get(7);
	}
	public void setType(String value) {
        set(8, value);
    }
	 
	public String getType() {
		return (String) get(8);
	}
	public void setBaseType(String value) {
        set(9, value);
    }
	 
	public String getBaseType() {
		return (String) get(9);
	}
	public void setArchiveType(String value) {
        set(10, value);
    }
	 
	public String getArchiveType() {
		return (String) get(10);
	}
	public void setArchiveDate(LocalDate value) {
        set(11, value);
    }
	 
	public LocalDate getArchiveDate() {
		return (LocalDate) get(11);
	}
	public void setSetAsideCode(String value) {
        set(12, value);
    }
	 
	public String getSetAsideCode() {
		return (String) get(12);
	}
	public void setSetAside(String value) {
        set(13, value);
    }
	 
	public String getSetAside() {
		return (String) get(13);
	}
	/**
	 * The response deadline is an OffsetDateTime like the posted date, so both carry their offset
	 * and compare as instants.
	 */
	public void setResponseDeadline(OffsetDateTime value) {
        set(14, value);
    }
	 
	public OffsetDateTime getResponseDeadline() {
		return (OffsetDateTime) get(14);
	}
	public void setNaicsCode(String value) {
        set(15, value);
    }
	 
	public String getNaicsCode() {
		return (String) get(15);
	}
	public void setClassificationCode(String value) {
        set(16, value);
    }
	 
	public String getClassificationCode() {
		return (String) get(16);
	}
	public void setPopStreetAddress(String value) {
        set(17, value);
    }
	 
	public String getPopStreetAddress() {
		return (String) get(17);
	}
	public void setPopCity(String value) {
        set(18, value);
    }
	 
	public String getPopCity() {
		return (String) get(18);
	}
	public void setPopState(String value) {
        set(19, value);
    }
	 
	public String getPopState() {
		return (String) get(19);
	}
	public void setPopZip(String value) {
        set(20, value);
    }
	 
	public String getPopZip() {
		return (String) get(20);
	}
	public void setPopCountry(String value) {
        set(21, value);
    }
	 
	public String getPopCountry() {
		return (String) get(21);
	}
	/**
	 * This is a Boolean wrapper, so get returns null rather than false when no value is set;
	 * unboxing that into a boolean throws NullPointerException.
	 */
	public void setActive(Boolean value) {
        set(22, value);
    }
	 
	public Boolean getActive() {
		return (Boolean) get(22);
	}
	public void setAwardNumber(String value) {
        set(23, value);
    }
	 
	public String getAwardNumber() {
		return (String) get(23);
	}
	/**
	 * The award date in slot 24 is a LocalDate like the archive date; the award number and awardee
	 * next to it are plain strings with no format check in this class.
	 */
	public void setAwardDate(LocalDate value) {
        set(24, value);
    }
	 
	public LocalDate getAwardDate() {
		return (LocalDate) get(24);
	}
	/**
	 * The award amount uses BigDecimal so the stored scale survives; note that equals compares
	 * scale too, so 10.0 and 10.00 are not equal.
	 */
	public void setAwardAmount(BigDecimal value) {
        set(25, value);
    }
	 
	public BigDecimal getAwardAmount() {
		return (BigDecimal) get(25);
	}
	public void setAwardee(String value) {
        set(26, value);
    }
	 
	public String getAwardee() {
		return (String) get(26);
	}
	public void setPrimaryContactTitle(String value) {
        set(27, value);
    }
	 
	public String getPrimaryContactTitle() {
		return (String) get(27);
	}
	public void setPrimaryContactFullname(String value) {
        set(28, value);
    }
	 
	public String getPrimaryContactFullname() {
		return (String) get(28);
	}
	public void setPrimaryContactEmail(String value) {
        set(29, value);
    }
	 
	public String getPrimaryContactEmail() {
		return (String) get(29);
	}
	public void setPrimaryContactPhone(String value) {
        set(30, value);
    }
	 
	public String getPrimaryContactPhone() {
		return (String) get(30);
	}
	public void setPrimaryContactFax(String value) {
        set(31, value);
    }
	 
	public String getPrimaryContactFax() {
		return (String) get(31);
	}
	public void setSecondaryContactTitle(String value) {
        set(32, value);
    }
	 
	public String getSecondaryContactTitle() {
		return (String) get(32);
	}
	public void setSecondaryContactFullname(String value) {
        set(33, value);
    }
	 
	public String getSecondaryContactFullname() {
		return (String) get(33);
	}
	public void setSecondaryContactEmail(String value) {
        set(34, value);
    }
	 
	public String getSecondaryContactEmail() {
		return (String) get(34);
	}
	public void setSecondaryContactPhone(String value) {
        set(35, value);
    }
	 
	public String getSecondaryContactPhone() {
		return (String) get(35);
	}
	public void setSecondaryContactFax(String value) {
        set(36, value);
    }
	 
	public String getSecondaryContactFax() {
		return (String) get(36);
	}
	public void setOrganizationType(String value) {
        set(37, value);
    }
	 
	public String getOrganizationType() {
		return (String) get(37);
	}
	/**
	 * State, city, zip and country in slots 38 to 41 are separate from the pop fields in slots 17
	 * to 21; each setter writes only its own slot, so filling one group leaves the other null.
	 */
	public void setState(String value) {
        set(38, value);
    }
	 
	public String getState() {
		return (String) get(38);
	}
	public void setCity(String value) {
        set(39, value);
    }
	 
	public String getCity() {
		return (String) get(39);
	}
	public void setZipCode(String value) {
        set(40, value);
    }
	 
	public String getZipCode() {
		return (String) get(40);
	}
	public void setCountryCode(String value) {
        set(41, value);
    }
	 
	public String getCountryCode() {
		return (String) get(41);
	}
	/**
	 * Both link fields are stored as plain strings, and this record does no URL parsing on them.
	 */
	public void setAdditionalInfoLink(String value) {
        set(42, value);
    }
	 
	public String getAdditionalInfoLink() {
		return (String) get(42);
	}
	public void setLink(String value) {
        set(43, value);
    }
	 
	public String getLink() {
		return (String) get(43);
	}
	/**
	 * Slot 44 holds the proposal id as a nullable Integer; nothing in this record checks it
	 * against another table.
	 */
	public void setProposalId(Integer value) {
        set(44, value);
    }
	 
	public Integer getProposalId() {
		return (Integer) get(44);
	}
	/**
	 * The id sits last, at slot 45, not first as in the outline records; under TableRecordImpl it
	 * is an ordinary column, not a key used for updates.
	 */
	public void setId(Integer value) {
        set(45, value);
    }
	 
	public Integer getId() {
		return (Integer) get(45);
	}
	/**
	 * Creates an empty record bound to the table constant; all 46 slots start null and unchanged
	 * until a setter runs.
	 */
	public ProposalDetailsSamGovRecord() {
		super(ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV);
	}
	
	/**
	 * The argument order mirrors slot order 0 to 45, so swapping two adjacent String arguments
	 * such as city and zipCode still compiles but puts the values in the wrong columns.
	 */
	public ProposalDetailsSamGovRecord(String externalId, String departmentAgency, String cgac, String subTier, String fpdsCode, String office, String aacCode, OffsetDateTime postedDate, String type, String baseType, String archiveType, LocalDate archiveDate, String setAsideCode, String setAside, OffsetDateTime responseDeadline, String naicsCode, String classificationCode, String popStreetAddress, String popCity, String popState, String popZip, String popCountry, Boolean active, String awardNumber, LocalDate awardDate, BigDecimal awardAmount, String awardee, String primaryContactTitle, String primaryContactFullname, String primaryContactEmail, String primaryContactPhone, String primaryContactFax, String secondaryContactTitle, String secondaryContactFullname, String secondaryContactEmail, String secondaryContactPhone, String secondaryContactFax, String organizationType, String state, String city, String zipCode, String countryCode, String additionalInfoLink, String link, Integer proposalId, Integer id) {
		super(ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV);
		setExternalId(externalId);
		setDepartmentAgency(departmentAgency);
		setCgac(cgac);
		setSubTier(subTier);
		setFpdsCode(fpdsCode);
		setOffice(office);
		setAacCode(aacCode);
		setPostedDate(postedDate);
		setType(type);
		setBaseType(baseType);
		setArchiveType(archiveType);
		setArchiveDate(archiveDate);
		setSetAsideCode(setAsideCode);
		setSetAside(setAside);
		setResponseDeadline(responseDeadline);
		setNaicsCode(naicsCode);
		setClassificationCode(classificationCode);
		setPopStreetAddress(popStreetAddress);
		setPopCity(popCity);
		setPopState(popState);
		setPopZip(popZip);
		setPopCountry(popCountry);
		setActive(active);
		setAwardNumber(awardNumber);
		setAwardDate(awardDate);
		setAwardAmount(awardAmount);
		setAwardee(awardee);
		setPrimaryContactTitle(primaryContactTitle);
		setPrimaryContactFullname(primaryContactFullname);
		setPrimaryContactEmail(primaryContactEmail);
		setPrimaryContactPhone(primaryContactPhone);
		setPrimaryContactFax(primaryContactFax);
		setSecondaryContactTitle(secondaryContactTitle);
		setSecondaryContactFullname(secondaryContactFullname);
		setSecondaryContactEmail(secondaryContactEmail);
		setSecondaryContactPhone(secondaryContactPhone);
		setSecondaryContactFax(secondaryContactFax);
		setOrganizationType(organizationType);
		setState(state);
		setCity(city);
		setZipCode(zipCode);
		setCountryCode(countryCode);
		setAdditionalInfoLink(additionalInfoLink);
		setLink(link);
		setProposalId(proposalId);
		setId(id);
		// Every setter above marked its field as changed; this call revisits those flags according
		// to which values are null, which decides the columns a later insert writes.
		resetChangedOnNotNull();
	}
	/**
	 * Copies each field from the POJO; its class is fully qualified because the table class
	 * ProposalDetailsSamGov is already imported under the same simple name.
	 */
	public ProposalDetailsSamGovRecord(com.calvitra.documentstore.db.tables.pojos.ProposalDetailsSamGov value) {
		super(ProposalDetailsSamGov.PROPOSAL_DETAILS_SAM_GOV);
		// A null POJO leaves an empty record, and the flag reset below is skipped because nothing
		// was set.
		if (value != null) {
			setExternalId(value.getExternalId());
			setDepartmentAgency(value.getDepartmentAgency());
			setCgac(value.getCgac());
			setSubTier(value.getSubTier());
			setFpdsCode(value.getFpdsCode());
			setOffice(value.getOffice());
			setAacCode(value.getAacCode());
			setPostedDate(value.getPostedDate());
			setType(value.getType());
			setBaseType(value.getBaseType());
			setArchiveType(value.getArchiveType());
			setArchiveDate(value.getArchiveDate());
			setSetAsideCode(value.getSetAsideCode());
			setSetAside(value.getSetAside());
			setResponseDeadline(value.getResponseDeadline());
			setNaicsCode(value.getNaicsCode());
			setClassificationCode(value.getClassificationCode());
			setPopStreetAddress(value.getPopStreetAddress());
			setPopCity(value.getPopCity());
			setPopState(value.getPopState());
			setPopZip(value.getPopZip());
			setPopCountry(value.getPopCountry());
			setActive(value.getActive());
			setAwardNumber(value.getAwardNumber());
			setAwardDate(value.getAwardDate());
			setAwardAmount(value.getAwardAmount());
			setAwardee(value.getAwardee());
			setPrimaryContactTitle(value.getPrimaryContactTitle());
			setPrimaryContactFullname(value.getPrimaryContactFullname());
			setPrimaryContactEmail(value.getPrimaryContactEmail());
			setPrimaryContactPhone(value.getPrimaryContactPhone());
			setPrimaryContactFax(value.getPrimaryContactFax());
			setSecondaryContactTitle(value.getSecondaryContactTitle());
			setSecondaryContactFullname(value.getSecondaryContactFullname());
			setSecondaryContactEmail(value.getSecondaryContactEmail());
			setSecondaryContactPhone(value.getSecondaryContactPhone());
			setSecondaryContactFax(value.getSecondaryContactFax());
			setOrganizationType(value.getOrganizationType());
			setState(value.getState());
			setCity(value.getCity());
			setZipCode(value.getZipCode());
			setCountryCode(value.getCountryCode());
			setAdditionalInfoLink(value.getAdditionalInfoLink());
			setLink(value.getLink());
			setProposalId(value.getProposalId());
			setId(value.getId());
			// This is the same flag reset as in the all-arguments constructor, so both
			// constructors leave the changed flags in the same state for equal input.
			resetChangedOnNotNull();
		}
	}

}
