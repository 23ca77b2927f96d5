package com.calvitra.folder.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.Folder;
import com.calvitra.dto.FolderInfo;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.service.FolderService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The folders of the context workspace: the list and one folder's documents to navigate into. Both
 * also take an add-in bearer token (BearerAllowedRoutes).
 */
@RestController
@RequestMapping("/folders")
@RequiredArgsConstructor
public class FolderController {

    private final FolderService folderService;
    private final ContextManagerService contextManagerService;

    @GetMapping("/list")
    public ResponseEntity<List<Folder>> list() throws SQLException {
        return ResponseEntity.ok(folderService.getFolders(contextManagerService.getContext().getWorkspaceId()));
    }

    @GetMapping("/navigation")
    public ResponseEntity<FolderInfo> navigation(@RequestParam("folderId") Integer folderId) throws Exception {
        if (folderService.getFolder(folderId) == null) {
            throw new GenericNotFoundException("Folder " + folderId + " does not exist");
        }
        return ResponseEntity.ok(folderService.getFolderInfo(folderId));
    }

    /** An unknown folder, answered with its message. */
    @ExceptionHandler(GenericNotFoundException.class)
    public ResponseEntity<String> handleNotFound(GenericNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }
}
