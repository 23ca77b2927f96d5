/*
 * Holds the analysed document's details with Lombok accessors; when written as JSON, null fields
 * such as an unset pageCount are left out, and unknown properties are skipped when read.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What was analysed: document name, type, pages and the kind of analysis run. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentInfo {
    private String name;
    private String docType;
    private Integer pageCount;
    private String analysisType;
}
