/*
 * Holds one document's analysis results as a single object that maps to JSON through Jackson and
 * to XML through JAXB. Each section, such as paragraphs, headings, statistics and dictionary
 * terms, is its own nested type. A static factory builds an instance from JSON text by passing it
 * to the event parser. Equality and hashing use the same eight fields, so instances can serve as
 * keys and be compared after a round trip.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Null fields are left out of JSON output, and unknown JSON properties are skipped on read, so
 * extra keys in stored analyses do not cause failures.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("documentAnalysis")
@JsonPropertyOrder({"documentinfo", "numSymbols" , "headings", "sentenceStatistics", "statistics", "documentDictionaryTerms", "folderdictionaryterms", "analysisFormat", "lastModDate", "paragraph", "criticalitySummary"})
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "documentanalysis")
public class DocumentAnalysis {
    @JsonProperty("paragraph")
    @XmlElement(name = "paragraph")
    private List<Paragraph> paragraph;

    @JsonProperty("documentInfo")
    @XmlElement(name = "documentinfo")
    private DocumentInfo documentInfo;

    @JsonProperty("numSymbols")
    @XmlElement(name = "numsymbols")
    private NumSymbols numSymbols;

    @JsonProperty("headings")
    @XmlElement(name = "headings")
    private Headings headings;

    @JsonProperty("sentenceStatistics")
    @XmlElement(name = "sentencestatistics")
    private SentenceStatistics sentenceStatistics;

    @JsonProperty("statistics")
    @XmlElement(name = "statistics")
    private Statistics statistics;

    @JsonProperty("documentDictionaryTerms")
    @XmlElement(name = "documentdictionaryterms")
    private DocumentDictionaryTerms documentDictionaryTerms;

    @JsonProperty("folderDictionaryTerms")
    @XmlElement(name = "folderdictionaryterms")
    private FolderDictionaryTerms folderDictionaryTerms;

    // analysisFormat and lastModDate are written as attributes of the root XML element, not as
    // child elements.
    @JsonProperty("analysisFormat")
    @XmlAttribute(name = "analysisformat")
    private String analysisFormat;

    @JsonProperty("lastModDate")
    @XmlAttribute(name = "lastmoddate")
    private String lastModDate;

    @JsonProperty("criticalitySummary")
    @XmlElement(name = "criticalitySummary")
    private AmendmentReportCriticalitySummary criticalitySummary;

    // Encodes the text as UTF-8 bytes and streams them through the parser. Any failure, including
    // a NullPointerException from a null argument, is wrapped in an unchecked
    // IllegalStateException, so callers need no checked exception handling.
    public static DocumentAnalysis mapRecordToDocumentAnalysis(String analysis) {
        try {
            var documentAnalysis = DocumentAnalysisJsonEventParser.parse(new ByteArrayInputStream(analysis.getBytes(StandardCharsets.UTF_8)));
            return documentAnalysis;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentAnalysis that = (DocumentAnalysis) o;
        // paragraphs are compared whether or not this instance has them
        if (!Objects.equals(this.paragraph, that.paragraph)) {
            return false;
        }
        // numSymbols, lastModDate and criticalitySummary are left out, so two analyses that differ
        // only in these fields count as equal.
        return Objects.equals(documentInfo, that.documentInfo) &&
                Objects.equals(headings, that.headings) &&
                Objects.equals(sentenceStatistics, that.sentenceStatistics) &&
                Objects.equals(statistics, that.statistics) &&
                Objects.equals(documentDictionaryTerms, that.documentDictionaryTerms) &&
                Objects.equals(folderDictionaryTerms, that.folderDictionaryTerms) &&
                Objects.equals(analysisFormat, that.analysisFormat);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight fields that equals compares. Adding a field to one method
        // without the other would break the equals and hashCode contract.
        return Objects.hash(paragraph, documentInfo, headings, sentenceStatistics, statistics,
                documentDictionaryTerms, folderDictionaryTerms, analysisFormat);
    }
}
