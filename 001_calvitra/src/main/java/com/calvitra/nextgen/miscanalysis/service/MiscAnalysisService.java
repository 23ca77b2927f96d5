/*
 * Workspace-scoped create, read, list, update, delete, archive and document-link operations for
 * misc analyses. Every public method takes the workspace id (and, for writes, the username) from
 * the current context in ContextManagerService and passes it to the repositories. The create and
 * update methods check the name's format and uniqueness before writing, then re-read the record
 * through getById so they return the same response a plain read would. Archive state is taken from
 * whether archivedAt is set. Archiving and unarchiving change the record first, then send an
 * Intercom user event and log a workspace activity.
 */
package com.calvitra.nextgen.miscanalysis.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.miscanalysis.domain.CreateMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisListDTO;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisArchiveException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisDuplicateNameException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.security.InputValidation;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose constructor is generated from the final fields, so all five collaborators
 * are injected through it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MiscAnalysisService {

    private final MiscAnalysisRepository miscAnalysisRepository;
    /**
     * Handles the links between analyses and documents: existence checks, link, unlink, counts and
     * id lookups.
     */
    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    /**
     * Source of the workspace id and username that scope every operation here.
     */
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;

    /**
     * Checks run in this order: name format (an IllegalArgumentException before any repository
     * call), then the duplicate-name check within the workspace, then the insert. A name already
     * used in another workspace is not a conflict here.
     */
    public MiscAnalysisResponse create(CreateMiscAnalysisRequest request) {
        validateMiscAnalysisName(request.getName());

        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        if (miscAnalysisRepository.existsByName(workspaceId, request.getName())) {
            throw new MiscAnalysisDuplicateNameException(request.getName());
        }

        MiscAnalysis miscAnalysis = new MiscAnalysis();
        miscAnalysis.setWorkspaceId(workspaceId);
        miscAnalysis.setName(request.getName());
        miscAnalysis.setDescription(request.getDescription());
        miscAnalysis.setCreatedBy(username);
        // The two timestamps come from separate now() calls, so createdDate and updatedDate can
        // differ slightly.
        miscAnalysis.setCreatedDate(LocalDateTime.now());
        miscAnalysis.setUpdatedDate(LocalDateTime.now());
        miscAnalysis.setDeleted(false);

        // The generated id returned by the repository is what the response is re-read by.
        Integer id = miscAnalysisRepository.create(miscAnalysis);

        log.info("Created Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);

        // Re-reading through getById fills documentCount, which the pojo built above does not
        // carry.
        return getById(id);
    }

    /**
     * Only the analysis id and the context's workspace id are used in the lookup; archivedAt is
     * not checked, so archived analyses are returned as well. A missing record throws
     * MiscAnalysisNotFoundException carrying both ids.
     */
    public MiscAnalysisResponse getById(Integer id) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        MiscAnalysisResponse response = MiscAnalysisResponse.fromDTO(dto);
        // The count is a second query by analysis id alone; the workspace-scoped findById above
        // has already confirmed the analysis belongs to this workspace.
        response.setDocumentCount(miscAnalysisDocsRepository.countDocuments(id));

        return response;
    }

    /**
     * Sort and search values go to the repository unchanged. Each row is built by
     * mapListDTOToResponse from counts already in the list DTO, so no per-row queries run. No rows
     * gives an empty list.
     */
    public List<MiscAnalysisResponse> list(String sortColumn, String sortOrder, String searchQuery) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        List<MiscAnalysisListDTO> dtos = miscAnalysisRepository.findAllByWorkspaceId(workspaceId, sortColumn, sortOrder, searchQuery);

        return dtos.stream()
                .map(this::mapListDTOToResponse)
                .collect(Collectors.toList());
    }

    /**
     * Order: name format, then existence, then duplicate name, then the write. Each failure throws
     * before anything is changed.
     */
    public MiscAnalysisResponse update(Integer id, CreateMiscAnalysisRequest request) {
        validateMiscAnalysisName(request.getName());

        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        if (!miscAnalysisRepository.exists(workspaceId, id)) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        // The current record is excluded from the check, so saving analysis 7 under its own
        // current name is not a duplicate.
        if (miscAnalysisRepository.existsByNameExcludingId(workspaceId, request.getName(), id)) {
            throw new MiscAnalysisDuplicateNameException(request.getName());
        }

        boolean updated = miscAnalysisRepository.update(workspaceId, id, request.getName(), request.getDescription());

        // A false result (no row changed, e.g. the record went away after the existence check) is
        // reported as not found.
        if (!updated) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        log.info("Updated Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);

        return getById(id);
    }

    /**
     * One repository call does both the lookup and the delete; a false result means nothing
     * matched and becomes MiscAnalysisNotFoundException.
     */
    public void delete(Integer id) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        boolean deleted = miscAnalysisRepository.delete(workspaceId, id);

        if (!deleted) {
            throw new MiscAnalysisNotFoundException(workspaceId, id);
        }

        log.info("Deleted Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);
    }

    /**
     * Loads the record to check its state, so archiving an already archived analysis throws
     * MiscAnalysisArchiveException instead of writing again. The Intercom event and activity log
     * run only after archiveMiscAnalysis returns without throwing.
     */
    public void archive(Integer id) throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        if (dto.getArchivedAt() != null) {
            throw new MiscAnalysisArchiveException("Misc Analysis " + id + " is already archived");
        }

        // The username is passed so the repository can record who archived the analysis.
        miscAnalysisRepository.archiveMiscAnalysis(workspaceId, id, username);

        // The event timestamp is the current time, taken after the archive write.
        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_MISC_ANALYSIS.toString(), new Date());
        // 140: workspace activity code for archiving a misc analysis
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 140);

        log.info("Archived Misc Analysis with id: {} in workspace: {} by user: {}", id, workspaceId, username);
    }

    /**
     * Mirrors archive: a missing record gives not found, and one that is not archived throws
     * MiscAnalysisArchiveException. Only after unarchiveMiscAnalysis succeeds are the event and
     * activity recorded.
     */
    public void unarchive(Integer id) throws SQLException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        MiscAnalysisDTO dto = miscAnalysisRepository.findById(workspaceId, id)
                .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, id));

        if (dto.getArchivedAt() == null) {
            throw new MiscAnalysisArchiveException("Misc Analysis " + id + " is not archived");
        }

        miscAnalysisRepository.unarchiveMiscAnalysis(workspaceId, id);

        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_MISC_ANALYSIS.toString(), new Date());
        // 141: workspace activity code for unarchiving a misc analysis
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 141);

        log.info("Unarchived Misc Analysis with id: {} in workspace: {}", id, workspaceId);
    }

    /**
     * Same mapping and parameter passing as list; only the repository query differs.
     */
    public List<MiscAnalysisResponse> listArchived(String sortColumn, String sortOrder, String searchQuery) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        List<MiscAnalysisListDTO> dtos = miscAnalysisRepository.findAllByWorkspaceIdArchived(workspaceId, sortColumn, sortOrder, searchQuery);

        return dtos.stream()
                .map(this::mapListDTOToResponse)
                .collect(Collectors.toList());
    }

    /**
     * Shared guard for linking and unlinking. A missing analysis and an archived one throw
     * different exceptions, so a caller can tell them apart.
     */
    private void validateMiscAnalysisForDocumentOperation(Integer miscAnalysisId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        Optional<MiscAnalysisDTO> miscAnalysisDTO = miscAnalysisRepository.findById(workspaceId, miscAnalysisId);

        if (miscAnalysisDTO.isEmpty()) {
            throw new MiscAnalysisNotFoundException(workspaceId, miscAnalysisId);
        }

        if (miscAnalysisDTO.get().getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.MISC_ANALYSIS, miscAnalysisDTO.get().getId());
        }
    }

    /**
     * Repeating a link is a no-op: if the link already exists, nothing is written and nothing is
     * logged.
     */
    public void linkDocument(Integer miscAnalysisId, Integer documentId) {
        validateMiscAnalysisForDocumentOperation(miscAnalysisId);

        if (!miscAnalysisDocsRepository.documentLinkExists(miscAnalysisId, documentId)) {
            miscAnalysisDocsRepository.linkDocument(miscAnalysisId, documentId);

            Context context = contextManagerService.getContext();
            Integer workspaceId = context.getWorkspaceId();
            log.info("Linked document {} to Misc Analysis {} in workspace {}", documentId, miscAnalysisId, workspaceId);
        }
    }

    /**
     * Format rules come entirely from InputValidation.isValidName; a failure surfaces as
     * IllegalArgumentException.
     */
    private void validateMiscAnalysisName(String name) {
        if (!InputValidation.isValidName(name)) {
            throw new IllegalArgumentException("Misc Analysis name contains invalid characters");
        }
    }

    /**
     * Unlinking a document that was not linked is not an error; the repository returns false and
     * the method returns without logging.
     */
    @Transactional
    public void unlinkDocument(Integer miscAnalysisId, Integer documentId) {
        validateMiscAnalysisForDocumentOperation(miscAnalysisId);

        boolean unlinked = miscAnalysisDocsRepository.unlinkDocument(miscAnalysisId, documentId);

        if (unlinked) {
            Context context = contextManagerService.getContext();
            Integer workspaceId = context.getWorkspaceId();
            log.info("Unlinked document {} from Misc Analysis {} in workspace {}", documentId, miscAnalysisId, workspaceId);
        }
    }

    /**
     * The existence check does not look at archivedAt, so ids are returned for archived analyses
     * too.
     */
    public List<Integer> getDocumentIds(Integer miscAnalysisId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        if (!miscAnalysisRepository.exists(workspaceId, miscAnalysisId)) {
            throw new MiscAnalysisNotFoundException(workspaceId, miscAnalysisId);
        }
        return miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, miscAnalysisId);
    }

    /**
     * Aggregates for the whole current workspace come from a single repository call.
     */
    public MiscAnalysisSummaryDTO summarize() {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return miscAnalysisRepository.summarizeByWorkspaceId(workspaceId);
    }

    /**
     * Copies every list field, including the per-type report counts, the technical-alignment and
     * proposal-outline flags, and the archive fields. List responses therefore carry more than
     * getById, which sets only documentCount on top of fromDTO.
     */
    private MiscAnalysisResponse mapListDTOToResponse(MiscAnalysisListDTO dto) {
        return MiscAnalysisResponse.builder()
                .id(dto.getId())
                .workspaceId(dto.getWorkspaceId())
                .name(dto.getName())
                .description(dto.getDescription())
                .createdBy(dto.getCreatedBy())
                .createdDate(dto.getCreatedDate())
                .updatedDate(dto.getUpdatedDate())
                .documentCount(dto.getDocumentCount())
                .shreddingReportCount(dto.getShreddingReportCount())
                .amendmentReportCount(dto.getAmendmentReportCount())
                .writingAndEditingCount(dto.getWritingAndEditingCount())
                .proposalWritingCount(dto.getProposalWritingCount())
                .acronymReportCount(dto.getAcronymReportCount())
                .hasTechnicalAlignment(dto.getHasTechnicalAlignment())
                .hasProposalOutline(dto.getHasProposalOutline())
                .lastActivityDate(dto.getLastActivityDate())
                .archivedAt(dto.getArchivedAt())
                .archivedBy(dto.getArchivedBy())
                .build();
    }
}
