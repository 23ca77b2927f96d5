package com.calvitra.systemadmin.service;

import com.calvitra.aspect.AdvisoryLock;
import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.Context;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.folder.FolderRepository;
import com.calvitra.gate.GATEAnalyserService;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.usermanagement.Workspace;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("SystemAdminDocumentService")
public class DocumentService {
    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final WorkspaceRepository workspaceRepository;
    private final GATEAnalyserService gateAnalyserService;
    @Autowired
    @Lazy
    private DocumentService self;
    /**
     * Same text as the literal written to folder and workspace status.
     */
    private static final String COMPLETE = "Complete";

    @Autowired
    public DocumentService(final FolderRepository folderRepository,
                           final DocumentRepository documentRepository,
                           final WorkspacePropertiesRepository workspacePropertiesRepository,
                           final WorkspaceRepository workspaceRepository,
                           @Lazy final GATEAnalyserService gateAnalyserService) {
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.workspaceRepository = workspaceRepository;
        this.gateAnalyserService = gateAnalyserService;
    }

    //<editor-fold desc="reanalyseExampleFolders">

    /**
     * Perform reanalyse of all examples (as part of setup as a system admin)
     *
     * @param ctx - context holding the workspace id.
     * @throws SQLException
     */
    public void reanalyseExampleFolders(final Context ctx) throws SQLException {
        //Get root folders from folder repo
        List<Folder> rootFolders = folderRepository.getRootFolders(ctx.getWorkspaceId());
        //Use the first root folder as the examples folder
        Folder examplesFolder = rootFolders.get(0);


        //Get the sub folders of the examples folder and call reanalyse for each folder
        List<Folder> subFolders = folderRepository.getSubFolders(examplesFolder.getId());

        // Each subfolder is handled on its own; a failing folder is logged inside reanalyseFolder
        // and the rest still run. Workspace status is "Setup" during each folder and "Complete"
        // after it.
        for (Folder f : subFolders) {
            reanalyseFolder(f.getId(), "System", ctx, "Setup");
        }
    }
    //</editor-fold>


    //<editor-fold desc="ReanalyseFolder">

    /**
     * Reanalyse (and set status) on the given folder therein.
     *
     * @param folderId - folder id.
     * @param username - the user initiating reanalyse.
     * @param ctx      context
     * @param status   - Status to set.
     */
    public void reanalyseFolder(final int folderId,
                                final String username,
                                final Context ctx,
                                final String status) {

        // Every failure, including a folder that cannot be loaded, is logged and swallowed, so
        // callers never see an error.
        try {
            Folder folder = folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
            // The workspace id comes from the stored folder, and it is the id used for the status
            // updates and analysis.
            final int workspaceId = folder.getWorkspaceId();
            Workspace workspace = workspaceRepository.getWorkspaceDetails(workspaceId);

            log.info("Getting write lock - ReanalyseFolder. User : {}@{}, Request# {}",
                    username, Thread.currentThread().getId(), ctx.getDebugRequestId());
            // The context is set up before the locked overload runs, so work done there runs under
            // this user and workspace.
            ContextManager.initContext(username, workspace, ctx.getDebugRequestId());
            self.reanalyseFolder(folderId, username, status, folder, workspaceId);
        } catch (final Exception e) {
            log.error(CommonUtils.getStackTrace(e));
        }
    }

    /**
     * Reanalyse (and set status) for the given folder therein.
     *
     * @param folderId    - id of the folder.
     * @param username    - the user initiating reanalyse.
     * @param status      - Status to set.
     * @param folder      - The Folder object.
     * @param workspaceId - id of the workspace
     * @throws SQLException - Exceptions from database
     */
    @AdvisoryLock
    public void reanalyseFolder(final int folderId,
                                final String username,
                                final String status,
                                final Folder folder,
                                final int workspaceId) throws SQLException {

        // The finally block always returns workspace and folder status to "Complete" and clears
        // the reanalyse discovery flag, even when a document step throws SQLException.
        try {
            //Set workspace status to the given status
            workspacePropertiesRepository.setPropertyValue(workspaceId, WorkspaceProperties.STATUS, status);
            //Set folder status to the given status
            folderRepository.updateFolderStatus(folderId, status);

            List<VTDocument> docs = documentRepository.getDocumentsInFolder(folderId);

            // Documents are analysed one at a time, and the workspace and folder keep the given
            // status until the last one ends.
            for (final VTDocument doc : docs) {
                reanalyseDocument(username, status, folder, doc, workspaceId);
            }
        } finally {
            // Reset failures are only logged, so they never replace an exception already leaving
            // the try block.
            try {
                //Set workspace status to "COMPLETE"
                workspacePropertiesRepository.setPropertyValue(workspaceId, WorkspaceProperties.STATUS, "Complete");
                //Set folder status to "COMPLETE"
                folderRepository.updateFolderStatus(folderId, "Complete");
                //Set folder Discovery status to "false"
                folderRepository.setFolderReanalyseDiscovery(folderId, false);
            } catch (final Exception e) {
                log.error("Error reanalyzing folder: {}", CommonUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Reanalyse (and set status) on each document therein.
     *
     * @param username    - the user initiating reanalyse.
     * @param status      - Status to set.
     * @param folder      - The Folder object.
     * @param doc         - The doc to process
     * @param workspaceId - id of workspace
     * @throws SQLException - Exceptions from database
     */
    private void reanalyseDocument(final String username,
                                   final String status,
                                   final Folder folder,
                                   final VTDocument doc,
                                   final int workspaceId) throws SQLException {
        // A failed analysis is logged and the loop moves on to the next document; the finally
        // still marks this document "Complete".
        try {
            // The document carries the caller's status while it is analysed; a SQLException thrown
            // by this update skips analysis.
            documentRepository.updateDocumentStatus(doc.getId(), status);
            gateAnalyserService.analyseFileRouted(folder,
                    doc.getName(),
                    Integer.toString(2),
                    username,
                    workspaceId);

        } catch (final Exception e) {
            log.error(CommonUtils.getStackTrace(e));
        } finally {
            //Set document status to "COMPLETE"
            documentRepository.updateDocumentStatus(doc.getId(), COMPLETE);
        }
    }
    //</editor-fold>
}
