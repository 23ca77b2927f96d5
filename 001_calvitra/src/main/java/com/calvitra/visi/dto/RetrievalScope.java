/*
 * A workspace id and the document identifiers a retrieval covers.
 */
package com.calvitra.visi.dto;

import java.util.List;

public record RetrievalScope(Integer workspaceId, List<String> documentIds) {
}
