/*
 * FILE_SYSTEM is its only constant; RAG metadata carries it as sourceType.
 */
package com.calvitra.collection.domain;

/** Where a document sent to the RAG service comes from. */
public enum RagSourceType {
    FILE_SYSTEM
}
