/*
 * Records folder deletions and moves as "Change" entries in the XML statistics kept on folders,
 * and lists a doc set's Document nodes in the order of a document list. deleteFolder writes the
 * delete event and then deletes the folder on one connection, which is committed if both steps
 * succeed and rolled back if either throws. A child folder's delete event goes into its parent's
 * statistics. A root folder's statistics, with the event added, are copied into the workspace
 * archive statistics. moveFolder keeps retrying the parent change with a numbered name suffix
 * while the database reports a unique-key violation.
 */
package com.calvitra.docset;

import com.calvitra.common.ContextManager;
import com.calvitra.common.DatabaseConnectionUtils;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.Context;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.FolderUtils;
import com.calvitra.gate.GATEAnalyserService;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.workspace.DocSetStatistics;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Slf4j
public class DocSet {

    /**
     * Names of the attributes written on Change nodes and of the elements read from the statistics
     * XML.
     */
    public static final String EVENT_FORMAT = "EventFormat";
    public static final String EVENT_ID = "EventID";
    public static final String EVENT = "Event";
    public static final String QUALITY = "quality";
    public static final String DOCUMENT = "Document";
    public static final String DOC_SET = "DocSet";

    TermListManager manager;
    GATEAnalyserService gateAnalyserService;
    FolderRepository folderRepository;
    DocumentRepository documentRepository;

    public DocSet(TermListManager manager, GATEAnalyserService gateAnalyserService,
                  FolderRepository folderRepository, DocumentRepository documentRepository){
        this.manager = manager;
        this.gateAnalyserService = gateAnalyserService;
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
    }

    /**
     * Builds the delete event and inserts it into changeOverTimeNode. The description lists the
     * direct subfolders from the store and the name of every Document element under
     * deleteFolderNode. For example, folder 'A' with subfolder 'B' and document d1 gives "Folder
     * 'A' deleted, containing: <br />Folder 'B'<br />d1<br />". The event carries the current
     * time, the context user, format 2 and event id 13. Its quality is copied from the deleted
     * folder's DocSet node.
     */
    private static Element createDeleteFolderActivityNode(Element deleteFolderNode,
                                                          Folder folder,
                                                          Element changeOverTimeNode) throws Exception {
        final Context ctx = ContextManager.getContext();
        final String userName = ctx.getUsername();
        String descriptionString = "Folder '" + folder.getName() + "' deleted";

        List<Folder> subFolders = new DocumentStore().getSubFolders(folder.getId());
        NodeList docNodes = deleteFolderNode.getElementsByTagName("Document");

        // The "containing" heading is added only when at least one subfolder or document follows
        // it.
        if (docNodes.getLength() >= 1 || !subFolders.isEmpty()) {
            descriptionString = descriptionString + ", containing: <br />";
        }

        for (Folder f : subFolders) {
            descriptionString = descriptionString + "Folder '" + f.getName() + "'<br />";
        }

        for (int i = 0; i < docNodes.getLength(); i++) {
            Element docNode = (Element) docNodes.item(i);

            if (docNode.getNodeType() == Node.ELEMENT_NODE &&
                    docNode.getNodeName().equals("Document")) {

                String currDocName = docNode.getAttribute("name");
                descriptionString += currDocName + "<br />";
            }
        }

        final XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());

        final Element versionNode = changeOverTimeNode.getOwnerDocument().createElement("Change");
        versionNode.setAttribute("DateTime", calendar.toXMLFormat());
        versionNode.setAttribute("user", userName);
        versionNode.setAttribute(EVENT_FORMAT, "2");
        versionNode.setAttribute(EVENT_ID, Integer.toString(13));
        versionNode.setAttribute(EVENT, descriptionString);
        versionNode.setAttribute(QUALITY, deleteFolderNode.getAttribute(QUALITY));
        // Inserting before the first child puts the newest change first. If the node is empty,
        // getFirstChild is null and the DOM appends instead.
        changeOverTimeNode.insertBefore(versionNode, changeOverTimeNode.getFirstChild());
        return versionNode;
    }

    /**
     * Reports the outcome as true or false instead of throwing, and logs the stack trace on
     * failure. The statistics update runs first, on the same connection, while the folder can
     * still be loaded from the store.
     */
    public static boolean deleteFolder(int folderId){
        Connection con = null;
        try {
            con = DatabaseConnectionUtils.getDatabaseConnection(false);
            DocumentStore ds = new DocumentStore(false, folderId);
            deleteFolderUpdateStats(folderId, con);
            ds.deleteFolderExternalTX(folderId, con);
            DbUtils.commitAndCloseQuietly(con);
            return true;
        } catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            DbUtils.rollbackAndCloseQuietly(con);
            return false;
        }
    }

    /**
     * Chooses where the delete event lives. For a child folder, the event is added to the parent's
     * statistics and the parent is saved. For a root folder (null parent), the event is added to
     * the folder's own DocSet, which is then copied into the workspace archive statistics.
     */
    private static void deleteFolderUpdateStats(int folderId, Connection con) throws Exception {
        final Context ctx = ContextManager.getContext();
        final DocumentStore store = new DocumentStore(false, con);
        final Folder folder = store.getFolder(folderId);

        final Document folderStats = folder.getStatsAsDoc();
        // The first DocSet element of the folder's own statistics supplies both the deleted
        // document names and the quality value, even when the event is written to the parent.
        final Element docSetNode = (Element)folderStats.getElementsByTagName("DocSet").item(0);

        try {
            if(folder.getParentId() != null){
                final Folder parentFolder = store.getFolder(folder.getParentId());
                final Document parentStats = parentFolder.getStatsAsDoc();
                final Element parentNode = (Element) parentStats.getElementsByTagName(DOC_SET).item(0);

                Element changeOverTimeNode = FolderUtils.createChangeOverTimeNode(parentNode, parentStats);
                createDeleteFolderActivityNode(docSetNode, folder, changeOverTimeNode);
                parentFolder.setStats(XMLUtils.convertDocToString(parentStats, false));
                store.updateFolder(parentFolder);

            } else{
                final Element changeOverTimeNode = FolderUtils.createChangeOverTimeNode(docSetNode, folderStats);
                createDeleteFolderActivityNode(docSetNode, folder, changeOverTimeNode);

                // The change-over-time node may come back detached. It is appended here so the
                // copied DocSet includes the new event.
                if (changeOverTimeNode.getParentNode() == null) {
                    docSetNode.appendChild(changeOverTimeNode);
                }

                final Document archiveStatsDoc = DocSetStatistics.getArchiveStats().asDocument();

                final Element archiveDocSetStatsNode = (Element) archiveStatsDoc.getElementsByTagName("ArchiveDocSetStatistics").item(0);
                // A deep importNode is needed because DOM nodes cannot be appended across
                // documents; the copy carries the whole DocSet subtree.
                final Element movedDocSetNode = (Element) archiveStatsDoc.importNode(docSetNode, true);

                archiveDocSetStatsNode.appendChild(movedDocSetNode);

                final DocSetStatistics.File archiveDssOutFile = new DocSetStatistics().new File(archiveStatsDoc);
                DocSetStatistics.saveArchiveStats(archiveDssOutFile, ctx.getWorkspaceId(), con);

            }
        } catch (Exception e) {
            log.debug("Error updating folder statistics", e);
            // Wrapping and rethrowing makes deleteFolder roll back the shared connection, so the
            // folder is not deleted without its event.
            throw new Exception(e);
        }
    }

    /**
     * Note that moveFolder alters the folder name in the db if it conflicts with a pre-existing folder in the new
     * parent folder, so the Folder may be renamed when moved.
     */
    public static String moveFolder(int folderId, Integer newParentFolderId) throws Exception {

        // Each attempt uses a fresh store and connection, reloads the folder, sets the new parent,
        // adds the history entry and commits. A failure whose cause is SQLState 23505 (unique
        // violation) is rolled back and retried with the next suffix. For example, if the target
        // already holds 'Reports' and 'Reports(1)', the third attempt stores 'Reports(2)'.
        boolean attemptMove = true;
        int folderUniqueNumber = 0;
        String folderName = null;
        String newParentName = null;
        while (attemptMove) {
            final DocumentStore ds = new DocumentStore(false);
            final Folder folder = ds.getFolder(folderId);

            // The base name is taken from the first load only, so every retry appends a single
            // "(n)" to the original name.
            folderName = folderName == null ? folder.getName(): folderName;
            // A null new parent means the root level, which is named "Root" in the event and the
            // result.
            newParentName = newParentFolderId != null ? ds.getFolder(newParentFolderId).getName() : "Root";

            try {
                folder.setParentId(newParentFolderId);
                if (folderUniqueNumber > 0){
                    folder.setName(folderName + "(" + folderUniqueNumber + ")");
                }
                // The history is added after the rename, so the event text shows the suffixed
                // name.
                addMoveFolderChangeHistory(folder, newParentName);
                ds.updateFolder(folder);
                ds.commitChanges();
                attemptMove = false;

            } catch (Exception e) {

                ds.rollBackChanges();

                if (!(e.getCause() instanceof SQLException) || !((SQLException)e.getCause()).getSQLState().equals("23505")) {
                    log.debug("Error moving folder", e);
                    throw e;
                }
                else {
                    folderUniqueNumber += 1;
                }
            } finally {
                // Runs after success and after failure, so no attempt leaves its connection open.
                DbUtils.closeQuietly(ds.getDatabaseConnection());
            }
        }

        // Rebuilds the final name from the base name and the last suffix tried, matching what was
        // stored.
        folderName = folderName + (folderUniqueNumber > 0 ? "(" + folderUniqueNumber + ")" : "");

        return "Moved Folder '" + folderName + "' to '" + newParentName + "'";

    }

    /**
     * Adds event id 16 to the folder's own DocSet history and writes the statistics back onto the
     * Folder object only. Nothing is saved here; moveFolder persists it with updateFolder.
     */
    public static void addMoveFolderChangeHistory(Folder folder, String newParentName) throws Exception {
        try {
            final Document folderStats = folder.getStatsAsDoc();
            final Element docSetNode = (Element) folderStats.getElementsByTagName("DocSet").item(0);

            final Element versionNode = FolderUtils.createChangeNode(docSetNode);
            versionNode.setAttribute(EVENT_FORMAT, "2");
            versionNode.setAttribute(EVENT_ID, Integer.toString(16));
            versionNode.setAttribute(EVENT, "Folder '" + folder.getName() + "' moved to '" + newParentName + "'");
            versionNode.setAttribute(QUALITY, docSetNode.getAttribute(QUALITY));
            folder.setStats(XMLUtils.convertDocToString(folderStats, false));
        } catch (Exception e) {
            log.debug("Error adding move change history", e);
            throw e;
        }
    }

    /**
     * Returns the document nodes of the doc set keyed by name, in the order of the given document list.
     * If no document list is passed in, the documents of the folder are loaded from the document store.
     */
    public static LinkedHashMap<String, Element> getOrderedDocumentNodes(Element docSetNode, int folderId, List<VTDocument> docList) throws Exception{
        NodeList docNodeList = docSetNode.getElementsByTagName(DOCUMENT);
        LinkedHashMap<String, Element> sortedDocNodes = new LinkedHashMap<String, Element>();
        Map<String, Element> docNodes = new HashMap<String, Element>();

        // Adding nodes to a map in O(n)
        for(int j = 0, docNodeListLength = docNodeList.getLength(); j < docNodeListLength; j++){
            final Element docNode = (Element) docNodeList.item(j);
            // If two Document nodes share a name, the later one replaces the earlier in this map.
            docNodes.put(docNode.getAttribute("name"), docNode);
        }

        docList = docList == null?  new DocumentStore().getDocumentsInFolder(folderId): docList;
        for(VTDocument doc: docList){
            // Documents with no matching node are skipped, and nodes whose name is not in the list
            // are left out. A name repeated in the list keeps its first position, because
            // LinkedHashMap keeps the original insertion order.
            if(docNodes.get(doc.getName()) != null){
                sortedDocNodes.put(doc.getName(), docNodes.get(doc.getName()));
            }

        }
        return sortedDocNodes;

    }
}
