package com.calvitra.queue.domain;

import java.util.List;

/** The queued request, the files to upload from the client, those fetched from SharePoint, and the flow to follow. */
public record DocumentCollectionResponseDTO(DocumentsDTO documents, List<String> localFiles, List<String> sharepointFiles, String flowId) {
}
