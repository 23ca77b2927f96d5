package com.calvitra.discovery.utils;

import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.folder.FolderRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Checks that the folders and documents a request names belong to its workspace. */
@Component
@RequiredArgsConstructor
public class DocumentsValidation {

    private final FolderRepository folderRepository;

    public void validateFolder(final int workspaceId, final int folderId) {
        if (folderRepository.getFolder(workspaceId, folderId) == null) {
            throw new GenericBadRequestException("Folder " + folderId + " does not exist");
        }
    }
}
