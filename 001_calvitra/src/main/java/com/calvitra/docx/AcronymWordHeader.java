/*
 * Single-method contract: an implementation adds its paragraphs to the given main part and returns
 * a main part for further writing.
 */
package com.calvitra.docx;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

/** Writes the report's opening paragraphs into the document. */
public interface AcronymWordHeader {

    MainDocumentPart addHeader(MainDocumentPart document);
}
