package com.calvitra.nextgen.service.shredding;

import com.calvitra.nextgen.repository.ReportLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Locks shredding reports of proposal documents. */
@Service
@RequiredArgsConstructor
public class ProposalShreddingLockService {

    private final ReportLockRepository reportLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        reportLockRepository.updateAllProposalShreddingReportLocks(username, lock);
    }
}
