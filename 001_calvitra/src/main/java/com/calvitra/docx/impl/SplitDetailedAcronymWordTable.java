/*
 * Turns the extractor's acronym list into one or more docx4j tables of four equal-width columns.
 * It works through the list in chunks of splitAt. Each chunk becomes a fresh table whose first row
 * repeats the headings and whose later rows hold one acronym each.
 */
package com.calvitra.docx.impl;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.docx.AcronymWordTable;
import com.calvitra.docx.Config;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.model.table.TblFactory;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

/**
 * The detailed acronym table (acronym, definition, occurrences, first paragraph), split into
 * tables of at most splitAt acronyms, each opening with the heading row.
 */
public class SplitDetailedAcronymWordTable implements AcronymWordTable<AcronymExtractor, List<Tbl>> {

    static final String[] HEADINGS = {"Acronym", "Definition", "Occurrences", "First found in paragraph"};

    private final Config.TableConfig tableConfig;

    public SplitDetailedAcronymWordTable(final Config.TableConfig tableConfig) {
        this.tableConfig = tableConfig;
    }

    @Override
    public List<Tbl> fill(final int writableWidthTwips, final AcronymExtractor data) {
        final List<AcronymExtractor.Acronym> acronyms = data.getAcronyms();
        // Zero or a negative value is treated as 1, so the loop always advances. With 5 acronyms
        // and splitAt 2, the chunks are [0,2), [2,4) and [4,5), giving three tables of 3, 3 and 2
        // rows.
        final int splitAt = Math.max(1, tableConfig.splitAt());
        final List<Tbl> tables = new ArrayList<>();
        // One table at least, so a document without acronyms still shows the heading row.
        int start = 0;
        do {
            // A view of the list, not a copy. The upper bound is clamped, so the last chunk may be
            // shorter and an empty list gives an empty chunk.
            final List<AcronymExtractor.Acronym> part = acronyms.subList(start, Math.min(acronyms.size(), start + splitAt));
            // One extra row holds the headings. Each column gets an equal integer share of the
            // width, so 9000 twips gives 2250 per column.
            final Tbl table = TblFactory.createTable(part.size() + 1, HEADINGS.length, writableWidthTwips / HEADINGS.length);
            fillRow((Tr) table.getContent().get(0), HEADINGS);
            for (int i = 0; i < part.size(); i++) {
                final AcronymExtractor.Acronym acronym = part.get(i);
                // Row i+1 is used because row 0 holds the headings. A null definition shows as an
                // empty cell, and firstParagraph is shown counting from 1, so 0 prints as 1.
                fillRow((Tr) table.getContent().get(i + 1), new String[]{acronym.acronym(), acronym.definition() == null ? "" : acronym.definition(),
                        String.valueOf(acronym.occurrences()), String.valueOf(acronym.firstParagraph() + 1)});
            }
            tables.add(table);
            start += splitAt;
        } while (start < acronyms.size());
        return tables;
    }

    private static void fillRow(final Tr row, final String[] values) {
        for (int c = 0; c < values.length; c++) {
            // Cells may come wrapped in a JAXBElement, so they are unwrapped first. The cell's
            // existing content is cleared so it ends up with exactly one paragraph. The row must
            // hold at least as many cells as there are values.
            final Tc cell = (Tc) XmlUtils.unwrap(row.getContent().get(c));
            cell.getContent().clear();
            cell.getContent().add(AcronymDocUtils.createP(values[c], null));
        }
    }
}
