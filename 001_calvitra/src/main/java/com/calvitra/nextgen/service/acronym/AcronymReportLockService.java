package com.calvitra.nextgen.service.acronym;

import com.calvitra.nextgen.repository.ReportLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Locks acronym reports. */
@Service
@RequiredArgsConstructor
public class AcronymReportLockService {

    private final ReportLockRepository reportLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        reportLockRepository.updateAllAcronymReportLocks(username, lock);
    }
}
