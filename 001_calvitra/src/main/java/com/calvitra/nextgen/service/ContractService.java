/*
 * Defines the contract operations that a storage-specific service must supply: listing, fetching,
 * fetching a single document, creating, updating, deleting, archiving, unarchiving, summarizing
 * and linking documents. Some methods take the workspace and user as arguments, and others take
 * them from context in the implementation.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.domain.ContractRequest;
import com.calvitra.nextgen.domain.ContractSummaryDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public abstract class ContractService {

  /**
   * A null contractId lists all contracts; otherwise only those matching that id.
   */
  public abstract List<ContractManagement> getContracts(
      Integer workspaceId, @Nullable String contractId);

  public abstract ContractManagement getContract(Integer workspaceId, Integer id);

  /**
   * Returns a pair of a key and the document bytes.
   */
  public abstract Pair<String, byte[]> getContractDocument(int contractId, int docId, int workspaceId);

  public abstract void deleteContract(Integer contractId) throws SQLException;

  public abstract ContractManagement createContract(
      String username,
      Integer workspaceId,
      ContractRequest newContractRequest)
      throws SQLException;

  public abstract void updateContract(String username, Integer workspaceId, ContractRequest request)
      throws SQLException;

  public abstract void handleLinkToContract(
      Integer id, Integer workspaceId, NextgenDocument nextgenDocument);

  /**
   * Each archive operation throws its own checked exception when the contract is already in the
   * target state.
   */
  public abstract void archiveContract(int contractId)
      throws ContractAlreadyArchivedException, SQLException;

  public abstract void unarchiveContract(int contractId)
      throws ContractNotArchivedException, SQLException;

  public abstract List<ContractManagement> getArchivedContracts(
      Integer workspaceId);

  public abstract ContractSummaryDTO summarizeContracts(Integer workspaceId);
}
