package com.calvitra.analysis.persistence;

import com.google.common.collect.HashMultimap;
import com.calvitra.db.AnalysisPersistenceUtilsService;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.entity.NounFrequencyList.NounFrequencyInfo;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.service.ReadabilityThresholdService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class LegacyAnalysisPersistenceService implements AnalysisPersistenceService {

    private static final String NO_LOGICAL_GROUP_TEXT = "(no logical grouping)";

    private final AnalysisPersistenceUtilsService analysisPersistenceUtilsService;
    private final ReadabilityThresholdService readabilityThresholdService;



    @Override
    public void persistParagraphs(int targetId, List<String> analysisJsonList, List<String> whitelist, 
                                  ThresholdSettings thresholds) throws SQLException {
        try {
            ReadabilityThresholdSettings thresholdSettings = readabilityThresholdService.getReadabilityThresholdSettings();
            analysisPersistenceUtilsService.persistParagraphsGATEAnalysis(targetId, whitelist, thresholdSettings, analysisJsonList);
        } catch (IOException e) {
            // IOException from the analysis utilities is rethrown as SQLException, so callers only
            // handle the one checked type the interface declares.
            throw new SQLException("Failed to persist paragraphs", e);
        }
    }
    
    @Override
    public void persistExcelCells(int targetId, List<String> analysisJsonList) throws SQLException {
        try {
            analysisPersistenceUtilsService.persistExcelGATEAnalysis(targetId, analysisJsonList);
        } catch (IOException e) {
            throw new SQLException("Failed to persist excel cells", e);
        }
    }
    
    /**
     * Left empty on purpose: old noun phrases are cleared inside persistNounPhrases instead.
     */
    @Override
    public void deleteParagraphs(int targetId) {
        // Nothing to do here.
    }
    
    /**
     * Ignores its input and returns the same value on every call.
     */
    @Override
    public String getLanguageSample(List<String> analysisJsonList) {
        return "";
    }

    /**
     * Persist noun phrase analysis for a document.
     *
     * @param documentId - ID of target document.
     * @param folderId - ID of folder
     * @param termFrequency - noun phrases and frequencies.
     * @throws SQLException on database failure
     */
    @Override
    public void persistNounPhrases(int documentId, int folderId,	NounFrequencyList termFrequency) throws SQLException {
        List<Object[]> nouns;
        HashMultimap<String, Integer> groups;
        // A new store is built on every call and is bound to the given folder.
        DocumentStore ds = new DocumentStore(true, folderId);

        // Delete old noun phrases.
        ds.deleteNounPhrases(documentId);

        // Make batches of noun phrases to add.
        nouns = new ArrayList<>();
        groups = HashMultimap.create();
        List<Object[]> nounsWithInfo = new ArrayList<>();
        List<NounFrequencyInfo> phrases = termFrequency.getNounPhraseList();

        // Collect each phrase with its frequency and nouns.
        for(NounFrequencyInfo nextPhrase: phrases) {
            List<String> nounsPopularCase = nextPhrase.getNounsByMostPopularCase();
            String phrase = nextPhrase.getNounPhraseByMostPopularCase();
            // Index 3 holds the noun list; the loop below casts it back by that position, so the
            // element order must not change.
            nounsWithInfo.add(new Object[]{documentId, phrase, nextPhrase.frequency, nounsPopularCase});
        }

        // Add noun phrases. The returned IDs is a list of the ids of the phrases added and are in the same
        // order as the uploaded table.
        List<Integer> nounPhraseIds = ds.addNounPhrasesBatch(nounsWithInfo);

        // This relies on addNounPhrasesBatch returning one ID per row, in input order. A shorter
        // list makes get(i) throw IndexOutOfBoundsException.
        for(int i = 0; i < nounsWithInfo.size(); i++) {
            @SuppressWarnings("unchecked")
            List<String> nounsPopularCase = (List<String>) nounsWithInfo.get(i)[3];

            int nounPhraseId = nounPhraseIds.get(i);

            for (String noun : nounsPopularCase) {
                // Collect the noun group relation to be inserted
                nouns.add(new Object[]{nounPhraseId, noun});
                // The multimap keeps each noun/ID pair once, but the nouns list keeps repeated
                // nouns.
                groups.put(noun, nounPhraseId);
            }
        }

        // Put data into database.
        ds.addNouns(nouns);					// keyword definitions
        ds.addGroups(groups, documentId, DocumentStore.NounGroupType.Document);		// document-keyword instances

        // This must run after the inserts above, because it reads this document's stored phrases
        // back.
        updateLogicalGroupings(ds, folderId, documentId);
    }

    /**
     * Update Noun phrase grouping by taking each nounphrase's list of the nouns that make it up, then dissecting
     *   * that into individual nouns. Those individual nouns are compared to all nouns in the current folder
     *   * to determine which nouns appear in more than a single document's noun phrase. Each noun phrase is
     *   * then associated with  a separate group for each noun found to be in multiple noun phrases.
     * If none of the nouns in an individual noun phrase are in more than one of the documents' noun group, the noun phrase
     *   * is put into the default group which is '(no logical grouping)'.
     *
     * @param ds - Document-Store instance that allows SQL commands
     * @param folderId - folder id value that doc is within
     * @param docId - document id value that is being grouped within the folder.
     */
    private void updateLogicalGroupings(DocumentStore ds, int folderId,  int docId) {

        List<Object[]> nounBatch = new ArrayList<>();
        List<Object[]> docNounBatch = new ArrayList<>();
        List<Object[]> folderNounBatch = new ArrayList<>();

        // Keys are parsed with Integer.valueOf, so a non-numeric key throws NumberFormatException.
        // Entries with blank values are dropped and get no group at all, not even the default one.
        Map<String, String> phrasesWithoutNounsMap = ds.getNounPhrasesWithoutNounsMap(docId);
        Map<Integer, List<String>> wordPerPhraseMap =
                phrasesWithoutNounsMap.entrySet().stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                .map(entry -> {
                    // put each noun phrase into its own entity
                    Integer nounPhraseId = Integer.valueOf(entry.getKey());
                    // The string is split on each single whitespace character, so "a  b" gives
                    // ["a", "", "b"].
                    List<String> words = Arrays.asList(entry.getValue().split("\\s"));

                    return new SimpleEntry<>(nounPhraseId, words);
                })
                .collect(HashMap::new, (m, e)->m.put(e.getKey(), e.getValue()), HashMap::putAll);

        // Put all the nouns from each noun phrase into a single list to search through the existing nouns.
        List<String> ilikeNouns = wordPerPhraseMap.values().stream().flatMap(Collection::stream).toList();
        // Only find nouns that have a match with a different noun phrase.  This is because we are matching
        //   * documents of a folder to each other and will see if there are the same nouns from two noun phrases
        //   * that are duplicated in each other's parent document's noun phrases.
        List<String> dbExistingNouns = ds.getAllFolderNounsInList(ilikeNouns);

        wordPerPhraseMap.forEach((nounPhraseId, nounsList) -> {
            // Use flag to determine if the noun phrase will be put into the default group. Starts out true, and
            //   * will be changed to false for at least the first noun found.
            AtomicBoolean isNoLogicalGrouping = new AtomicBoolean(true);

            nounsList.forEach(noun -> {
                // The match is an exact, case-sensitive equals against the returned list, scanned
                // once for every word.
                if (dbExistingNouns.contains(noun)) {
                    isNoLogicalGrouping.set(false);
                    // A word that appears twice in a phrase adds two rows to each batch.
                    nounBatch.add(new Object[]{nounPhraseId, noun});
                    docNounBatch.add(new Object[]{docId, nounPhraseId, noun});
                    folderNounBatch.add(new Object[]{folderId, nounPhraseId, noun});
                }
            });

            // If there were no nouns in common, add noun phrase to the default '(no logical grouping)'.
            if (isNoLogicalGrouping.get()) {
                // Each phrase gets either its matched nouns or the default group, never both.
                nounBatch.add(new Object[]{nounPhraseId, NO_LOGICAL_GROUP_TEXT});
                docNounBatch.add(new Object[]{docId, nounPhraseId, NO_LOGICAL_GROUP_TEXT});
                folderNounBatch.add(new Object[]{folderId, nounPhraseId, NO_LOGICAL_GROUP_TEXT});
            }
        });

        // Put groupings into the database.
        ds.addNewNoun(nounBatch);
        ds.addNewDocNounGroup(docNounBatch);
        ds.addNewFolderNounGroup(folderNounBatch);
    }

}
