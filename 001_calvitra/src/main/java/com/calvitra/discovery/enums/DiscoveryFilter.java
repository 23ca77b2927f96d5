package com.calvitra.discovery.enums;

/** Which terms a discovery view keeps. */
public enum DiscoveryFilter {
    /** Every term. */
    ALL,
    /** Terms found in every one of the chosen documents. */
    COMMON_TO_ALL_DOCUMENTS,
    /** Terms found in only one of the chosen documents. */
    UNIQUE_TO_ONE_DOCUMENT,
    /** Acronyms: upper-case words of two letters or more, with an optional plural "s". */
    ACRONYMS
}
