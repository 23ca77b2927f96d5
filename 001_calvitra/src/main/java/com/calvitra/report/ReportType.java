/*
 * Lists the report types, each carrying the string name used to request it, and offers a reverse
 * lookup from that name to the constant.
 */
package com.calvitra.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public enum ReportType {
	PLAIN_LANGUAGE_EXCEL("plainlanguageExcel"),
	EXCEL_SIMPLE_SHRED("excelSimpleShred") ,
	EXCEL_CONTENT("excelContent"),
	EXCEL_CATEGORY_SHRED("excelCategoryShred"),
	EXCEL_DISCOVERY("excelDiscovery"),
	EXCEL_COMPARE_DOC("excelCompareDocs"),
	CSV_DISCOVERY_TERMS("csvDiscoveryTerms"),
	CSV_DISCOVERY_THEMES("csvDiscoveryThemes"),
	EXCEL_ACRONYMS("excelAcronyms"),
	DETAILED_DOCS_ACRONYMS("detailedDocsAcronyms"),
	ANNOTATED_ACRONYM_DOC("annotatedAcronymDoc"),	
	EXCEL_COMPARE_EXCEL("excelCompareExcel"),
	ANNOTATED_DOCX_CLEAR_LANGUAGE("annotatedDocxClearLanguage"),
	PDF("pdf"),
	PLAIN_LANGUAGE_PDF("plainlanguagePdf");
	
	
	/**
	 * Built once when the enum is initialised; toMap throws IllegalStateException on a duplicate
	 * name, so each name must stay unique.
	 */
	private static final Map<String, ReportType> StringToEnum =
		    Collections.unmodifiableMap(Arrays.stream(ReportType.values())
		      .collect(Collectors.toMap(e -> e.reportTypeName, e -> e)));
	
	private final String reportTypeName;

	ReportType(String name) {
	        reportTypeName = name;
	    }
	 
	/**
	 * Case-sensitive exact match on the name, so "PDF" finds nothing while "pdf" returns PDF; an
	 * unknown or null name returns null.
	 */
	public static ReportType of(String reportType) {
	    return StringToEnum.get(reportType);
	}

	public String getReportType() {
		return reportTypeName;
	}

}
