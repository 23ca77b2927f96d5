/*
 * Converts proposal outlines between two forms: a nested tree of volumes, sections and
 * subsections, and a flat list in which each entry carries a depth level and a running order
 * index. It also renders outline items as HTML for a writing editor. toFlat walks the tree
 * depth-first, giving volumes level 1 and each nesting step one more level. toHierarchical
 * rebuilds the tree from list order alone and expects each level-1 entry to be followed directly
 * by its descendants. buildStartWritingHtml emits a heading per item plus that item's non-blank
 * notes, which it reads through a parser supplied by the caller.
 */
package com.calvitra.proposaloutline.converter;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineSectionDto;
import com.calvitra.proposaloutline.dto.OutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineVolumeDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@Component
public class OutlineStructureConverter {

  /**
   * Written once before an item's notes, and only when that item has at least one non-blank note.
   */
  private static final String NOTES_START_MARKER = "<p><strong>[NOTES]</strong></p>";

  public FlatOutlineStructureDto toFlat(OutlineStructureDto hierarchical) {
    if (hierarchical == null) return null;
    List<FlatOutlineSectionDto> flatSections = new ArrayList<>();
    // One counter is shared by all volumes and every nested section. It is passed into
    // flattenSections and returned, so numbering never restarts. Example: volume A with sections
    // A1 (child A1a) and A2, then volume B, gives A=0, A1=1, A1a=2, A2=3, B=4.
    int orderIndex = 0;
    if (hierarchical.getVolumes() != null) {
      for (OutlineVolumeDto volume : hierarchical.getVolumes()) {
        // Only volume entries get pageLimit; the section-only fields such as rationale and
        // sectionId stay unset on them.
        FlatOutlineSectionDto flatVolume = FlatOutlineSectionDto.builder()
            .id(volume.getId()).title(volume.getTitle()).level(1).orderIndex(orderIndex++)
            .pageLimit(volume.getPageLimit()).build();
        flatSections.add(flatVolume);
        if (volume.getSections() != null) {
          orderIndex = flattenSections(volume.getSections(), flatSections, 2, orderIndex);
        }
      }
    }
    log.debug("Converted hierarchical outline to flat: {} sections", flatSections.size());
    return FlatOutlineStructureDto.builder().sections(flatSections).alignmentSummary(hierarchical.getAlignmentSummary()).build();
  }

  /**
   * Pre-order recursion: each section is added before its subsections, which get level + 1.
   * Returns the next free order index so the caller can continue numbering from it.
   */
  private int flattenSections(List<OutlineSectionDto> sections, List<FlatOutlineSectionDto> flatSections, int level, int orderIndex) {
    if (sections == null) return orderIndex;
    for (OutlineSectionDto section : sections) {
      FlatOutlineSectionDto flatSection = FlatOutlineSectionDto.builder()
          .id(section.getId()).title(section.getTitle()).level(level).orderIndex(orderIndex++)
          .sectionId(section.getSectionId()).rationale(section.getRationale())
          .evaluationFactor(section.getEvaluationFactor()).sowRequirements(section.getSowRequirements())
          .complianceNotes(section.getComplianceNotes()).build();
      flatSections.add(flatSection);
      if (section.getSubsections() != null && !section.getSubsections().isEmpty()) {
        orderIndex = flattenSections(section.getSubsections(), flatSections, level + 1, orderIndex);
      }
    }
    return orderIndex;
  }

  public OutlineStructureDto toHierarchical(FlatOutlineStructureDto flat) {
    if (flat == null || flat.getSections() == null || flat.getSections().isEmpty()) {
      // Null or empty input yields an empty volume list rather than null, and keeps the alignment
      // summary whenever flat itself is non-null.
      return OutlineStructureDto.builder().volumes(new ArrayList<>()).alignmentSummary(flat != null ? flat.getAlignmentSummary() : null).build();
    }
    List<OutlineVolumeDto> volumes = new ArrayList<>();
    List<FlatOutlineSectionDto> sections = flat.getSections();
    int i = 0;
    // Makes a single forward pass. The inner loop and collectSubsections advance i and hand it
    // back, so each entry is consumed exactly once. orderIndex is never read here.
    while (i < sections.size()) {
      FlatOutlineSectionDto current = sections.get(i);
      if (current.getLevel() == 1) {
        OutlineVolumeDto volume = OutlineVolumeDto.builder()
            .id(current.getId()).title(current.getTitle()).pageLimit(current.getPageLimit()).sections(new ArrayList<>()).build();
        i++;
        // Consumes every entry deeper than level 1 until the next volume. Only level-2 entries
        // start sections. A deeper entry reached here, such as a level 3 directly after a volume,
        // has no parent and is dropped with a warning.
        while (i < sections.size() && sections.get(i).getLevel() > 1) {
          FlatOutlineSectionDto sectionFlat = sections.get(i);
          if (sectionFlat.getLevel() == 2) {
            OutlineSectionDto section = createSectionFromFlat(sectionFlat);
            volume.getSections().add(section);
            i++;
            i = collectSubsections(sections, i, section, 3);
          } else {
            log.warn("Orphaned section at index {} with level {} - skipping", i, sectionFlat.getLevel());
            i++;
          }
        }
        volumes.add(volume);
      } else {
        // Entries that appear before the first volume are dropped.
        log.warn("Non-volume item at start of list: level={}, title={}", current.getLevel(), current.getTitle());
        i++;
      }
    }
    log.debug("Converted flat outline to hierarchical: {} volumes", volumes.size());
    return OutlineStructureDto.builder().volumes(volumes).alignmentSummary(flat.getAlignmentSummary()).build();
  }

  /**
   * Attaches consecutive entries at exactly expectedLevel to parent and recurses into deeper ones.
   * It stops at a shallower level or at a skipped level. Example: for levels 2,3,4,3,2 the first 3
   * collects the 4, the second 3 becomes its sibling, and the final 2 ends the loop and goes back
   * to toHierarchical. For levels 2 then 4, it returns at the 4, which the caller then drops as
   * orphaned.
   */
  private int collectSubsections(List<FlatOutlineSectionDto> sections, int startIndex, OutlineSectionDto parent, int expectedLevel) {
    if (parent.getSubsections() == null) parent.setSubsections(new ArrayList<>());
    int i = startIndex;
    while (i < sections.size()) {
      FlatOutlineSectionDto current = sections.get(i);
      if (current.getLevel() < expectedLevel) break;
      if (current.getLevel() == expectedLevel) {
        OutlineSectionDto subsection = createSectionFromFlat(current);
        parent.getSubsections().add(subsection);
        i++;
        i = collectSubsections(sections, i, subsection, expectedLevel + 1);
      } else break;
    }
    return i;
  }

  private OutlineSectionDto createSectionFromFlat(FlatOutlineSectionDto flat) {
    return OutlineSectionDto.builder()
        .id(flat.getId()).sectionId(flat.getSectionId()).title(flat.getTitle())
        .rationale(flat.getRationale()).evaluationFactor(flat.getEvaluationFactor())
        .sowRequirements(flat.getSowRequirements()).complianceNotes(flat.getComplianceNotes())
        .subsections(new ArrayList<>()).build();
  }

  public String buildStartWritingHtml(
      List<ProposalOutlineItem> items, int baseLevel,
      BiFunction<JSONB, Integer, Map<String, String>> notesParser
  ) {
    StringBuilder html = new StringBuilder();
    for (ProposalOutlineItem item : items) {
      // HTML only has h1 to h6, so a level-8 item is rendered as h6.
      int headingLevel = Math.min(item.getLevel(), 6);
      String tag = "h" + headingLevel;

      // The item id is written into a data attribute so the heading can be traced back to its
      // outline item. The title is HTML-escaped, and a null title gives an empty heading.
      html.append("<").append(tag)
          .append(" data-outline-item-id=\"").append(item.getId()).append("\">")
          .append(HtmlUtils.htmlEscape(item.getTitle() != null ? item.getTitle() : ""))
          .append("</").append(tag).append(">");

      // The parser gets the raw notes JSON and the item id. Only the values of the returned map
      // are used, in its iteration order, and null or blank values are skipped before escaping.
      Map<String, String> notesMap = notesParser.apply(item.getNotes(), item.getId());
      List<String> nonBlankNotes = notesMap.values().stream()
          .filter(v -> v != null && !v.isBlank())
          .toList();

      if (!nonBlankNotes.isEmpty()) {
        html.append(NOTES_START_MARKER);
        for (String noteValue : nonBlankNotes) {
          html.append("<p>").append(HtmlUtils.htmlEscape(noteValue)).append("</p>");
        }
      }

      // Empty paragraph as writing space below each item
      html.append("<p><br></p>");
    }
    return html.toString();
  }

}
