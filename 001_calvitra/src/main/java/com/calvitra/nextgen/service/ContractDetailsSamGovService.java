/*
 * Implements ContractService for contracts stored with SAM.gov detail records. It hands
 * persistence to the repositories and attaches category links through ContractCategoriesService.
 * Create and update follow one sequence: check the request subtype, check the archive state
 * (update only), validate, map the request onto DTOs with ContractMapper, persist, write the
 * category links, and finally send a user event and log a workspace activity. Delete, archive and
 * unarchive take the workspace and user from the current Context, while create and update receive
 * them as arguments. Methods marked @Transactional run their database calls in one Spring
 * transaction, which by default rolls back on unchecked exceptions such as the
 * IllegalArgumentException thrown here.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.ContractDocs;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.ContractRequest;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.mapper.ContractMapper;
import com.calvitra.nextgen.repository.ContractDetailSamGovRepository;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.settings.dto.ContractCategory;
import com.calvitra.settings.service.ContractCategoriesService;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ContractDetailsSamGovService extends ContractService {
  /**
   * Main store for contracts and their detail rows; nearly every method starts from it.
   */
  private final ContractDetailSamGovRepository contractDetailSamGovRepository;
  private final ContractDocsRepository contractDocsRepository;
  private final NextgenDocumentRepository nextgenDocumentRepository;
  private final IntercomService intercomService;
  private final WorkspaceActivityService workspaceActivityService;
  /**
   * Source of the workspace id and username for the methods whose signatures lack them.
   */
  private final ContextManagerService contextManagerService;
  private final ContractCategoriesService contractCategoriesService;

  @Override
  public List<ContractManagement> getContracts(Integer workspaceId, @Nullable String contractId) {
    // A null contractId returns every contract of the workspace. Otherwise it returns the
    // contracts matching that contract id string, which is still a list.
    List<ContractManagement> result =
        contractId == null
            ? contractDetailSamGovRepository.findByWorkspaceId(workspaceId)
            : contractDetailSamGovRepository.findByWorkspaceIdAndContractId(
                workspaceId, contractId);

    // Runs one category query per contract, so the number of queries grows with the size of the
    // list. The categories are set on the returned objects in place.
    result.stream()
        .forEach(
            contract ->
                contract.setContractCategories(
                    contractCategoriesService.getContractCategoriesOfContract(
                        contract.getContractDTO().getId())));

    return result;
  }

  @Override
  public ContractManagement getContract(Integer workspaceId, Integer id) {
    ContractManagement contractManagement =
        contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, id);
    // Categories are fetched with the requested id, which is the loaded contract's id whenever the
    // workspace-scoped lookup finds it.
    contractManagement.setContractCategories(
        contractCategoriesService.getContractCategoriesOfContract(id));
    return contractManagement;
  }

  @Override
  public Pair<String, byte[]> getContractDocument(int contractId, int docId, int workspaceId) {
    Map<String, byte[]> docMap =
        contractDetailSamGovRepository.findByContractIdAndDocumentId(
            contractId, docId, workspaceId);
    // An empty map means the document is not linked to this contract in this workspace, and that
    // is reported as an invalid argument.
    if (docMap.isEmpty()) {
      throw new IllegalArgumentException("Document not found.");
    }
    // Return the first mapping
    Map.Entry<String, byte[]> doc = docMap.entrySet().iterator().next();
    // The map key becomes the left of the pair and the bytes the right. If there are several
    // entries, the map's iteration order decides which one is returned.
    return new ImmutablePair<>(doc.getKey(), doc.getValue());
  }

  /**
   * Guard run before updates. If the contract does not exist, the check passes, so only an
   * existing contract with archivedAt set is rejected.
   */
  public void assertContractNotArchived(int contractId, int workspaceId) {
    ContractManagement existing =
        contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);

    if (existing != null && existing.getContractDTO().getArchivedAt() != null) {
      throw new EntityIsArchivedException(ArchivedEntityType.CONTRACT, contractId);
    }
  }

  @Override
  @Transactional
  public void deleteContract(Integer contractId) throws SQLException {
    // The workspace comes from the caller's context, so only a contract in the current workspace
    // is targeted.
    Context context = contextManagerService.getContext();
    int workspaceId = context.getWorkspaceId();
    // Each linked document is deleted one at a time before the contract row itself, and all of
    // these share the same transaction.
    contractDocsRepository
        .findByContractId(workspaceId, contractId)
        .forEach(
            contractDocs ->
                nextgenDocumentRepository.deleteNextgenDocument(
                    contractDocs.getNextgenDocumentId()));
    contractDetailSamGovRepository.delete(workspaceId, contractId);
    // The analytics calls run only after both delete steps have returned without throwing.
    intercomService.sendUserEvent(
        context.getUsername(), IntercomEvents.DELETE_CONTRACT.toString(), new Date());
    workspaceActivityService.logWorkspaceActivity(
        workspaceId, context.getUsername(), null, null, null, 123);
  }

  @Override
  @Transactional
  public ContractManagement createContract(
      final String username,
      final Integer workspaceId,
      final ContractRequest newContractRequest)
      throws SQLException {
    // Cast to SamGovContractRequest for this implementation
    if (!(newContractRequest instanceof SamGovContractRequest contractRequest)) {
      throw new IllegalArgumentException("Request must be SamGovContractRequest");
    }

    // Validate
    validateContractRequest(contractRequest);

    // Map
    ContractDTO contractDto = new ContractDTO();
    ContractDetailsSamGovDTO contractDetails = new ContractDetailsSamGovDTO();
    // The top-level contract fields and the detail fields are mapped separately. Only the detail
    // mapping receives the username, for the create case.
    ContractMapper.mapContract(contractDto, workspaceId, contractRequest);
    ContractMapper.mapContractDetailsSamGovForCreate(
        contractDetails, contractRequest, username, workspaceId);
    ContractManagement contract = new ContractManagement();
    contract.setContractDTO(contractDto);
    contract.setContractDetailsDTO(contractDetails);

    // Persist
    int contractId = contractDetailSamGovRepository.insert(contract);
    // The id generated by insert is copied back so that the returned ContractManagement, and the
    // category links below, carry it.
    contractDto.setId(contractId);

    // Persist category links if provided
    List<ContractCategory> collectionCategories =
        ((com.calvitra.nextgen.domain.SamGovContractRequest) newContractRequest)
            .getContractCategories();
    // Links are written only for a non-empty list. Unlike update, a null or empty list here skips
    // the category service entirely.
    if (CollectionUtils.isNotEmpty(collectionCategories)) {
      contractCategoriesService.persistContractCategoryLinks(collectionCategories, contractId);
    }

    // Analytics
    intercomService.sendUserEvent(username, IntercomEvents.CREATE_CONTRACT.toString(), new Date());
    // Analytics come last, once persistence has succeeded.
    workspaceActivityService.logWorkspaceActivity(
        workspaceId, username, null, null, null, 102);
    return contract;
  }

  @Override
  @Transactional
  public void updateContract(
      final String username, final Integer workspaceId, final ContractRequest request)
      throws SQLException {
    // Cast to SamGovContractRequest for this implementation
    if (!(request instanceof SamGovContractRequest contractRequest)) {
      throw new IllegalArgumentException("Request must be SamGovContractRequest");
    }

    // Prevent update of archived contracts
    assertContractNotArchived(contractRequest.getId(), workspaceId);

    // Validate
    validateContractRequest(contractRequest);

    // Fetch existing
    ContractManagement existingContractFromDb =
        contractDetailSamGovRepository.findByWorkspaceIdAndId(
            workspaceId, contractRequest.getId());

    // assertContractNotArchived lets a missing contract through, so this is where a missing
    // contract is reported.
    if (existingContractFromDb == null) {
      throw new IllegalArgumentException("Contract not found for workspaceId: " + workspaceId);
    }

    // Map top-level UI fields
    ContractMapper.mapContract(existingContractFromDb.getContractDTO(), workspaceId, contractRequest);

    // Map SAM.gov fields
    ContractMapper.mapContractDetailsSamGovForUpdate(
        (ContractDetailsSamGovDTO) existingContractFromDb.getContractDetailsDTO(),
        contractRequest,
        workspaceId);

    // Persist
    contractDetailSamGovRepository.update(existingContractFromDb);

    // Update category links
    List<ContractCategory> collectionCategories =
        ((com.calvitra.nextgen.domain.SamGovContractRequest) request)
            .getContractCategories();
    // Map null to an empty list so the update still runs
    collectionCategories = collectionCategories == null ? List.of() : collectionCategories;
    // Uses the id of the stored contract rather than the id from the request.
    contractCategoriesService.updateContractCategoryLinks(
        collectionCategories, existingContractFromDb.getContractDTO().getId());

    // Analytics
    intercomService.sendUserEvent(username, IntercomEvents.EDIT_CONTRACT.toString(), new Date());
    // Logged only after the contract and its links have been written.
    workspaceActivityService.logWorkspaceActivity(
        workspaceId, username, null, null, null, 103);
  }

  @Override
  @Transactional
  public void archiveContract(int contractId) throws ContractAlreadyArchivedException, SQLException {
    // The workspace and username both come from the current Context, so a contract can be archived
    // only within the caller's workspace.
    Context context = contextManagerService.getContext();
    int workspaceId = context.getWorkspaceId();
    String username = context.getUsername();

    // Check if contract exists and is not already archived
    ContractManagement existing =
        contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);

    // A contract that is already archived is rejected with a checked exception instead of being
    // archived again.
    if (existing.getContractDTO().getArchivedAt() != null) {
      throw new ContractAlreadyArchivedException(contractId);
    }

    // The username goes to the repository together with the archive call, so the archive records
    // who did it.
    contractDetailSamGovRepository.archiveContract(workspaceId, contractId, username);
    intercomService.sendUserEvent(
        username, IntercomEvents.ARCHIVED_CONTRACT.toString(), new Date());
    workspaceActivityService.logWorkspaceActivity(
        workspaceId, username, null, null, null, 131);
  }

  @Override
  @Transactional
  public void unarchiveContract(int contractId) throws ContractNotArchivedException, SQLException {
    Context context = contextManagerService.getContext();
    int workspaceId = context.getWorkspaceId();
    String username = context.getUsername();

    // Check if contract exists and is archived
    ContractManagement existing =
        contractDetailSamGovRepository.findByWorkspaceIdAndId(workspaceId, contractId);

    // Rejects unarchiving a contract whose archivedAt is still null.
    if (existing.getContractDTO().getArchivedAt() == null) {
      throw new ContractNotArchivedException(contractId);
    }

    // Unlike archiveContract, no username is passed to the repository here.
    contractDetailSamGovRepository.unarchiveContract(workspaceId, contractId);
    intercomService.sendUserEvent(
        username, IntercomEvents.UNARCHIVED_CONTRACT.toString(), new Date());
    workspaceActivityService.logWorkspaceActivity(
        workspaceId, username, null, null, null, 132);
  }

  @Override
  public List<ContractManagement> getArchivedContracts(Integer workspaceId) {
    // Only archived contracts are returned, and categories are attached per contract, as in
    // getContracts.
    List<ContractManagement> result =
        contractDetailSamGovRepository.findArchivedByWorkspaceId(workspaceId);

    result.forEach(
        contract ->
            contract.setContractCategories(
                contractCategoriesService.getContractCategoriesOfContract(
                    contract.getContractDTO().getId())));

    return result;
  }

  @Override
  public ContractSummaryDTO summarizeContracts(Integer workspaceId) {
    // The repository computes the summary; no categories or other data are added here.
    return contractDetailSamGovRepository.summarizeByWorkspaceId(workspaceId);
  }

  @Override
  public void handleLinkToContract(
      Integer id, Integer workspaceId, NextgenDocument nextgenDocument) {
    // Only the first matching contract gets the link. When none is found, only an error is logged
    // and the caller gets no exception.
    contractDetailSamGovRepository
        .findByWorkspaceIdAndContractId(workspaceId, id)
        .stream()
        .findFirst()
        .ifPresentOrElse(
            contract -> {
              // The link row stores the contract's numeric id and the document's id.
              ContractDocs contractDocs = new ContractDocs();
              contractDocs.setContractId(contract.getContractDTO().getId());
              contractDocs.setNextgenDocumentId(nextgenDocument.getId());
              contractDocsRepository.insert(contractDocs);
            },
            () -> log.error("No Contract for contract ID: {}", id));
  }

  private void validateContractRequest(SamGovContractRequest contractRequest) {
    // isBlank also rejects a name made only of whitespace.
    if (contractRequest.getContractName() == null || contractRequest.getContractName().isBlank()) {
      throw new IllegalArgumentException("Contract name is required");
    }
    String startDateStr = contractRequest.getContractStartDate();
    String endDateStr = contractRequest.getContractEndDate();
    // The order of the dates is checked only when both are present; if either one is missing or
    // blank, the check is skipped.
    if (startDateStr != null
        && !startDateStr.isBlank()
        && endDateStr != null
        && !endDateStr.isBlank()) {
      // LocalDate.parse accepts only ISO yyyy-MM-dd text, and any other format throws
      // DateTimeParseException.
      LocalDate startDate = LocalDate.parse(startDateStr);
      LocalDate endDate = LocalDate.parse(endDateStr);
      // isAfter is strict, so a start date and an end date on the same day fail validation.
      if (!endDate.isAfter(startDate)) {
        throw new IllegalArgumentException("Contract end date must be after start date");
      }
    }
  }
}
