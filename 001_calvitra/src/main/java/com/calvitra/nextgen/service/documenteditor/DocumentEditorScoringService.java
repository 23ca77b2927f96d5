/*
 * Answers summary, issue-list and readability queries for editor documents from stored scan
 * results, which are JSON deserialized into ScanResult. getSummary and getIssues go through
 * scanOf. scanOf checks that the document belongs to the entity in the current workspace and finds
 * the version. If the version has no scoring data, it runs a blocking scan of the content
 * converted to .docx, then reads the stored result. getReadabilityScores never scans: it reads the
 * latest scanned version of each document of the entity and combines their scores weighted by word
 * count.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.scoring.DocIssuesResponseDto;
import com.calvitra.nextgen.dto.scoring.DocSummaryResponseDto;
import com.calvitra.nextgen.dto.scoring.DocumentReadabilityViewResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.vtapi.model.ScanResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Scoring of editor documents from their scans (VtApiDocumentScanService). A version's summary or
 * issues scan it first when it has no scan yet (with scoring mode on); readability scores read the
 * scans there are.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentEditorScoringService {

    private final ContextManagerService contextManagerService;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentVersionRepository versionRepository;
    private final VtApiDocumentScanService vtApiDocumentScanService;
    /**
     * A private mapper with default settings, used only to read ScanResult JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DocSummaryResponseDto getSummary(int entityId, DocumentEntityType entityType, int documentId, int versionId)
            throws SQLException, JsonProcessingException, DocumentNotFoundException {
        // May trigger a blocking scan, so the first call for an unscanned version waits for the
        // scan service.
        ScanResult scan = scanOf(entityId, entityType, documentId, versionId);
        // issueCount counts every issue of the scan with no word-count filter, and is 0 when the
        // scan has no issue list.
        return DocSummaryResponseDto.builder()
                .documentId(documentId)
                .versionId(versionId)
                .scanId(scan.scanId())
                .wordCount(scan.wordCount())
                .sentenceCount(scan.sentenceCount())
                .paragraphCount(scan.paragraphCount())
                .averageSentenceLength(scan.averageSentenceLength())
                .fleschReadingEase(scan.fleschReadingEase())
                .fleschKincaidGrade(scan.fleschKincaidGrade())
                .longSentenceCount(scan.longSentenceCount())
                .veryLongSentenceCount(scan.veryLongSentenceCount())
                .watchwordCount(scan.watchwordCount())
                .issueCount(scan.issues() == null ? 0 : scan.issues().size())
                .build();
    }

    public DocIssuesResponseDto getIssues(int entityId, DocumentEntityType entityType, int documentId, int versionId, int offset,
                                          int pageSize, int minWordCount) throws JsonProcessingException, DocumentNotFoundException {
        ScanResult scan = scanOf(entityId, entityType, documentId, versionId);
        // Issues below minWordCount are dropped before paging, so total and the page both count
        // only matching issues. A missing issue list is treated as empty.
        List<ScanResult.Issue> matching = (scan.issues() == null ? List.<ScanResult.Issue>of() : scan.issues()).stream()
                .filter(issue -> issue.wordCount() >= minWordCount)
                .toList();
        // Offset and page size are clamped to the matching list. With 10 matching issues, offset 8
        // and page size 5 give from 8 and to 10, which is two issues. Offset -3 starts at 0, and
        // offset 20 or a negative page size gives an empty page. The response carries the clamped
        // offset but the requested page size.
        int from = Math.min(Math.max(offset, 0), matching.size());
        int to = Math.min(from + Math.max(pageSize, 0), matching.size());
        return DocIssuesResponseDto.builder()
                .documentId(documentId)
                .versionId(versionId)
                .offset(from)
                .pageSize(pageSize)
                .total(matching.size())
                .issues(matching.subList(from, to))
                .build();
    }

    public DocumentReadabilityViewResponseDto getReadabilityScores(int entityId, DocumentEntityType entityType) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<DocumentReadabilityViewResponseDto.DocumentScore> scores = new ArrayList<>();
        // Entity types map by constant name, so EntityTypeEnum needs a constant named like the
        // DocumentEntityType, or valueOf throws IllegalArgumentException.
        for (NextgenDocument document : nextgenDocumentRepository.findDocumentsOfEntity(workspaceId, EntityTypeEnum.valueOf(entityType.name()), entityId)) {
            Optional<NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag> scanned =
                    versionRepository.getLatestScannedVersion(document.getId());
            // Documents with no scanned version are left out of both the scores and the averages.
            if (scanned.isEmpty()) {
                continue;
            }
            int versionId = scanned.get().version().getId();
            try {
                ScanResult scan = objectMapper.readValue(versionRepository.getVtScanResult(versionId).orElseThrow(), ScanResult.class);
                scores.add(new DocumentReadabilityViewResponseDto.DocumentScore(document.getId(), document.getName(), versionId,
                        scan.wordCount(), scan.fleschReadingEase(), scan.fleschKincaidGrade()));
            } catch (JsonProcessingException e) {
                log.warn("Unreadable scan of version {}: {}", versionId, e.getMessage());
            }
        }
        // Averages are weighted by word count. A 100-word document at reading ease 60 and a
        // 300-word one at 40 give (6000 + 12000) / 400 = 45. When no counted document has words,
        // both averages are null rather than a division by zero.
        int words = scores.stream().mapToInt(DocumentReadabilityViewResponseDto.DocumentScore::getWordCount).sum();
        return DocumentReadabilityViewResponseDto.builder()
                .entityId(entityId)
                .entityType(entityType.getLiteral())
                .averageFleschReadingEase(words == 0 ? null
                        : scores.stream().mapToDouble(s -> s.getFleschReadingEase() * s.getWordCount()).sum() / words)
                .averageFleschKincaidGrade(words == 0 ? null
                        : scores.stream().mapToDouble(s -> s.getFleschKincaidGrade() * s.getWordCount()).sum() / words)
                .documents(scores)
                .build();
    }

    /** The version's scan; a version of a document outside the entity, or one that cannot be scanned, is not found. */
    private ScanResult scanOf(int entityId, DocumentEntityType entityType, int documentId, int versionId)
            throws JsonProcessingException, DocumentNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Looking the document up among the entity's documents, rather than by id alone, is what
        // turns a document of another entity or workspace into a not-found.
        NextgenDocument document = nextgenDocumentRepository.findDocumentsOfEntity(workspaceId, EntityTypeEnum.valueOf(entityType.name()), entityId)
                .stream().filter(d -> d.getId() == documentId).findFirst()
                .orElseThrow(() -> new DocumentNotFoundException("Document " + documentId + " not found for " + entityType + " " + entityId));
        var version = versionRepository.getDocumentVersionByIdAndDocId(versionId, documentId)
                .orElseThrow(() -> new DocumentNotFoundException("Version " + versionId + " of document " + documentId + " not found"));
        // Scans only when the version lacks scoring data, then reads what the scan stored. If the
        // scan stored nothing, the version is reported as having no scoring data.
        if (!version.hasScoringData()) {
            scan(version.version(), document.getName(), workspaceId);
        }
        String json = versionRepository.getVtScanResult(versionId)
                .orElseThrow(() -> new DocumentNotFoundException("Version " + versionId + " of document " + documentId + " has no scoring data"));
        return objectMapper.readValue(json, ScanResult.class);
    }

    private void scan(NextgenDocumentVersion version, String documentName, int workspaceId) throws DocumentNotFoundException {
        try {
            // Null content is scanned as an empty document. Any failure of conversion or scan is
            // logged and rethrown as DocumentNotFoundException, so callers see an unscannable
            // version as not found.
            byte[] docx = DocumentEditorUtil.convertHtmlToDocxBytes(version.getContent() == null ? "" : version.getContent());
            vtApiDocumentScanService.triggerScanBlocking(version.getId(), docx, documentName, workspaceId);
        } catch (Exception e) {
            log.warn("Scan of version {} failed: {}", version.getId(), e.getMessage());
            throw new DocumentNotFoundException("Version " + version.getId() + " could not be scanned: " + e.getMessage());
        }
    }
}
