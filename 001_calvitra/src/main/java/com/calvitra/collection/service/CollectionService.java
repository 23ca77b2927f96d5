/*
 * Serves a workspace user's collections: it lists them with their documents, deletes owned ones,
 * streams a stored document file, and shares owned collections with other members. Each operation
 * checks access through CollectionRepository before it acts, and only the owner may delete or
 * share. Listing needs two queries, one for the accessible collections and one for all their
 * documents together. Sharing resolves the target usernames to workspace user ids once and reuses
 * that map for every collection in the request.
 */
package com.calvitra.collection.service;

import static com.calvitra.documentstore.db.Tables.RAG_COLLECTION;
import static com.calvitra.documentstore.db.Tables.USER_WORKSPACES;

import com.calvitra.collection.domain.BatchShareRequest;
import com.calvitra.collection.domain.BatchShareResponse;
import com.calvitra.collection.domain.CollectionsResponse;
import com.calvitra.collection.domain.CollectionsResponse.CollectionItem;
import com.calvitra.collection.domain.CollectionsResponse.DocumentItem;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.documentstore.db.tables.records.RagCollectionDocumentRecord;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Record;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/** Lists, deletes, downloads from and shares RAG collections. */
@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionService {

    private final CollectionRepository collectionRepository;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /** The collections of the workspace the user owns or has been shared, with their documents. */
    public CollectionsResponse getCollectionsForUser(final int workspaceUserId, final int workspaceId) {
        // Each record joins the collection with its owner's workspace user row, so the same record
        // gives both the collection fields and the owner's user name.
        final List<Record> collections = collectionRepository.findAccessibleCollections(workspaceUserId, workspaceId);
        // Fetches the documents of all collections in one query and groups them by collection id.
        // The call is skipped when no collection is accessible, so findDocuments never gets an
        // empty id list.
        final Map<Integer, List<DocumentItem>> documents = collections.isEmpty() ? Map.of()
                : collectionRepository.findDocuments(collections.stream().map(r -> r.get(RAG_COLLECTION.ID)).toList()).stream()
                .collect(Collectors.groupingBy(RagCollectionDocumentRecord::getCollectionId,
                        Collectors.mapping(d -> new DocumentItem(d.getId(), d.getName(), d.getHash(), d.getStatus()), Collectors.toList())));
        // A collection is marked as the caller's own when its owner id equals the caller's
        // workspace user id. A collection without documents gets an empty list through
        // getOrDefault.
        return new CollectionsResponse(collections.stream().map(r -> new CollectionItem(r.get(RAG_COLLECTION.ID),
                r.get(RAG_COLLECTION.NAME), r.get(USER_WORKSPACES.USER_NAME), r.get(RAG_COLLECTION.OWNER_ID) == workspaceUserId,
                r.get(RAG_COLLECTION.CREATED_AT), documents.getOrDefault(r.get(RAG_COLLECTION.ID), List.of()))).toList());
    }

    /** Deletes the collection when the user owns it; false when the user owns no such collection. */
    public Boolean deleteCollection(final int collectionId, final int workspaceUserId, final String username) {
        // The ownership check and the delete are one repository call, so a missing id and another
        // user's collection both give false rather than an exception.
        final boolean deleted = collectionRepository.deleteOwned(collectionId, workspaceUserId);
        log.info("Collection {} {} by {}", collectionId, deleted ? "deleted" : "not deleted (not owned)", username);
        return deleted;
    }

    /** Writes the stored file of a collection document the caller can use to the response, as an attachment. */
    public void downloadDocument(final Integer documentId, final RequestContext context, final HttpServletRequest request,
                                 final HttpServletResponse response) throws IOException {
        final RagCollectionDocumentRecord document = collectionRepository.findDocument(documentId);
        // A missing document and a document in a collection the caller cannot reach raise the same
        // AccessDeniedException, so the response does not show whether the id exists.
        if (document == null
                || collectionRepository.findAccessible(document.getCollectionId(), context.workspaceUserId(), context.workspaceId()) == null) {
            throw new AccessDeniedException("Document " + documentId + " is not in a collection of the user");
        }
        // RagFileUploaderService stores content only after the joined chunks hash to the file's
        // hash, so a null here means the upload has not completed yet.
        if (document.getContent() == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The file of " + document.getName() + " has not been uploaded");
            return;
        }
        // The type is guessed from the file name's extension, and a name the JDK cannot map falls
        // back to a generic binary type.
        final String contentType = URLConnection.guessContentTypeFromName(document.getName());
        response.setContentType(contentType == null ? "application/octet-stream" : contentType);
        // Giving UTF-8 as the charset lets Spring add an encoded filename* parameter, so names
        // with non-ASCII characters survive in the header.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(document.getName(), java.nio.charset.StandardCharsets.UTF_8).build().toString());
        response.setContentLength(document.getContent().length);
        response.getOutputStream().write(document.getContent());
        // Flushing commits the headers and the body before the servlet returns.
        response.flushBuffer();
    }

    /** Shares each of the caller's collections in the request with the named members of the workspace. */
    public BatchShareResponse batchShareCollection(final BatchShareRequest request, final int workspaceUserId) {
        final List<Integer> shared = new ArrayList<>();
        final List<Integer> refused = new ArrayList<>();
        // Null usernames or collection ids count as empty lists, so such a request shares nothing
        // and returns empty lists.
        final List<String> usernames = request.usernames() == null ? List.of() : request.usernames();
        // Filled lazily from the workspace of the first owned collection, and only when usernames
        // were given. An empty lookup result is tried again for the next collection.
        Map<String, Integer> targets = Map.of();
        for (Integer collectionId : request.collectionIds() == null ? List.<Integer>of() : request.collectionIds()) {
            // Only collections the caller owns can be shared. A collection that was merely shared
            // with the caller ends up in the refused list, just like a missing id.
            final var collection = collectionRepository.findOwned(collectionId, workspaceUserId);
            if (collection == null) {
                refused.add(collectionId);
                continue;
            }
            if (targets.isEmpty() && !usernames.isEmpty()) {
                targets = workspaceUsersRepository.getWorkspaceUserIds(collection.getWorkspaceId(), usernames);
            }
            // The caller's own id is filtered out so an owner never receives a share of their own
            // collection. The share call still runs when no target was found.
            collectionRepository.share(collectionId, targets.values().stream().filter(id -> id != workspaceUserId).toList(),
                    workspaceUserId);
            shared.add(collectionId);
        }
        // Holds an effectively final copy of targets, because the lambdas below cannot capture a
        // reassigned local.
        final Map<String, Integer> found = targets;
        // Unknown names are reported only when something was shared, because otherwise no lookup
        // ran and every name would look unknown. Example: ids [5, 6] with only 5 owned, and
        // usernames [u1, u2] with only u2 found, give shared [5], refused [6], found [u2] and
        // unknown [u1].
        return new BatchShareResponse(shared, refused, usernames.stream().filter(found::containsKey).toList(),
                shared.isEmpty() ? List.of() : usernames.stream().filter(u -> !found.containsKey(u)).toList());
    }
}
