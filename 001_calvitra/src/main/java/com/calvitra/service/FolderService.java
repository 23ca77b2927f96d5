/*
 * Manages folders (doc sets) in a workspace: creating, renaming, moving, deleting and reordering
 * them, and reporting their sizes and info. Methods without an explicit workspace id take it from
 * ContextManagerService's current context and pass it to FolderRepository or DocumentRepository.
 * The database enforces folder-name uniqueness, and each path handles it differently: creation
 * turns it into an empty Optional, renaming turns DuplicateKeyException into FolderException, and
 * moving retries with a numbered suffix. Successful creates and moves are recorded through
 * WorkspaceActivityService, and creation also sends an Intercom user event.
 */
package com.calvitra.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.exception.FolderException;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.docset.DocSet;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.service.DocumentService;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.Documents;
import com.calvitra.dto.DocumentInfo;
import com.calvitra.dto.FolderInfo;
import com.calvitra.entity.Context;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.FolderUtils;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.response.FolderResponse;
import com.calvitra.response.MoveDocumentResponse;
import com.calvitra.security.InputValidation;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.XMLUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Element;

@Service
@Slf4j
public class FolderService {

  private final DocumentRepository documentRepository;

  private final FolderRepository folderRepository;

  private final ContextManagerService contextManagerService;

  private final DictionaryService dictionaryService;

  private final IntercomService intercomService;

  private final WorkspaceActivityService workspaceActivityService;

  private final DocumentService documentService;

  @Autowired
  public FolderService(DocumentRepository documentRepository, FolderRepository folderRepository, ContextManagerService contextManagerService,
      DictionaryService dictionaryService, IntercomService intercomService, WorkspaceActivityService workspaceActivityService, DocumentService documentService) {
    this.documentRepository = documentRepository;
    this.folderRepository = folderRepository;
    this.contextManagerService = contextManagerService;
    this.dictionaryService = dictionaryService;
    this.intercomService = intercomService;
    this.workspaceActivityService = workspaceActivityService;
    this.documentService = documentService;
  }

  /**
   * Returns an empty list without calling the repository when the folder is not found in the
   * current workspace. Otherwise each document the repository returns after the move becomes a
   * response with its id and position.
   */
  public List<MoveDocumentResponse> moveDocumentPosition(int folderId, int srcDocId, int destDocId, boolean moveBefore) throws SQLException {
    List<MoveDocumentResponse> moveDocumentResponses = new ArrayList<>();
    if (getFolder(folderId) == null) {
      return moveDocumentResponses;
    }
    List<VTDocument> docs = documentRepository.moveDocumentPosition(folderId, srcDocId, destDocId, moveBefore);
    docs.forEach((doc) -> {
      MoveDocumentResponse moveDocumentResponse = new MoveDocumentResponse();
      moveDocumentResponse.setVtid(doc.getId().intValue());
      moveDocumentResponse.setPosition(doc.getPosition());
      moveDocumentResponses.add(moveDocumentResponse);
    });
    return moveDocumentResponses;
  }

  public long getFolderSize(int folderId, int workspaceId) throws SQLException {
    return folderRepository.getFolderDocumentsSize(folderId, workspaceId);
  }

  /**
   * Runs one size query per root folder of the workspace and adds the results together; a
   * workspace with no root folders gives 0.
   */
  public long getRootFolderSize(int workspaceId) throws SQLException {
    long folderToDownloadSize = 0;
    List<Folder> rootFolders = folderRepository.getRootFolders(workspaceId);
    for (Folder folder : rootFolders) {
      folderToDownloadSize += getFolderSize(folder.getId(), workspaceId);
    }
    return folderToDownloadSize;
  }

  /**
   * Gives the bytes this JVM can use on the partition that holds the directory;
   * File.getUsableSpace returns 0 when the path does not name a partition.
   */
  public long checkUsableSpaceOfServerDirectory(String directory) {
    return new File(directory).getUsableSpace();
  }

  public List<Folder> getFolders(int workspaceId) throws SQLException {
    return folderRepository.getFolders(workspaceId);
  }

  /**
   * Scopes the lookup by the current context's workspace id; moveDocumentPosition and deleteFolder
   * treat a null result as not found and do nothing.
   */
  public Folder getFolder(int folderId) throws SQLException {
    Context ctx = contextManagerService.getContext();
    return folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
  }

  private void validateFolderName(String folderName) throws FolderException {
    if (!InputValidation.isValidName(folderName)) {
      throw new FolderException("Folder name contains invalid characters");
    }
  }

  /**
   * The name is validated before anything reaches the database. An empty Optional from
   * createDocSet is reported as a duplicate name. The Intercom event and the activity entry
   * carrying the new folder id are sent only after the insert succeeds.
   */
  public FolderResponse createFolder(String folderName, Integer parentFolderId) throws FolderException, SQLException {
    validateFolderName(folderName);
    Optional<Integer> folderId = createDocSet(folderName, parentFolderId);
    if (folderId.isPresent()) {
      Context ctx = contextManagerService.getContext();
      intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.CREATEDDOCSET.toString(), new Date());
      workspaceActivityService.logWorkspaceActivity(ctx.getWorkspaceId(), ctx.getUsername(), null, folderName, null, 11, folderId.get());
      return FolderResponse.builder().id(folderId.get()).build();
    } else {
      throw new FolderException("A Folder with the name '" + folderName + "' already exists");
    }
  }

  public Optional<Integer> createDocSet(String docSet, Integer parentFolderId) {
    Context ctx = contextManagerService.getContext();
    return createDocSet(ctx.getWorkspaceId(), docSet, parentFolderId);
  }

  /**
   * Builds the folder with the default dictionary and a fresh stats XML document serialized to a
   * string, then inserts it. Any exception from these steps yields an empty Optional instead of
   * propagating.
   */
  public Optional<Integer> createDocSet(int workspaceId, String docSet, Integer parentFolderId) {
    Folder folder = new Folder();
    folder.setName(docSet);
    folder.setParentId(parentFolderId);
    folder.setWorkspaceId(workspaceId);
    try {
      folder.setDictionaryId(dictionaryService.getDefaultDictionaryId());
      folder.setStats(XMLUtils.convertDocToString(FolderUtils.createNewFolderStats(docSet), false));
      int folderId = folderRepository.createFolder(folder);
      return Optional.of(folderId);
    } catch (Exception e) {
      // a unique violation (duplicate name) is expected and not logged
      if (!(e.getCause() instanceof SQLException sqlexception) || !sqlexception.getSQLState().equals("23505")) {
        log.error(CommonUtils.getStackTrace(e));
      }
    }
    return Optional.empty();
  }

  /**
   * Takes the first DocSet element from the folder's stats XML and its change node, which supplies
   * the creator and creation date. It then orders the folder's documents by that XML and maps each
   * one to a DocumentInfo. The count label is plural only above one: 1 gives "1 document" and 3
   * gives "3 documents".
   */
  public FolderInfo getFolderInfo(Integer folderId) throws Exception {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    Folder folder = folderRepository.getFolder(workspaceId, folderId);

    Element docSetNode = (Element) folder.getStatsAsDoc().getElementsByTagName("DocSet").item(0);
    Element changeNode = FolderUtils.getChangeNode(docSetNode);

    // get the documents
    List<VTDocument> docs = documentRepository.getDocumentsInFolder(workspaceId, folderId);
    LinkedHashMap<String, Element> docNodes = DocSet.getOrderedDocumentNodes(docSetNode, folder.getId(), docs);

    // prefetch all document content sizes in a single batch query
    List<Integer> docIds = docs.stream()
        .map(Documents::getId)
        .collect(Collectors.toList());
    // One query keyed by document id replaces a size lookup per document inside fetchDocumentInfo.
    Map<Integer, Integer> contentSizes = documentRepository.queryDocumentsContentSizes(folderId, docIds);

    return FolderInfo.builder().folderId(folderId).folderName(folder.getName())
        .docCountDisplay(docNodes.size() + (docNodes.size() > 1 ? " documents" : " document"))
        .username(changeNode.getAttribute("user"))
        .creationDate(FolderUtils.getChangeNodeCreationDate(changeNode))
        .documents(docNodes.keySet().stream()
            .map(docName -> fetchDocumentInfo(docName, docNodes, contentSizes, folder))
            .collect(Collectors.toList()))
        .build();
  }

  /**
   * Reads the document id from the node's id attribute and uses size 0 when the batch query
   * returned no entry for that id. Any exception is wrapped in RuntimeException because the stream
   * lambda in getFolderInfo cannot throw checked exceptions.
   */
  private DocumentInfo fetchDocumentInfo(String docName, LinkedHashMap<String, Element> docNodes, Map<Integer, Integer> contentSizes, Folder folder) {
    try {
      int docId = Integer.parseInt(docNodes.get(docName).getAttribute("id"));
      int size = contentSizes.getOrDefault(docId, 0);
      // The content size is pre fetched and passed in
      return documentService.getDocumentInfo(folder.getId(), docId, size, Boolean.TRUE);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A parentFolderId of -1 means the root: it is stored as a null parent and labelled "Root" in
   * the history and the activity log. The whole move runs in one transaction that rolls back on
   * SQLException.
   */
  @Transactional(rollbackFor = SQLException.class)
  public void moveFolder(Integer folderId, Integer parentFolderId) throws SQLException {
    String newParentName;
    if (parentFolderId != -1) {
      Folder parentFolder = folderRepository.getFolder(contextManagerService.getContext().getWorkspaceId(), parentFolderId);
      newParentName = parentFolder.getName();
    } else {
      newParentName = "Root";
      parentFolderId = null;
    }
    boolean attemptMove = true;
    int folderUniqueNumber = 0;
    // Each attempt reloads the folder, so the suffix replaces the previous one instead of piling
    // up. If 'Reports' is taken in the target, the second attempt tries 'Reports(1)' and the third
    // 'Reports(2)'.
    while (attemptMove) {
      Folder folder = folderRepository.getFolder(contextManagerService.getContext().getWorkspaceId(), folderId);
      folder.setParentId(parentFolderId);
      if (folderUniqueNumber > 0) {
        folder.setName(folder.getName() + "(" + folderUniqueNumber + ")");
      }

      try {
        DocSet.addMoveFolderChangeHistory(folder, newParentName);
        folderRepository.updateFolder(folder);
        // The activity is logged only after the update succeeds, so failed attempts leave no entry
        // and the logged name includes any suffix.
        workspaceActivityService.logFolderEvent(16, String.format("Moved Folder '%s' to '%s'", folder.getName(), newParentName));
        attemptMove = false;
      } catch (Exception e) {
        if (e.getCause() instanceof SQLException sqlexception) {
          if (sqlexception.getSQLState().equals("23505")) {
            // name already taken in the target folder, retry with a numbered suffix
            folderUniqueNumber++;
            continue;
          }
        }
        // Any other failure ends the loop by throwing an SQLException, which makes the
        // transactional annotation roll back. This includes an SQLException cause with a different
        // state.
        throw new SQLException(String.format("Problem moving folder %d to %d", folderId, parentFolderId), e);
      }
    }
  }

  /**
   * A DuplicateKeyException becomes a FolderException with a user-facing message; other repository
   * errors propagate unchanged.
   */
  public void renameFolder(Integer folderId, String folderName) throws FolderException, SQLException {
    validateFolderName(folderName);
    try {
      folderRepository.renameFolder(contextManagerService.getContext().getWorkspaceId(), folderId, folderName);
    } catch (DuplicateKeyException e) {
      // a sibling (or, at the root, another root folder) already has the name
      throw new FolderException("A Folder with the name '" + folderName + "' already exists");
    }
  }

  /**
   * A null id, or a folder not found in the current workspace, is a silent no-op. The delete
   * itself receives only the folder id.
   */
  public void deleteFolder(Integer folderId) throws SQLException {
    if (folderId == null || getFolder(folderId) == null) {
      return;
    }
    folderRepository.deleteFolder(folderId);
  }
}
