/*
 * Declares how document analysis output is stored, keyed by target or document id. Every method
 * except getLanguageSample declares SQLException, so callers must handle database failures. The
 * same list of analysis JSON strings feeds paragraphs, spreadsheet cells and the language sample.
 */
package com.calvitra.analysis.persistence;

import com.calvitra.entity.NounFrequencyList;
import com.calvitra.properties.ThresholdSettings;

import java.sql.SQLException;
import java.util.List;

/** Stores what a document analysis found: paragraphs (or spreadsheet cells) and noun phrases. */
public interface AnalysisPersistenceService {

    void persistParagraphs(int targetId, List<String> analysisJsonList, List<String> whitelist, ThresholdSettings thresholds) throws SQLException;

    void persistExcelCells(int targetId, List<String> analysisJsonList) throws SQLException;

    void deleteParagraphs(int targetId) throws SQLException;

    String getLanguageSample(List<String> analysisJsonList);

    void persistNounPhrases(int documentId, int folderId, NounFrequencyList termFrequency) throws SQLException;
}
