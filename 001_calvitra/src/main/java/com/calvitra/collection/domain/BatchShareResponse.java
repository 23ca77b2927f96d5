package com.calvitra.collection.domain;

import java.util.List;

/** The collections shared, those refused (not the caller's), and the users they were shared with. */
public record BatchShareResponse(List<Integer> sharedCollectionIds, List<Integer> refusedCollectionIds,
                                 List<String> sharedWith, List<String> unknownUsers) {
}
