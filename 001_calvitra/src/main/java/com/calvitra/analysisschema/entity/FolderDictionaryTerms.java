/*
 * Wraps the found terms as one list under the JSON property folderDictionaryTerm, one entry per
 * term id with its count; unknown properties are skipped.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Dictionary terms of the folder's dictionary found in the document. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderDictionaryTerms {
    private List<FolderDictionaryTermIdAsAttribute> folderDictionaryTerm;
}
