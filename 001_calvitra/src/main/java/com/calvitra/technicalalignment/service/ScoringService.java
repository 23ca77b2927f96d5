package com.calvitra.technicalalignment.service;

import com.calvitra.technicalalignment.dto.ContractCategoryViewDto;
import com.calvitra.technicalalignment.dto.ContractHitCountDto;
import com.calvitra.technicalalignment.dto.ContractScoreDto;
import com.calvitra.technicalalignment.dto.ContractTermViewDto;
import com.calvitra.technicalalignment.model.ContractDocumentData;
import com.calvitra.technicalalignment.model.HitData;
import com.calvitra.technicalalignment.model.ParagraphHitData;
import com.calvitra.technicalalignment.model.TermData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * ScoringService - Technical Alignment scoring and calculation service
 * 
 * SCORING METHODOLOGY:
 * 
 * 1. CATEGORY SCORING (per contract):
 *    category_score = Σ(term_score) / total_terms_in_category
 *    
 *    Where:
 *    - term_score = min(matches_per_term / frequency_count, 1.0)
 *    - Score is capped at 1.0 per term
 * 
 * 2. CONTRACT TOTAL SCORE:
 *    contract_score = Σ(category_scores) / total_categories
 * 
 * NOTES:
 * - Missing hit counts are treated as zero
 * - Per-contract scores are capped at 1.0
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ScoringService {

    public static final String CATEGORY = "category";

    /**
     * Calculate category score for a specific document by analyzing its hits
     * using the same logic as calculateCategoryScore but working with raw document hits
     *
     * @param categoryHitsInDocument List of hits for the specific category and document
     * @param totalTermsPerCategory Total number of opportunities in the category
     * @return Category score
     */
    public Double calculateCategoryScoreForDocument(List<HitData> categoryHitsInDocument,
                                                   Integer totalTermsPerCategory) {

        // Empty input returns 0.0 before totalTermsPerCategory is read, so that count only matters
        // when there are hits.
        if (categoryHitsInDocument.isEmpty()) {
            return 0.0;
        }

        // Group hits by term to get Σ(matches_per_term)
        Map<String, List<HitData>> termGroups = categoryHitsInDocument.stream()
                .collect(Collectors.groupingBy(HitData::getTerm));

        // Terms of the category with no hits add nothing to the sum but still count in
        // totalTermsPerCategory. Example: term A (frequency 4, hits 2+3=5, capped to 1.0) and term
        // B (frequency 4, hits 1, 0.25) over 5 category terms give 1.25 / 5 = 0.25.
        double totalScore = 0.0;

        // Each group is one distinct term string. Collectors.groupingBy rejects null keys, so a
        // hit with a null term fails before this loop.
        for (List<HitData> termHits : termGroups.values()) {
            // Get frequency_count from the first hit (should be same for all hits of the same term)
            HitData firstHit = termHits.get(0);
            // Only the first hit's frequency count is read; other values in the group are ignored.
            // A null or non-positive count makes the term score 0.0 instead of dividing.
            Integer frequencyCount = firstHit.getFrequencyCount();

            // Get matches per term - sum of all hits for this term in this document
            Integer totalHitsForTerm = termHits.stream()
                    .mapToInt(hit -> hit.getHits() != null ? hit.getHits() : 0)
                    .sum();

            // Term score = min(matches_per_term / frequency_count, 1.0)
            Double termScore = (frequencyCount != null && frequencyCount > 0) ?
                    (double) totalHitsForTerm / frequencyCount : 0.0;

            // Cap the score at 1.0
            double finalTermScore = termScore > 1.0 ? 1.0 : termScore;
            // Each term adds at most 1.0, so the running total never exceeds the number of
            // distinct terms.
            totalScore += finalTermScore;
        }

        // Category score = Σ(term_score) / total_terms_in_category
        return totalScore / totalTermsPerCategory;
    }

    /**
     * Calculate total score for a document by summing the scores of all categories
     * and dividing by the number of categories
     */
    public Double calculateDocumentTotalScore(List<HitData> documentHits, Set<String> allCategories) {
        // No hits gives 0.0 even when allCategories is not empty.
        if (documentHits.isEmpty()) {
            return 0.0;
        }

        // Group hits by category for this document
        Map<String, List<HitData>> categoryGroups = documentHits.stream()
                .collect(Collectors.groupingBy(HitData::getCategory));

        double totalScore = 0.0;
        int categoryCount = 0;

        // Calculate score for each category and sum them up
        for (String category : allCategories) {
            // Categories in allCategories without hits still count in the denominator with 0.0.
            // Categories present only in the hits are ignored.
            List<HitData> categoryHitsInDoc = categoryGroups.get(category);

            Double categoryScore = 0.0;
            if (categoryHitsInDoc != null && !categoryHitsInDoc.isEmpty()) {
                // The hits carry no category size, so the category's terms are those hit here
                categoryScore = calculateCategoryScoreForDocument(categoryHitsInDoc,
                        (int) categoryHitsInDoc.stream().map(HitData::getTerm).distinct().count());
            }

            // Example: one category with two fully matched terms (2.0 / 2 = 1.0) and one category
            // without hits (0.0) give 1.0 / 2 = 0.5.
            totalScore += categoryScore;
            categoryCount++;
        }

        // categoryCount always equals allCategories.size(), so only an empty set reaches the 0.0
        // branch.
        return categoryCount > 0 ? totalScore / categoryCount : 0.0;
    }

    /**
     * Calculate category score using the formula: sum(score) / total_content_in_cat
     *
     * @param terms List of ContractTermViewDto objects with scores already calculated
     * @param totalTermsWithHits Total number of terms with hits across the category
     * @return Category score
     */
    public Double calculateCategoryScore(List<ContractTermViewDto> terms, Integer totalTermsWithHits) {
        // A null or non-positive divisor returns 0.0 whatever the term scores are.
        if (totalTermsWithHits == null || totalTermsWithHits <= 0) {
            return 0.0;
        }
        
        // Sum all term scores
        double totalScore = terms.stream()
                .mapToDouble(ContractTermViewDto::getScore)
                .sum();
        
        // Calculate final score: sum(score) / total_content_in_cat
        return totalScore / totalTermsWithHits;
    }
    
    /**
     * Calculate contract total score based on category scores.
     *
     * @param categories List of ContractCategoryViewDto objects with scores
     * @return Average of the category scores
     */
    public Double calculateContractTotalScore(List<ContractCategoryViewDto> categories) {
        // Empty input returns 0.0 rather than dividing 0 by 0.
        if (categories.isEmpty()) {
            return 0.0;
        }
        
        // Sum all category scores and average them
        double totalScore = categories.stream()
                .mapToDouble(ContractCategoryViewDto::getScore)
                .sum();
        
        // Unweighted mean: every category counts once, whatever its term count. Scores 0.5, 1.0
        // and 0.0 give 0.5.
        return totalScore / categories.size();
    }
    
    /**
     * Build contracts scores for a specific category by calculating per-contract scores from hits
     *
     * @param categoryName The category to build scores for
     * @param documentGroups Map of document ID to document hits
     * @param totalTermsPerCategory Total number of opportunities in the category
     * @param allContractDocuments All contract documents; those without hits get a zero score
     * @return List of ContractScoreDto objects with calculated scores
     */
    public List<ContractScoreDto> buildContractScoresForCategory(String categoryName,
                                                               Map<Integer, List<HitData>> documentGroups,
                                                               Integer totalTermsPerCategory,
                                                               List<ContractDocumentData> allContractDocuments) {
        // Scored contracts come first, in documentGroups iteration order, then the zero-score
        // entries in allContractDocuments order.
        List<ContractScoreDto> contracts = new ArrayList<>();
        
        // Calculate score for each contract (documentId) that has hits in this category
        for (Map.Entry<Integer, List<HitData>> docEntry : documentGroups.entrySet()) {
            Integer documentId = docEntry.getKey();
            
            // Skip documentId 0
            if (documentId == 0) {
                // Document id 0 never gets a scored entry. It can still get a zero entry if it is
                // listed in allContractDocuments.
                continue;
            }
            
            // Filter hits for this specific category and document
            List<HitData> documentHits = docEntry.getValue();
            List<HitData> categoryHitsInDocument = documentHits.stream()
                    .filter(hit -> categoryName.equals(hit.getCategory()))
                    .toList();
            
            // Skip if no hits in this category for this document
            if (categoryHitsInDocument.isEmpty()) {
                // Documents whose hits are all in other categories are left to the zero-score pass
                // below.
                continue;
            }
            
            // Calculate contract-specific score:
            // Σ(term_score) / total_terms_in_category
            Double categoryScore = calculateCategoryScoreForDocument(
                categoryHitsInDocument, totalTermsPerCategory);

            // Cap the score at 1.0 (100%)
            Double cappedScore = capScore(categoryScore);
            
            // Format as percentage
            String scorePercent = formatAsPercentage(cappedScore);
            
            // Calculate count (total hits for this contract in this category)
            Integer totalCategoryHits = categoryHitsInDocument.stream()
                    .mapToInt(hit -> hit.getHits() != null ? hit.getHits() : 0)
                    .sum();
            
            // Create ContractScoreDto for this contract
            ContractScoreDto contractScore = ContractScoreDto.builder()
                    .id(documentId.toString())
                    .score(cappedScore)
                    .scorePercent(scorePercent)
                    .count(totalCategoryHits)
                    .build();
            
            // The id is the string form of documentId, because the zero-score pass matches
            // contracts by that string.
            contracts.add(contractScore);
        }
        
        // Add contract documents with no hits and score 0
        Set<String> existingContractIds = contracts.stream()
                .map(ContractScoreDto::getId)
                .collect(Collectors.toSet());
        
        for (ContractDocumentData contractDoc : allContractDocuments) {
            String contractIdString = String.valueOf(contractDoc.getDocumentId());
            // Only contracts without a scored entry from the loop above get a zero-score entry.
            if (!existingContractIds.contains(contractIdString)) {
                ContractScoreDto zeroScoreContract = ContractScoreDto.builder()
                        .id(contractIdString)
                        .score(0.0)
                        .scorePercent("0%")
                        .count(0)
                        .build();
                contracts.add(zeroScoreContract);
            }
        }
        
        return contracts;
    }
    
    /**
     * Build contract hits for a specific term based on the percentage of total hits found in opportunities
     * and calculates each contract's percentage based on the total of hits
     * 
     * @param termHits List of HitData for this term
     * @param totalInOpportunities Total hits found in opportunities for this term
     * @return List of ContractHitCountDto objects with calculated percentages
     */
    public List<ContractHitCountDto> buildContractHitsForTerm(List<HitData> termHits, 
                                                             Integer totalInOpportunities) {
        List<ContractHitCountDto> contracts = new ArrayList<>();
        
        for (HitData hit : termHits) {
            // Hits without a contract document id produce no entry at all.
            if (hit.getContractDocumentId() != null) {
                Integer contractDocumentId = hit.getContractDocumentId();
                // A null hit count gives count 0 and score 0.0. totalInOpportunities is unboxed
                // below, so it must not be null; zero or negative gives 0.0. Example: 3 of 12
                // gives 0.25 ("25%"), and 15 of 12 is capped to 1.0.
                Integer hitCount = hit.getHits();
                
                // Calculate percentage based on total hits in opportunities
                Double score = (totalInOpportunities > 0 && hitCount != null) ? 
                    (double) hitCount / totalInOpportunities : 0.0;

                // Cap the score at 1.0 (100%)
                Double cappedScore = capScore(score);

                String scorePercent = formatAsPercentage(cappedScore);
                
                ContractHitCountDto contractHitCount = ContractHitCountDto.builder()
                        .id(contractDocumentId.toString())
                        .count(hitCount != null ? hitCount : 0)
                        .score(cappedScore)
                        .scorePercent(scorePercent)
                        .build();
                
                contracts.add(contractHitCount);
            }
        }
        
        return contracts;
    }
    
    /**
     * Format a score as percentage string
     * @param score Score between 0.0 and 1.0
     * @return Formatted percentage string (e.g., "75%")
     */
    public String formatAsPercentage(Double score) {
        if (score == null) {
            return "0%";
        }
        // No decimals are kept: 0.756 becomes "76%". Values above 1.0 print above 100%.
        return String.format("%.0f%%", score * 100);
    }

    /**
     * Cap a score at 1.0 (100%)
     * @param score The score to cap
     * @return The score capped at 1.0, or 0.0 if null
     */
    public Double capScore(Double score) {
        if (score == null) {
            return 0.0;
        }
        // Only the upper bound is applied; negative scores pass through unchanged.
        return Math.min(score, 1.0);
    }

    /**
     * Calculate the score of terms by grouping paragraph hits by termId and dividing by frequencyCount.
     * 
     * Formula: Σ(matches_per_term) / frequency_count
     * 
     * @param paragraphHits List of ParagraphHitData to process
     * @return Map where keys are termId and values are calculated scores
     */
    public Map<String, Double> calculateTermScores(List<ParagraphHitData> paragraphHits) {
        // Group paragraph hits by termId
        Map<String, List<ParagraphHitData>> termGroup = paragraphHits.stream()
                .collect(Collectors.groupingBy(ParagraphHitData::getTermId));

        Map<String, Double> termScores = new HashMap<>();

        for (Map.Entry<String, List<ParagraphHitData>> entry : termGroup.entrySet()) {
            String termId = entry.getKey();
            List<ParagraphHitData> termHits = entry.getValue();

            // Get frequency_count from the first hit of the term
            ParagraphHitData termHit = termHits.get(0);
            // Only the first hit's frequency count is used. It is unboxed for the division, so it
            // must be non-null.
            Integer frequencyCount = termHit.getFrequencyCount();

            // Calculate Σ(matches_per_term)
            int totalMatchesForTerm = termHits.size();

            // Calculate score = Σ(matches_per_term) / frequency_count
            double termScore = (double) totalMatchesForTerm / frequencyCount;

            // Every paragraph hit counts as one match, and the score is not capped here. Six
            // paragraph hits with frequency count 4 give 1.5.
            termScores.put(termId, termScore);
        }

        return termScores;
    }

    /**
     * Calculate category scores from term scores.
     * 
     * Each category gets the sum of its term scores divided by the total number of terms in that category.
     * 
     * @param categoryTermsWithHits Map where keys are category names and values are lists of TermData
     * @param totalTermsPerCategory Map where keys are category names and values are total terms per category
     * @return Map where keys are category names and values are calculated scores
     */
    public Map<String, Double> calculateCategoryScoresFromTerms(
            Map<String, List<TermData>> categoryTermsWithHits,
            Map<String, Integer> totalTermsPerCategory) {
        
        Map<String, Double> categoryScores = new HashMap<>();
        
        // Only categories that appear in categoryTermsWithHits get a result entry. Totals for
        // other categories are not used.
        for (Map.Entry<String, List<TermData>> entry : categoryTermsWithHits.entrySet()) {
            String category = entry.getKey();
            List<TermData> terms = entry.getValue();
            
            double sumScore = getSumScore(terms);
            
            // Calculate category score
            Integer totalTerms = totalTermsPerCategory.get(category);
            // A missing or non-positive total gives 0.0. Example: term scores 1.0 and 0.5 over 4
            // terms give 0.375.
            double categoryScore = (totalTerms != null && totalTerms > 0) ?
                    sumScore / totalTerms : 0.0;
            
            categoryScores.put(category, categoryScore);
        }
        
        return categoryScores;
    }

    private static double getSumScore(List<TermData> terms) {
        double sumScore = 0.0;

        // Sum term scores: for each term with hits, calculate hits/frequency_count and cap at 1.0
        for (TermData term : terms) {
            Integer frequencyCount = term.getFrequencyCount();
            Integer hits = term.getHits();

            // Missing frequency count defaults to 1, missing hits to 0
            int freq = frequencyCount != null ? frequencyCount : 1;
            // A missing frequency count means one hit scores 1.0. An explicit zero or negative
            // count scores 0.0.
            int hitCount = hits != null ? hits : 0;
            double score = freq > 0 ? (double) hitCount / freq : 0.0;

            // Cap score at 1.0 (100%) if it exceeds
            if (score > 1.0) {
                score = 1.0;
            }

            sumScore += score;
        }
        return sumScore;
    }
}
