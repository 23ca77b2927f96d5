/*
 * Exposes the /rag endpoints for collections: creating and reindexing them, receiving file chunks,
 * listing, deleting, downloading documents and batch sharing. Each handler only works out who is
 * calling and then delegates. The create, reindex and download handlers build a RequestContext
 * from the servlet request and pass it to the service. The chunk, list, delete and share handlers
 * read the user name and workspace id from ContextManagerService and resolve them to a workspace
 * user id through WorkspaceUsersRepository before calling CollectionService or
 * RagFileUploaderService.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.domain.BatchShareRequest;
import com.calvitra.collection.domain.BatchShareResponse;
import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionResponse;
import com.calvitra.collection.domain.CollectionsResponse;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.service.CollectionService;
import com.calvitra.collection.service.CollectionServiceManager;
import com.calvitra.collection.service.RagFileUploaderService;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rag")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CollectionController {

  /**
   * Source of the caller's user name and workspace id for the handlers that do not build a
   * RequestContext.
   */
  private final ContextManagerService contextManagerService;
  private final CollectionServiceManager collectionServiceManager;
  private final WorkspaceUsersRepository workspaceUsersRepository;
  private final RagFileUploaderService ragFileUploaderService;
  private final CollectionService collectionService;
  private final RequestContextService requestContextService;

  @PostMapping("/collection")
  public ResponseEntity<CollectionResponse>
      initializeCollection(HttpServletRequest httpServletRequest,
                           @RequestBody CollectionRequest collectionRequest)
          throws SQLException {
    // Build common request context once for the entire request lifecycle
    RequestContext requestContext = requestContextService.buildRequestContext(httpServletRequest);

    // All creation work happens in CollectionServiceManager; any SQLException propagates unchanged
    // out of the handler.
    CollectionResponse collectionResponse =
        collectionServiceManager.initializeCollection(collectionRequest, requestContext);
    return ResponseEntity.ok(collectionResponse);
  }

  @PostMapping("/collection/reindex")
  public ResponseEntity<CollectionResponse>
  reinitializeCollection(HttpServletRequest httpServletRequest, @RequestBody CollectionRequest request)
      throws SQLException, RagApiGetEndpointException, RagApiGetKeyException, IOException {

    // Build common request context once for the entire request lifecycle
    RequestContext requestContext = requestContextService.buildRequestContext(httpServletRequest);

    // The RAG endpoint and key exceptions and IOException declared above are not caught here and
    // leave the handler as thrown by the manager.
    var response = collectionServiceManager.reinitializeCollection(request, requestContext);
    return ResponseEntity.ok(response);
  }

  /**
   * Receives one piece of a client-split file. The chunkIndex request parameter binds to
   * chunkNumber, and flowId is optional, so it is null when the client omits it.
   */
  @PostMapping("/upload/chunk")
  public ResponseEntity<String> uploadChunk(@RequestParam("file") MultipartFile chunk,
      @RequestParam("fileHash") String fileHash,
      @RequestParam("fileName") String fileName,
      @RequestParam("chunkIndex") int chunkNumber,
      @RequestParam("ragDocumentId") int ragDocumentId,
      @RequestParam("collectionName") String collectionName,
      @RequestParam("collectionId") int collectionId,
      @RequestParam("fileUploadId") Long fileUploadId,
      @RequestParam(value = "flowId", required = false) String flowId)
      throws SQLException {

    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Maps the user name and workspace pair to the numeric workspace user id that the chunk is
    // saved under.
    int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

    // The multipart part is converted to a FileDTO, and the process type is always QUEUE for
    // chunks arriving through this endpoint.
    ragFileUploaderService.saveChunk(SaveChunkParameters.builder().chunk(FileDTOMapper.toFileDTO(chunk)).fileName(fileName)
        .chunkIndex(chunkNumber).username(username).fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
        .workspaceUserId(workspaceUserId)
        .fileHash(fileHash).ragDocumentId(ragDocumentId).collectionId(collectionId).collectionName(collectionName).fileUploadId(fileUploadId).
        flowId(flowId).build());

    // The same fixed text is returned for every chunk once saveChunk returns without throwing.
    return ResponseEntity.ok().body("Chunk uploaded with success");
  }

  // Endpoint to get the collections that the currently authenticated user is authorized
  @GetMapping("/collection")
  public CollectionsResponse getCollections() throws SQLException {

    // Listing is scoped by both the workspace user id and the workspace id.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();
    int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

    return collectionService.getCollectionsForUser(workspaceUserId, workspaceId);
  }

  @DeleteMapping("/collection")
  public ResponseEntity<Boolean> deleteCollection(@RequestParam int collectionId) throws SQLException {

    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();
    int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

    // The service gets both the workspace user id and the user name, and its Boolean result is
    // returned with status 200.
    return ResponseEntity.ok(collectionService.deleteCollection(collectionId, workspaceUserId, username));
  }

  @GetMapping("/document/{id}/download")
  public ResponseEntity<Void> downloadDocument(@PathVariable("id") Integer tableRowId, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws IOException, SQLException {
    // Build common request context once for the entire request lifecycle
    RequestContext requestContext = requestContextService.buildRequestContext(httpServletRequest);

    // The service is given the servlet response. The ResponseEntity returned below has no body, so
    // any file content has to be written by the service through that response.
    collectionService.downloadDocument(tableRowId, requestContext, httpServletRequest, httpServletResponse);
    return ResponseEntity.ok().build();
  }

  @PostMapping("/collection/share")
  public ResponseEntity<BatchShareResponse> batchShare(@RequestBody BatchShareRequest batchShareRequest) throws SQLException {

    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();
    int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

    // The whole batch is handled in one service call with the caller's workspace user id.
    return ResponseEntity.ok(collectionService.batchShareCollection(batchShareRequest, workspaceUserId));
  }

}
