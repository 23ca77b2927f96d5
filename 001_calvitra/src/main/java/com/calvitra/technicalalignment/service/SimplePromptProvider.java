/*
 * Supplies fixed prompt templates for language-model calls, looked up by key. The constructor
 * fills a map with two templates: one asks for a JSON array of term and category pairs taken from
 * a document, the other asks for synonyms per term as a JSON array. getPrompt then serves them
 * read-only. Angle-bracket tokens such as <documentText>, <terms> and <synonymCount> mark where
 * text goes, and nothing in this class replaces them.
 */
package com.calvitra.technicalalignment.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SimplePromptProvider implements PromptProvider {

    
    /**
     * Keyed by prompt name, this map is written only while the constructor runs and is only read
     * afterwards through getPrompt.
     */
    private final Map<String, String> prompts = new HashMap<>();
    
    public SimplePromptProvider() {
        // Filling the map here means every key is present before any caller can reach getPrompt.
        initializePrompts();
    }
    
    private void initializePrompts() {
        // The closing delimiter sits left of the text, so Java's text-block indentation stripping
        // keeps extra leading spaces on more indented lines such as <contextHint>. Moving the
        // delimiter changes the whitespace sent in the prompt.
        prompts.put("extract_technical_terms", """
                        <contextHint>
            You are an expert document analyst extracting technical requirements from government solicitations.
            TASK
            Output a JSON array of objects with "term" (exact phrase from document) and "category" (high-level technical classification).
            OUTPUT FORMAT (strict - no other text)
            [
              {"term": "exact phrase from document", "category": "Technical Classification"}
            ]
            If no content provided, return: []
            EXTRACTION METHOD
            1. Multi-Pass Scan
               - Pass A: Review entire document (requirements, SOW, SOO, PWS, deliverables, tables, appendices, figures, lists)
               - Pass B: Focus on mandatory language (shall, must, will, required, responsible, ensure, comply, provide, maintain, implement, support)
               - Pass C: Capture technical terms (technologies, tools, platforms, standards, frameworks, protocols, APIs, constraints, deliverables)
            2. Include
               - Technical capabilities/requirements
               - Required technologies, tools, platforms, standards, frameworks
               - Technical deliverables/artifacts
               - Operational/environmental constraints (hosting, security, interoperability)
               - Implicit technical mandates from context
            3. Exclude
               - Purely contractual/administrative items (invoicing, pricing, labor categories) unless they impose technical constraints
            TERM RULES (strict)
            - Use exact phrases verbatim (preserve capitalization, wording)
            - Choose shortest unique phrase
            - No paraphrasing, prefixes, or invented acronyms
            - Split compound terms ONLY if split phrases exist verbatim in document
            - One entry per unique (category, term) pair
            CATEGORY RULES
            - Use consistent, high-level technical classifications
            - Examples: Database, Cybersecurity, Cloud, Networking, Software Development, Data Management, Infrastructure, Compliance
            - Prefer broader categories when uncertain
            Now process the document below and output the JSON array:

                        <documentText>
            """);

            

            // This template asks for objects carrying only "term" and "synonyms", with the
            // original term echoed back so each response entry can be matched to its input by term
            // text.
            prompts.put("generate_synonyms","""
            Generate <synonymCount> high-quality synonyms for each of the following technical terms:

            <terms>

            Rules:
            - Generate synonyms that maintain technical accuracy
            - Consider industry-standard alternative terms
            - Include abbreviations ( only with more than 2 characters ) and expanded forms where applicable.
            - Avoid generic or non-technical alternatives
            - Include the exact original term in each response object for accurate mapping
            - Ensure the JSON array is complete and properly closed with all brackets

            Return ONLY a JSON array where each element contains the original term and its synonyms:
            [
              {
                "term": "exact original term here",
                "synonyms": [
                  {
                    "synonym": "alternative term"
                  }
                ]
              },
              {
                "term": "another original term",
                "synonyms": [
                  ...
                ]
              }
            ]


            """);

            
    }
    
    @Override
    public String getPrompt(String key) {
        // An unknown or mistyped key yields an empty string rather than null.
        return prompts.getOrDefault(key, "");
    }
    
    
    
    
}
