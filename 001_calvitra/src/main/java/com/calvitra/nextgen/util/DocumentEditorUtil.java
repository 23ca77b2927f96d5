package com.calvitra.nextgen.util;

import com.calvitra.nextgen.domain.HtmlEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.Docx4J;
import org.docx4j.convert.in.xhtml.FormattingOption;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

/**
 * Static helpers that move documents between DOCX and a restricted XHTML form, using docx4j for
 * the Word side and jsoup for sanitising and restyling.
 */
public class DocumentEditorUtil {
    /* Regex examples: &H123; &HAB3; &rho; &chi; &eta; */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("(&\\S+?;)");
    private static final String TABLE = "table";
    private static final String STYLE = "style";
    private static final String APTOS = "Aptos";
    private static final String[] SUPPORTED_TAGS = {"p", "h1", "h2", "h3", "h4", "h5", "h6"};
    private static final String BORDER_STYLE = "border: 1px solid black;";
    private static final String TABLE_STYLE = "border-collapse: collapse;";
    private static final String BASE_STYLE = "margin: 0; padding: 0;";
    private static final String BASE_STYLE_WITH_FONT = BASE_STYLE + " font-family: %s, sans-serif;";
    private static final String STYLE_SEPARATOR = "; ";
    private static final int MAX_HEADING_LEVEL = 6;
    private static final String NON_BREAKING_SPACE = "&nbsp;";
    private static final String TEXT_ALIGN = "text-align";
    private static final String DATA_ALIGN = "data-align";
    private static final String[] WHITELISTED_TAGS = {"h1", "h2", "h3", "h4", "h5", "h6", TABLE, "thead", "tbody", "tfoot", "tr", "td", "th", "caption"};
    private static final String[] NON_WHITELISTED_TAGS = {"br"};
    private static final String[] STYLED_TAGS = {"p", "span", "em", "strong", "ul", "ol", "li", TABLE, "thead", "tbody", "tfoot", "tr", "td", "th"};
    private static final String[] HEADING_TAGS = {"h1", "h2", "h3", "h4", "h5", "h6"};
    private static final String DATA_OUTLINE_ITEM_ID = "data-outline-item-id";
    private static final String IMG = "img";
    private static final String ALT = "alt";
    private static final String TITLE_ATTR = "title";
    private static final String DEFAULT_STYLE_NAME = "Normal";

    private DocumentEditorUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, because "%02x" prints a negative
     * byte as its unsigned value (0xAB gives "ab"). A null input throws NullPointerException.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public static String convertDocxToHtml(InputStream inputStream) throws Docx4JException, IOException {
        // Load DOCX directly from InputStream
        WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inputStream);

        // Ensure "Normal" style exists
        ensureNormalStyleExists(wordMLPackage);

        HTMLSettings htmlSettings = Docx4J.createHTMLSettings();
        htmlSettings.setOpcPackage(wordMLPackage);
        // An empty image folder makes docx4j write each picture inline as a data URI
        htmlSettings.setImageDirPath("");

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Docx4J.toHTML(htmlSettings, out, Docx4J.FLAG_EXPORT_PREFER_XSL);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The result is a single <body> element holding only safelisted tags and attributes. Entity
     * references are normalised both before and after jsoup so that its own re-escaping is undone.
     */
    public static String cleanXhtml(String xhtml) {
        // Configure Jsoup safelist to allow only necessary tags and attributes
        Safelist whitelist = Safelist.basic();

        for (String tag : WHITELISTED_TAGS) {
            whitelist.addTags(tag);
        }

        for (String tag : NON_WHITELISTED_TAGS) {
            // Safelist.basic allows <br>, so this removal has to follow the additions. jsoup then
            // drops the tag and keeps the surrounding text.
            whitelist.removeTags(tag);
        }

        for (String tag : STYLED_TAGS) {
            whitelist.addAttributes(tag, STYLE);
        }

        for (String tag : HEADING_TAGS) {
            // Headings are not in STYLED_TAGS, so their style attribute is granted here together
            // with the outline id.
            whitelist.addAttributes(tag, DATA_OUTLINE_ITEM_ID, STYLE);
        }

        whitelist.addTags(IMG);
        whitelist.addAttributes(IMG, "src", ALT, TITLE_ATTR, "width", "height", DATA_ALIGN);


        // Configure output settings
        Document.OutputSettings outputSettings = new Document.OutputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .charset(StandardCharsets.UTF_8)
                .prettyPrint(false);

        // Sanitize and return the XHTML
        xhtml = htmlToXmlEntities(xhtml);
        xhtml = Jsoup.clean(xhtml, "", whitelist, outputSettings);

        // Clean up entities again since jsoup modifies some
        xhtml = htmlToXmlEntities(xhtml);
        // Makes the returned string one element even when the cleaned fragment has several
        // top-level siblings.
        xhtml = "<body>" + xhtml + "</body>";

        return xhtml;
    }

    /**
     * Rewrites every "&name;" run, meaning the shortest non-whitespace text from & to the next ;,
     * using HtmlEntity's code for the name. When there is no code, it unescapes as HTML4 and then
     * escapes as XML 1.1, so "&rho;" becomes the literal ρ and "&foo;" becomes "&amp;foo;". An &
     * with whitespace before any ; is left as is.
     */
    public static String htmlToXmlEntities(String html) {
        StringBuilder stringBuilder = new StringBuilder();
        Matcher matcher = ENTITY_PATTERN.matcher(html);

        while (matcher.find()) {
            // group(1) is the whole match, and the substring strips the & and the ;, so "&rho;" is
            // looked up as "rho".
            String replacement = HtmlEntity.codeFor(matcher.group(1).substring(1, matcher.group(1).length() - 1));

            if (replacement == null) {
                replacement = htmlEntityToXmlEntity(matcher.group(1));
            }

            // Appending the replacement directly, rather than passing it to appendReplacement,
            // keeps any $ or \ in it from being read as a group reference.
            matcher.appendReplacement(stringBuilder, "");
            stringBuilder.append(replacement);
        }

        matcher.appendTail(stringBuilder);
        return stringBuilder.toString();
    }

    /* WARNING: Will convert other encoded entities back and forth too, like &#60;badtag&#62;malicious code goes here&#60;/badtag&#62; */
    private static String htmlEntityToXmlEntity(String html) {
        // Convert HTML entities to Unicode characters and then escape them for XML
        return StringEscapeUtils.escapeXml11(StringEscapeUtils.unescapeHtml4(html));
    }

    /**
     * Builds an A4 portrait package. The Aptos mapping is registered on the importer class, so it
     * applies to every importer and not just this one. Images are kept only when supportImages is
     * true.
     */
    public static WordprocessingMLPackage createDocxFromHtml(String html, boolean supportImages) throws Docx4JException {
        WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage(PageSizePaper.A4, false);
        XHTMLImporterImpl.addFontMapping(APTOS, APTOS);
        XHTMLImporterImpl xhtmlImporter = new XHTMLImporterImpl(wordMLPackage);

        // CLASS_PLUS_OTHER lets the HeadingN classes added in formatHtmlForWord take effect
        // alongside the inline styles.
        xhtmlImporter.setParagraphFormatting(FormattingOption.CLASS_PLUS_OTHER);

        // Clean XHTML before importing
        String cleanedHtml = cleanXhtml(html);
        // &nbsp; is not one of XML's predefined entities, so any left in the markup become plain
        // spaces before the importer parses it.
        String cleanedFormattedHtml = formatHtmlForWord(cleanedHtml, APTOS, supportImages)
                .replace(NON_BREAKING_SPACE, " ");

        wordMLPackage.getMainDocumentPart().getContent().addAll(
            xhtmlImporter.convert(cleanedFormattedHtml, null)
        );

        return wordMLPackage;
    }

    /**
     * Order matters. Styles on p and h1-h6 are reset before heading classes and table borders are
     * appended. Images run last, so a <p> created around an image gets only the alignment and not
     * the base style.
     */
    public static String formatHtmlForWord(String html, String fontFamily, boolean supportImages) {
        Document doc = Jsoup.parse(html);
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

        // Remove unnecessary <br> elements
        doc.select("br").remove();

        // Wrap orphaned <li> elements inside <ul>
        wrapOrphanListItems(doc);

        String baseStyle = createBaseStyle(fontFamily);
        for (String tag : SUPPORTED_TAGS) {
            for (Element el : doc.select(tag)) {
                // Extract existing text-align if present
                String textAlign = extractTextAlign(el.attr(STYLE));
                // Every other declaration is discarded. With Aptos, "color: red; text-align:
                // center" becomes "margin: 0; padding: 0; font-family: Aptos, sans-serif;
                // text-align: center".
                el.attr(STYLE, baseStyle);
                if (!textAlign.isEmpty()) {
                    appendStyleAttribute(el, textAlign);
                }
            }
        }

        styleHeadingsAndTables(doc);

        if (supportImages) {
            styleImages(doc);
        } else {
            doc.select(IMG).remove();
        }

        return doc.html();
    }

    /**
     * select() is evaluated once up front. Items already moved into a new <ul> then have it as
     * parent and are skipped. Gathering stops at the first sibling that is not an <li>, so a run
     * broken by another element yields two lists.
     */
    private static void wrapOrphanListItems(Document doc) {
        for (Element li : doc.select("li")) {
            Element parent = li.parent();

            // If the parent is NOT <ul> or <ol>, wrap this <li> and subsequent <li> in <ul>
            if (parent != null && !parent.tagName().equals("ul") && !parent.tagName().equals("ol")) {
                li.wrap("<ul></ul>");
                // wrap() puts the <ul> where the <li> stood, so its next sibling is the <li> that
                // followed.
                Element ul = li.parent();

                // Move subsequent sibling <li> elements inside the same <ul>
                Element next = ul.nextElementSibling();
                while (next != null && next.tagName().equals("li")) {
                    Element following = next.nextElementSibling();
                    ul.appendChild(next);
                    next = following;
                }
            }
        }
    }

    private static void styleHeadingsAndTables(Document doc) {
        for (int i = 1; i <= MAX_HEADING_LEVEL; i++) {
            final int headingLevel = i;
            doc.select("h" + headingLevel).forEach(element -> element.addClass("Heading" + headingLevel));
        }

        // Table styling
        doc.select(TABLE).forEach(element -> appendStyleAttribute(element, TABLE_STYLE));
        doc.select("th").forEach(element -> appendStyleAttribute(element, BORDER_STYLE));
        doc.select("td").forEach(element -> appendStyleAttribute(element, BORDER_STYLE));
    }

    private static void appendStyleAttribute(Element element, String styleToAdd) {
        String existingStyle = element.attr(STYLE);
        if (existingStyle.isEmpty()) {
            element.attr(STYLE, styleToAdd);
        } else {
            // Avoids a doubled semicolon: "a: 1;" plus "b: 2" gives "a: 1; b: 2", and "a: 1" gives
            // the same.
            String separator = existingStyle.endsWith(";") ? " " : STYLE_SEPARATOR;
            element.attr(STYLE, existingStyle + separator + styleToAdd);
        }
    }

    /**
     * data-align is removed from every image, even when empty. Only a non-empty value moves onto
     * the enclosing or new <p>, which then aligns the whole paragraph.
     */
    private static void styleImages(Document doc) {
        doc.select(IMG).forEach(img -> {
            // Get the data-align attribute
            String dataAlign = img.attr(DATA_ALIGN);
            // Remove the data-align attribute
            img.removeAttr(DATA_ALIGN);

            if (!dataAlign.isEmpty()) {
                // Create a new style attribute with the align value
                String alignmentStyle = "text-align: " + dataAlign;

                // Check if the image is inside a <p> tag
                Element parent = img.parent();
                if (parent != null && "p".equals(parent.tagName())) {
                    // Append the alignment style to the <p> tag instead
                    appendStyleAttribute(parent, alignmentStyle);
                } else {
                    // Wrap the image in a <p> tag since it is not in one
                    img.wrap("<p></p>");
                    appendStyleAttribute(img.parent(), alignmentStyle);
                }
            }
        });
    }

    /**
     * Returns the first declaration starting with "text-align", trimmed and without its semicolon,
     * or "" when there is none. For example, "color: red; text-align: center;" yields "text-align:
     * center".
     */
    private static String extractTextAlign(String style) {
        if (style == null || style.isEmpty()) {
            return "";
        }
        for (String part : style.split(";")) {
            part = part.trim();
            if (part.startsWith(TEXT_ALIGN)) {
                return part;
            }
        }
        return "";
    }

    /**
     * The family is inserted unquoted, and a null or blank value omits font-family.
     */
    private static String createBaseStyle(String fontFamily) {
        if (fontFamily != null && !fontFamily.trim().isEmpty()) {
            return String.format(BASE_STYLE_WITH_FONT, fontFamily);
        } else {
            return BASE_STYLE;
        }
    }

    public static byte[] convertHtmlToDocxBytes(String html) throws Docx4JException, IOException {
        WordprocessingMLPackage wordMLPackage = createDocxFromHtml(html, false);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            Docx4J.save(wordMLPackage, byteArrayOutputStream, Docx4J.FLAG_SAVE_ZIP_FILE);
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Does nothing when the package has no style part. Styles without a type are removed even when
     * "Normal" is present. The check matches style ids, not display names, and a missing one is
     * inserted first in the list.
     */
    private static void ensureNormalStyleExists(WordprocessingMLPackage pkg) {
        StyleDefinitionsPart stylesPart = pkg.getMainDocumentPart().getStyleDefinitionsPart();
        if (stylesPart == null || stylesPart.getJaxbElement() == null) {
            return;
        }

        Styles styles = (Styles) stylesPart.getJaxbElement();

        // Drop styles without a type
        styles.getStyle().removeIf(s -> s.getType() == null);

        // Check if "Normal" style exists
        boolean normalStyleExists = styles.getStyle().stream()
                .anyMatch(s -> DEFAULT_STYLE_NAME.equals(s.getStyleId()));

        if (!normalStyleExists) {
            // Add a new "Normal" style
            styles.getStyle().add(0, createNormalStyle());
        }
    }


    /**
     * A default paragraph style with no run or paragraph properties.
     */
    private static Style createNormalStyle() {
        Style style = new Style();
        style.setType("paragraph");
        style.setStyleId(DEFAULT_STYLE_NAME);
        style.setDefault(true);

        Style.Name name = new Style.Name();
        name.setVal(DEFAULT_STYLE_NAME);
        style.setName(name);

        return style;
    }
}
