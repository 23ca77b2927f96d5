/*
 * Flattens a Dictionary into display-ready fields for JSON output and formats its dates with the
 * pattern "dd MMM, yyyy". NON_EMPTY inclusion drops null or empty fields from the JSON, such as
 * lastUsed for a dictionary never used. The two constructors differ only in how inUse is set: one
 * takes it as given, the other derives it from a UsedBy.
 */
package com.calvitra.service.dictionary.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.dictionary.dto.DictionaryType;

import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Used as a Wrapper for Dictionary Info, serialized as JSON
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DictionaryInfo {

  private int id;

  private String name;

  private String description;

  private boolean locked;

  private String createdBy;

  private String createdOn;

  private String lastUpdated;

  /**
   * Left null when the dictionary has no last-used date, so the JSON omits it.
   */
  private String lastUsed;

  private boolean inUse;

  private UsedBy usedBy;

  private boolean defaultDictionary;

  /**
   * Neither constructor sets this or categories; they are filled through the generated setters.
   */
  private List<DictionaryType> dictionaryTypes;

  private List<DictionaryGroup> categories;

  /**
   * inUse is taken as given, and usedBy stays null, so the JSON omits it.
   */
  public DictionaryInfo(Dictionary dictionary, boolean inUse, boolean defaultDictionary) {
    // ofPattern with no locale uses the default locale, so the month abbreviation follows the
    // server's locale.
    DateTimeFormatter customFormat = DateTimeFormatter.ofPattern("dd MMM, yyyy");
    this.id = dictionary.getId();
    this.name = dictionary.getName();
    this.description = dictionary.getDescription();
    this.locked = dictionary.getLocked();
    this.createdBy = dictionary.getCreatedBy();
    this.createdOn = dictionary.getCreatedDate().format(customFormat);
    this.lastUpdated = dictionary.getUpdatedDate().format(customFormat);
    if (dictionary.getLastUsedDate() != null) {
      this.lastUsed = dictionary.getLastUsedDate().format(customFormat);
    }
    this.defaultDictionary = defaultDictionary;
    this.inUse = inUse;
  }

  public DictionaryInfo(Dictionary dictionary, UsedBy usedBy, boolean defaultDictionary) {
    DateTimeFormatter customFormat = DateTimeFormatter.ofPattern("dd MMM, yyyy");
    this.id = dictionary.getId();
    this.name = dictionary.getName();
    this.description = dictionary.getDescription();
    this.locked = dictionary.getLocked();
    this.createdBy = dictionary.getCreatedBy();
    this.createdOn = dictionary.getCreatedDate().format(customFormat);
    this.lastUpdated = dictionary.getUpdatedDate().format(customFormat);
    if (dictionary.getLastUsedDate() != null) {
      this.lastUsed = dictionary.getLastUsedDate().format(customFormat);
    }
    this.usedBy = usedBy;
    this.defaultDictionary = defaultDictionary;
    // usedBy must be non-null. inUse becomes true when at least one document or folder uses the
    // dictionary, and otherwise keeps the default false.
    if (!usedBy.getDocuments().isEmpty() || !usedBy.getFolders().isEmpty()) {
      this.inUse = true;
    }
  }
}
