/*
 * Folder endpoints under /folders, acting on the workspace in the request context. Each endpoint
 * that names a folder first calls requireFolder, which looks the folder up through FolderService
 * and throws GenericNotFoundException when it is absent, so the service calls below only receive
 * ids that passed that lookup. The local handlers turn that exception into a 404, and folder,
 * request and upload errors into a 400, each with the exception message as body. Uploads return
 * 202 with a job id while the work runs elsewhere.
 */
package com.calvitra.folder.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.exception.FolderException;
import com.calvitra.docupload.FileUploadException;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.documentstore.Folder;
import com.calvitra.dto.FolderInfo;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.response.FolderResponse;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.response.MoveDocumentResponse;
import com.calvitra.service.FolderService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The folders of the context workspace: the list and one folder's documents to navigate into (both
 * also with an add-in bearer token, BearerAllowedRoutes); making, renaming, moving and deleting a
 * folder, ordering its documents, and uploading a document into it as a job. A folder id names a
 * folder of the context workspace, else 404.
 */
@RestController
@RequestMapping("/folders")
@RequiredArgsConstructor
public class FolderController {

    private final FolderService folderService;
    private final ContextManagerService contextManagerService;
    private final FileUploadHelper fileUploadHelper;
    private final AsyncJobStore asyncJobStore;

    @GetMapping("/list")
    public ResponseEntity<List<Folder>> list() throws SQLException {
        // The workspace comes from the context, and no folder id is given, so there is nothing to
        // check.
        return ResponseEntity.ok(folderService.getFolders(contextManagerService.getContext().getWorkspaceId()));
    }

    @GetMapping("/navigation")
    public ResponseEntity<FolderInfo> navigation(@RequestParam("folderId") Integer folderId) throws Exception {
        requireFolder(folderId);
        return ResponseEntity.ok(folderService.getFolderInfo(folderId));
    }

    /** A root folder when parentFolderId is left out. */
    @PostMapping("/create")
    public ResponseEntity<FolderResponse> create(@RequestParam("name") String name,
                                                 @RequestParam(value = "parentFolderId", required = false) Integer parentFolderId)
            throws FolderException, SQLException {
        // An unknown parent gives 404 before anything is created.
        if (parentFolderId != null) {
            requireFolder(parentFolderId);
        }
        return ResponseEntity.ok(folderService.createFolder(name, parentFolderId));
    }

    @PutMapping("/{folderId}/name")
    public ResponseEntity<Void> rename(@PathVariable("folderId") Integer folderId, @RequestParam("name") String name)
            throws FolderException, SQLException {
        requireFolder(folderId);
        folderService.renameFolder(folderId, name);
        return ResponseEntity.ok().build();
    }

    /** Into another folder, or to the root with parentFolderId -1; a name taken there gets a number. */
    @PutMapping("/{folderId}/parent")
    public ResponseEntity<Void> move(@PathVariable("folderId") Integer folderId, @RequestParam("parentFolderId") Integer parentFolderId)
            throws SQLException {
        requireFolder(folderId);
        // -1 stands for the root and goes to moveFolder unchecked; any other parent id must name
        // an existing folder.
        if (parentFolderId != -1) {
            requireFolder(parentFolderId);
        }
        folderService.moveFolder(folderId, parentFolderId);
        return ResponseEntity.ok().build();
    }

    /** The folder with its sub-folders and documents. */
    @DeleteMapping("/{folderId}")
    public ResponseEntity<Void> delete(@PathVariable("folderId") Integer folderId) throws SQLException {
        // The lookup runs first, so an unknown id answers 404 before the service is called.
        requireFolder(folderId);
        folderService.deleteFolder(folderId);
        return ResponseEntity.ok().build();
    }

    /** Puts document docId before (or, with moveBefore=false, after) destDocId; answers the documents whose position changed. */
    @PutMapping("/{folderId}/documents/{docId}/position")
    public ResponseEntity<List<MoveDocumentResponse>> moveDocument(@PathVariable("folderId") Integer folderId, @PathVariable("docId") Integer docId,
                                                                   @RequestParam("destDocId") Integer destDocId,
                                                                   @RequestParam(value = "moveBefore", defaultValue = "true") boolean moveBefore)
            throws SQLException {
        // Only the folder is checked here; docId and destDocId go to the service as given.
        requireFolder(folderId);
        return ResponseEntity.ok(folderService.moveDocumentPosition(folderId, docId, destDocId, moveBefore));
    }

    /** The document is stored and analysed into the folder by a job, read through GET /jobs/{id}. */
    @PostMapping("/{folderId}/upload")
    public ResponseEntity<JobStoreStatus> upload(@PathVariable("folderId") Integer folderId, @RequestParam("file") MultipartFile file)
            throws Exception {
        requireFolder(folderId);
        // The job store is passed in so the helper can register the job there; the id it returns
        // is the one GET /jobs/{id} reads.
        long jobId = fileUploadHelper.processDocumentUpload(file, folderId, asyncJobStore);
        // 202 Accepted with QUEUED means the upload has not been processed yet; the status is set
        // here, not read back from the store.
        return ResponseEntity.accepted().body(new JobStoreStatus(jobId, AsyncJob.JobStatus.QUEUED.toString()));
    }

    private void requireFolder(Integer folderId) throws SQLException {
        // A null folder from the service means the id does not name a folder of the context
        // workspace.
        if (folderService.getFolder(folderId) == null) {
            throw new GenericNotFoundException("Folder " + folderId + " does not exist");
        }
    }

    /** An unknown folder, answered with its message. */
    @ExceptionHandler(GenericNotFoundException.class)
    public ResponseEntity<String> handleNotFound(GenericNotFoundException e) {
        // A handler in the controller takes precedence over the exception's @ResponseStatus, so
        // the body carries the exception message.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }

    /** A bad or duplicate folder name, an empty, refused or unsupported upload, answered with its message. */
    @ExceptionHandler({FolderException.class, GenericBadRequestException.class, FileUploadException.class, SecurityException.class})
    public ResponseEntity<String> handleBadRequest(Exception e) {
        // All four exception types get the same 400 answer with their message as body; other
        // exceptions, such as SQLException, are not handled here.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }
}
