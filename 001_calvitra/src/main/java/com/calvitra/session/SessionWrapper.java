package com.calvitra.session;

import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.VTDocument;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Answers document and document-set name parameters by loading the names from the id parameters.
 * Each name is cached for the life of the wrapper.
 */
@Slf4j
public class SessionWrapper extends HttpServletRequestWrapper {

	String _docName=null;
	String _docSetName=null;
	static List<String> docNameParams = Arrays.asList("docref", "doc", "document", "docname");
	static List<String> docSetParams = Arrays.asList("docset", "docsetname");

	public SessionWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	* Resolves document and document set names from their id parameters;
	* any other parameter is read from the wrapped request.
	*/
	@Override
	public String getParameter(String name) {

		// Some get requests contain the parameter documentId rather than docId and 
		// in such instances we should take preference. This is placed at the
		// top in case the request included a docId parameter but a different 
		// documentId
		
		if (docNameParams.contains(name.toLowerCase())) {
			// Only a found name is cached, so a null result triggers a new lookup on every call.
			if (_docName==null) {

			 	DocumentStore ds = new DocumentStore();
				Integer docId = null;
				try {
					if (super.getParameter("documentId")!=null && !super.getParameter("documentId").isEmpty()) {
						// A non-numeric id yields null, like any other lookup failure.
						docId = Integer.parseInt(super.getParameter("documentId"));
					} else if (super.getParameter("docId")!=null && !super.getParameter("docId").isEmpty()) {
						docId = Integer.parseInt(super.getParameter("docId"));
					}
				} catch (NumberFormatException e) {
					return null;
				}
				if (docId==null) return null;
				try {
					// Any lookup failure, or a missing document, yields null.
					VTDocument doc = ds.getDocument(docId);
					_docName = (doc != null ? doc.getName() : null);
				} catch(Exception e) {
					_docName = null;
				}
			}
			return (_docName);
		} else if (docSetParams.contains(name.toLowerCase())) {
			if (_docSetName==null) {
				DocumentStore ds = new DocumentStore();
				// A missing or empty docSetId yields null with no lookup.
				if (super.getParameter("docSetId")==null || super.getParameter("docSetId").isEmpty()) return null;
				int folderId;
				try {
					folderId = Integer.parseInt(super.getParameter("docSetId"));
				} catch (NumberFormatException e) {
					return null;
				}
				try {
			 		// Any failure here is logged at debug level and yields null.
			 		_docSetName = ds.getFolder(folderId).getName();
				} catch(Exception e) {
					log.debug("Failed to get folder name", e);
					_docSetName = null;
				}
			}
			return(_docSetName);
		} else {
			// Every other parameter name is read from the wrapped request unchanged.
			return super.getParameter(name);
		}
	}
}
