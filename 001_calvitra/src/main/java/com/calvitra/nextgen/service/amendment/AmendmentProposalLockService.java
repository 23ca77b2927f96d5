package com.calvitra.nextgen.service.amendment;

import com.calvitra.nextgen.repository.ReportLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Locks compare reports of proposal documents. */
@Service
@RequiredArgsConstructor
public class AmendmentProposalLockService {

    private final ReportLockRepository reportLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        reportLockRepository.updateAllProposalCompareReportLocks(username, lock);
    }
}
