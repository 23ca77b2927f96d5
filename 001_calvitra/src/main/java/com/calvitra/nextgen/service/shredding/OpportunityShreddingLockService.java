package com.calvitra.nextgen.service.shredding;

import com.calvitra.nextgen.repository.ReportLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Locks shredding reports of opportunity documents. */
@Service
@RequiredArgsConstructor
public class OpportunityShreddingLockService {

    private final ReportLockRepository reportLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        reportLockRepository.updateAllOpportunityShreddingReportLocks(username, lock);
    }
}
