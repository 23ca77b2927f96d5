/*
 * Builds and edits a folder's statistics XML. createNewFolderStats starts a DocSet with one
 * creation Change. createChangeNode puts later changes in front, so getChangeNode can take the
 * last Change as the creation. setDocumentNode keeps one Document entry per id and per name.
 */
package com.calvitra.folder;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.utils.XMLUtils;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The statistics XML of a folder: a DocSet element holding a ChangeOverTime history (newest Change
 * first, the creation last) and one Document element (name, id) per analysed document.
 */
public final class FolderUtils {

    public static final String CHANGE_OVER_TIME = "ChangeOverTime";
    public static final String CHANGE = "Change";
    public static final int EVENT_FOLDER_CREATED = 11;

    private FolderUtils() {
    }

    public static Document createNewFolderStats(final String folderName) throws Exception {
        final Document doc = XMLUtils.newDocument();
        final Element docSet = doc.createElement("DocSet");
        docSet.setAttribute("name", folderName);
        doc.appendChild(docSet);
        final Element change = createChangeNode(docSet);
        change.setAttribute("EventFormat", "2");
        change.setAttribute("EventID", Integer.toString(EVENT_FOLDER_CREATED));
        change.setAttribute("Event", "Folder '" + folderName + "' created");
        return doc;
    }

    /** The ChangeOverTime element of the node, added to it when it has none. */
    public static Element createChangeOverTimeNode(final Element parentNode, final Document doc) {
        // Only direct children are checked, so a ChangeOverTime nested deeper is not reused; a new
        // one goes in as the first child.
        for (Node n = parentNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && CHANGE_OVER_TIME.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        final Element changeOverTime = doc.createElement(CHANGE_OVER_TIME);
        parentNode.insertBefore(changeOverTime, parentNode.getFirstChild());
        return changeOverTime;
    }

    /** A new Change, stamped with the time and the current user, put first in the history. */
    public static Element createChangeNode(final Element docSetNode) throws Exception {
        final Document doc = docSetNode.getOwnerDocument();
        final Element changeOverTime = createChangeOverTimeNode(docSetNode, doc);
        final Element change = doc.createElement(CHANGE);
        // The time comes from the default time zone and is written in XML Schema dateTime form,
        // which getChangeNodeCreationDate parses back.
        change.setAttribute("DateTime", DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
        final Context ctx = ContextManager.getContext();
        // With no context set for the thread, the change is attributed to "System".
        change.setAttribute("user", ctx == null ? "System" : ctx.getUsername());
        // Inserting before the first child keeps the newest change first; on an empty history,
        // insertBefore with a null reference appends.
        changeOverTime.insertBefore(change, changeOverTime.getFirstChild());
        return change;
    }

    /** The Change that created the folder: the oldest, last in the history. */
    public static Element getChangeNode(final Element docSetNode) {
        // getElementsByTagName walks all descendants in document order, so the last match is the
        // oldest Change. The call also adds an empty ChangeOverTime when there is none, which
        // changes the document.
        final NodeList changes = createChangeOverTimeNode(docSetNode, docSetNode.getOwnerDocument()).getElementsByTagName(CHANGE);
        return changes.getLength() == 0 ? null : (Element) changes.item(changes.getLength() - 1);
    }

    public static Date getChangeNodeCreationDate(final Element changeNode) throws Exception {
        // getAttribute returns "" for a missing attribute, so a missing node or timestamp gives
        // null instead of a parse error.
        if (changeNode == null || changeNode.getAttribute("DateTime").isEmpty()) {
            return null;
        }
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(changeNode.getAttribute("DateTime")).toGregorianCalendar().getTime();
    }

    /** Records a document in the stats: its Document element is replaced, or added at the end. */
    public static void setDocumentNode(final Document stats, final int docId, final String docName) {
        // Requires a DocSet element; the first one in the document is used.
        final Element docSet = (Element) stats.getElementsByTagName("DocSet").item(0);
        final NodeList docs = docSet.getElementsByTagName("Document");
        // The NodeList is live, so removing an element shifts later indices; walking backwards
        // avoids skipping one. Matching by id or by name drops both an old entry of this document
        // and any other entry with the same name: stats holding id 4 "a.docx" after
        // setDocumentNode(stats, 7, "a.docx") hold only id 7.
        for (int i = docs.getLength() - 1; i >= 0; i--) {
            final Element d = (Element) docs.item(i);
            if (d.getAttribute("id").equals(Integer.toString(docId)) || d.getAttribute("name").equals(docName)) {
                d.getParentNode().removeChild(d);
            }
        }
        final Element doc = stats.createElement("Document");
        doc.setAttribute("name", docName);
        doc.setAttribute("id", Integer.toString(docId));
        // The new entry always goes at the end of DocSet, so a replaced document moves to the end.
        docSet.appendChild(doc);
    }
}
