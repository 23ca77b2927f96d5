package com.calvitra.vtapi.model;

import java.util.List;

/** What a document scan flags: sentence-length cutoffs (words), words never flagged, and the watch-word list as JSON. */
public record ScanOptions(int longSentenceCutoff, int veryLongSentenceCutoff, List<String> whitelist, String watchwordsJson) {
}
