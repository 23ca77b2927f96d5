/*
 * Returns a prompt template's text for a given key; where the templates come from is up to the
 * implementation.
 */
package com.calvitra.technicalalignment.service;

/** Prompt templates by key. */
public interface PromptProvider {

    String getPrompt(String key);
}
