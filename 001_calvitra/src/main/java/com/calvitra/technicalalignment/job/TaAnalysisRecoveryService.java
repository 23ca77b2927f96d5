/*
 * Runs three repository queries once the application is ready and marks each returned status row
 * FAILED with a message naming the cause. The passes run in a fixed order: orphaned, timed out,
 * then pre-migration. A shared set of status ids means a row found by more than one query is
 * marked once, with the first pass's message.
 */
package com.calvitra.technicalalignment.job;

import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Marks as FAILED the analyses left IN_PROGRESS that no longer run: those whose Quartz job is not
 * executing (orphaned, e.g. after a restart), those running longer than the timeout, and those
 * started before Quartz tracked them. Runs when the program has started.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaAnalysisRecoveryService {

    private final TechnicalAlignmentAnalysisStatusRepository statusRepository;

    /**
     * The hours an analysis may stay in progress before the second pass fails it; 6 when the
     * property is unset.
     */
    @Value("${technical-alignment.analysis.timeout-hours:6}")
    private int timeoutHours;

    /** Returns the number of analyses marked failed. */
    @EventListener(ApplicationReadyEvent.class)
    public int recoverAnalyses() {
        Set<Integer> marked = new HashSet<>();
        for (TaAnalysisStatus status : statusRepository.findOrphanedAnalyses()) {
            // add returns false for an id already marked, which skips a row returned by more than
            // one query.
            if (marked.add(status.getId())) {
                statusRepository.markAsFailed(status.getId(), "Analysis interrupted: its Quartz job is no longer running");
                // Only orphaned analyses also lose their Quartz tracking info, which is cleared by
                // analysis id rather than status id.
                statusRepository.clearQuartzTrackingInfo(status.getTaAnalysesId());
            }
        }
        for (TaAnalysisStatus status : statusRepository.findTimedOutAnalyses(timeoutHours)) {
            if (marked.add(status.getId())) {
                statusRepository.markAsFailed(status.getId(), "Analysis timed out after " + timeoutHours + " hours");
            }
        }
        for (TaAnalysisStatus status : statusRepository.findPreMigrationInProgressAnalyses()) {
            if (marked.add(status.getId())) {
                statusRepository.markAsFailed(status.getId(), "Analysis started before Quartz processing and did not finish");
            }
        }
        if (!marked.isEmpty()) {
            log.warn("Marked {} stuck technical-alignment analyses as failed", marked.size());
        }
        // The count of distinct status ids marked, 0 when nothing was stuck; Spring publishes a
        // non-null listener return value as an event of its own.
        return marked.size();
    }
}
