package com.calvitra.collection.domain;

import java.util.List;

/** Body of POST /rag/collection/share: the caller's collections to share with the named users of the workspace. */
public record BatchShareRequest(List<Integer> collectionIds, List<String> usernames) {
}
