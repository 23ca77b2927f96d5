/*
 * Static helpers that build docx4j WordprocessingML objects for the acronym reports. Every object
 * comes from one shared WML object factory. createP yields a paragraph holding exactly one run
 * with one text element.
 */
package com.calvitra.docx.impl;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

/** Building blocks of the acronym Word reports. */
public final class AcronymDocUtils {

    /**
     * A single factory from docx4j's JAXB context serves every call.
     */
    private static final ObjectFactory FACTORY = Context.getWmlObjectFactory();

    private AcronymDocUtils() {
    }

    /** A paragraph of the text, in the named paragraph style (none when the style is null). */
    public static P createP(final String text, final String style) {
        final P p = FACTORY.createP();
        // Without a style the paragraph gets no properties element, so Word applies the document's
        // default paragraph style.
        if (style != null) {
            final PPr pPr = FACTORY.createPPr();
            final PPrBase.PStyle pStyle = FACTORY.createPPrBasePStyle();
            pStyle.setVal(style);
            pPr.setPStyle(pStyle);
            p.setPPr(pPr);
        }
        final Text t = FACTORY.createText();
        t.setValue(text);
        // xml:space preserve makes Word keep leading, trailing and repeated spaces in the text.
        t.setSpace("preserve");
        final R r = FACTORY.createR();
        r.getContent().add(t);
        p.getContent().add(r);
        return p;
    }
}
