package com.calvitra.report.excel.impl.dictionary;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A document of the report's folder with the terms the report is about for it. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentWithTerms {
    private int documentId;
    private String documentName;
    private List<String> terms;
}
