package com.calvitra.nextgen.service.amendment;

import com.calvitra.nextgen.repository.ReportLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Locks compare reports of opportunity documents. */
@Service
@RequiredArgsConstructor
public class AmendmentOpportunityLockService {

    private final ReportLockRepository reportLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        reportLockRepository.updateAllOpportunityCompareReportLocks(username, lock);
    }
}
