package com.calvitra.nextgen.service;

import java.io.File;
import java.util.Map;

import org.docx4j.Docx4J;
import org.docx4j.docProps.custom.ObjectFactory;
import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.springframework.stereotype.Service;

/**
 * Local service responsible for writing custom document properties into a DOCX file.
 */
@Service
public class DocxCustomPropertyWriterService {

    /**
     * Every property written here gets this same FMTID.
     */
    private static final String FMTID = "{D5CDD505-2E9C-101B-9397-08002B2CF9AE}";
    private static final ObjectFactory FACTORY = new ObjectFactory();

    /**
     * Writes the given custom properties into a DOCX file.
     *
     * <p>If the DOCX already has a Custom Properties part, existing entries are preserved.</p>
     *
     * @param docxFile   The DOCX file to update. Modified in place.
     * @param properties Map of property names to string values to write.
     * @throws Docx4JException if the file cannot be opened or saved.
     */
    public void writeProperties(File docxFile, Map<String, String> properties)
            throws Docx4JException {
        // An empty map returns before loading, so the file is not rewritten.
        if (properties.isEmpty()) {
            return;
        }

        WordprocessingMLPackage pkg = Docx4J.load(docxFile);

        // A package without a custom properties part gets a new one, registered with the package
        // so it is saved along with it.
        DocPropsCustomPart customPart = pkg.getDocPropsCustomPart();
        if (customPart == null) {
            customPart = new DocPropsCustomPart();
            pkg.addTargetPart(customPart);
        }

        Properties props = (Properties) customPart.getJaxbElement();
        if (props == null) {
            props = FACTORY.createProperties();
            customPart.setJaxbElement(props);
        }

        // New PIDs start at 2 and continue after the existing properties
        int pid = 2 + props.getProperty().size();

        // Each entry is appended, and nothing here looks up or replaces an existing property with
        // the same name. For example, with 3 existing properties new entries get PIDs 5, 6 and so
        // on.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Properties.Property prop = FACTORY.createPropertiesProperty();
            prop.setFmtid(FMTID);
            prop.setPid(pid++);
            prop.setName(entry.getKey());
            prop.setLpwstr(entry.getValue());
            props.getProperty().add(prop);
        }

        // Saves over the same file the package was loaded from.
        pkg.save(docxFile);
    }

    /**
     * Checks whether the DOCX file already contains a custom property with the given name.
     *
     * @param docxFile The DOCX file to inspect.
     * @param key      The property name to look for.
     * @return {@code true} if the property is already present.
     * @throws Docx4JException if the file cannot be opened.
     */
    public boolean hasProperty(File docxFile, String key) throws Docx4JException {
        WordprocessingMLPackage pkg = Docx4J.load(docxFile);
        DocPropsCustomPart customPart = pkg.getDocPropsCustomPart();
        // A missing part and a missing element both mean no property. Names compare
        // case-sensitively.
        if (customPart == null || customPart.getJaxbElement() == null) {
            return false;
        }
        return customPart.getJaxbElement().getProperty().stream()
                .anyMatch(p -> key.equals(p.getName()));
    }

}
