package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.TaAnalyses.TA_ANALYSES;
import static com.calvitra.documentstore.db.tables.TaAnalysisStatus.TA_ANALYSIS_STATUS;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.documentstore.db.tables.records.TaAnalysesRecord;
import com.calvitra.documentstore.db.tables.records.TaAnalysisStatusRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for ta_analysis_status rows. Processing status is a plain string, and most lookups
 * expect at most one status row per analysis.
 */
@Repository
@Slf4j
public class TechnicalAlignmentAnalysisStatusRepository extends BaseJooqRepository<TaAnalysisStatus, Integer> {

    public TechnicalAlignmentAnalysisStatusRepository(DSLContext dslContext) {
        super(dslContext);
    }
    /**
     * This must stay equal to the literal in the SQL of findOrphanedAnalyses.
     */
    public static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String ANALYSIS_ID_PARAM = "analysisId";

    @Override
    protected Table<? extends Record> getTable() {
        return TA_ANALYSIS_STATUS;
    }

    @Override
    protected Class<TaAnalysisStatus> getEntityClass() {
        return TaAnalysisStatus.class;
    }

    @Override
    protected void mapEntityToRecord(TaAnalysisStatus entity, Record entityRecord) {
        // Only the core columns are mapped, so create never writes Quartz tracking columns. Those
        // are set only through updateStatusWithQuartzInfo.
        TaAnalysisStatusRecord statusRecord = (TaAnalysisStatusRecord) entityRecord;
        statusRecord.setTaAnalysesId(entity.getTaAnalysesId());
        statusRecord.setProcessingStatus(entity.getProcessingStatus());
        statusRecord.setStartedAt(entity.getStartedAt());
        statusRecord.setCompletedAt(entity.getCompletedAt());
        statusRecord.setErrorMessage(entity.getErrorMessage());
    }

    @Override
    @Transactional
    public TaAnalysisStatus create(TaAnalysisStatus status) throws DataAccessException {
        validateNotNull(status, "status");
        // The analysis id is required because the other lookups and updates find status rows by
        // analysis id.
        validateNotNull(status.getTaAnalysesId(), "status.taAnalysesId");

        return handleDatabaseOperation(() -> {
            TaAnalysisStatusRecord newRecord = (TaAnalysisStatusRecord) createNewRecord();
            mapEntityToRecord(status, newRecord);

            return storeRecordAndConvert(newRecord);
        }, "Error creating technical alignment analysis status");
    }

    @Override
    public Optional<TaAnalysisStatus> findById(Integer id) throws DataAccessException {
        validateId(id, "id");

        return handleDatabaseOperation(() -> {
            TaAnalysisStatusRecord fetched = dslContext.selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.ID.eq(id))
                    .fetchOne();

            return fetched != null
                    ? Optional.of(fetched.into(getEntityClass()))
                    : Optional.empty();
        }, "Error finding analysis status by id: " + id);
    }

    public Optional<TaAnalysisStatus> findStatusByAnalysisId(Integer analysisId) throws DataAccessException {
        validateId(analysisId, "analysisId");

        return handleDatabaseOperation(() -> {
            // jOOQ fetchOne throws if more than one status row exists for the analysis.
            TaAnalysisStatusRecord statusFound = dslContext.selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .fetchOne();

            return statusFound != null
                    ? Optional.of(statusFound.into(getEntityClass()))
                    : Optional.empty();
        }, "Error finding analysis status by analysis id: " + analysisId);
    }

    public Optional<TaAnalyses> findAnalysisInProgressForOwner(
            TaOwnerType ownerType, Integer ownerId, Integer workspaceId)
            throws DataAccessException {

        return handleDatabaseOperation(() -> {
            // fetchOneInto throws if the owner has more than one IN_PROGRESS analysis in the
            // workspace. Owner and workspace ids are not validated here.
            TaAnalysesRecord analysesRecord = dslContext.select()
                    .from(TA_ANALYSES)
                    .join(TA_ANALYSIS_STATUS)
                    .on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                    .where(TA_ANALYSES.WORKSPACE_ID.eq(workspaceId))
                    .and(TA_ANALYSES.OWNER_TYPE.eq(ownerType)
                            .and(TA_ANALYSES.OWNER_ID.eq(ownerId)))
                    .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                    .fetchOneInto(TaAnalysesRecord.class);

            return analysesRecord != null
                    ? Optional.of(analysesRecord.into(TaAnalyses.class))
                    : Optional.empty();
        }, "Error finding analysis in progress for owner type: " + ownerType
                + " and owner id: " + ownerId);
    }


    @Override
    @Transactional
    public TaAnalysisStatus update(TaAnalysisStatus status) throws DataAccessException {
        validateNotNull(status, "status");
        validateId(status.getId(), "status.id");

        return handleDatabaseOperation(() -> {
            // All four columns are overwritten, so a null field in the entity clears the stored
            // value. The analysis link and Quartz columns are left unchanged.
            int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, status.getProcessingStatus())
                    .set(TA_ANALYSIS_STATUS.STARTED_AT, status.getStartedAt())
                    .set(TA_ANALYSIS_STATUS.COMPLETED_AT, status.getCompletedAt())
                    .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, status.getErrorMessage())
                    .where(TA_ANALYSIS_STATUS.ID.eq(status.getId()))
                    .execute();

            // A missing row fails here instead of returning the caller's unsaved entity.
            if (updated == 0) {
                throw new DataAccessResourceFailureException(
                        "No analysis status found with id: " + status.getId());
            }

            // The row is re-read so the caller gets the stored state.
            return findById(status.getId())
                    .orElseThrow(() -> new DataAccessResourceFailureException(
                            "Updated analysis status not found with id: " + status.getId()));
        }, "Error updating analysis status: " + status.getId());
    }

    @Override
    public List<TaAnalysisStatus> createBatch(List<TaAnalysisStatus> entities) throws DataAccessException {
        // Not implemented
        throw new UnsupportedOperationException("Batch create is not supported for TaAnalysisStatus");
    }

    /**
     * Deletes all analysis statuses for a given analysis
     * @param analysisId The ID of the analysis to delete statuses for
     * @return Number of records deleted
     * @throws DataAccessException if deletion fails
     */
    @Transactional
    public int deleteByAnalysisId(Integer analysisId) throws DataAccessException {
        // Every status row of the analysis is deleted, not just the first.
        validateId(analysisId, "analysisId");

        return handleDatabaseOperation(() -> {
            int deleted = dslContext.deleteFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();
            log.debug("Deleted {} analysis status record(s) for analysisId={}", deleted, analysisId);
            return deleted;
        }, "Error deleting analysis status for analysis: " + analysisId);
    }

    /**
     * Updates analysis status with Quartz tracking information
     * @param analysisId The ID of the analysis to update
     * @param status New status
     * @param quartzJobName Quartz job name
     * @param quartzJobGroup Quartz job group
     * @param quartzInstanceName Quartz instance that's processing this job
     * @return Number of records updated
     * @throws DataAccessException if update fails
     */
    @Transactional
    public int updateStatusWithQuartzInfo(
            Integer analysisId,
            String status,
            String quartzJobName,
            String quartzJobGroup,
            String quartzInstanceName) throws DataAccessException {
        validateId(analysisId, "analysisId");

        return handleDatabaseOperation(() -> {
            // Rows are matched by analysis id. The status string is written as given, and a
            // missing row returns 0 rather than failing.
            int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, status)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME, quartzJobName)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP, quartzJobGroup)
                    .set(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME, quartzInstanceName)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();
            log.debug("Updated status with Quartz info for analysisId={}, status={}, job={}/{}, instance={}",
                    analysisId, status, quartzJobGroup, quartzJobName, quartzInstanceName);
            return updated;
        }, "Error updating analysis status with Quartz info for analysis: " + analysisId);
    }

    /**
     * Finds analyses that are IN_PROGRESS but whose Quartz jobs no longer exist
     * (orphaned jobs)
     * @return List of orphaned analysis statuses
     * @throws DataAccessException if query fails
     */
    public List<TaAnalysisStatus> findOrphanedAnalyses() throws DataAccessException {
        // qrtz_fired_triggers only holds triggers that are currently executing, and qrtz_triggers
        // holds those still scheduled. An IN_PROGRESS row whose job is in neither counts as
        // orphaned. Rows without a job name are left to
        // findPreMigrationInProgressAnalyses. A null job group never equals anything, so such a
        // row always counts as orphaned.
        return handleDatabaseOperation(() -> {
            // Query to find ta_analysis_status records that are IN_PROGRESS
            // but don't have a corresponding entry in qrtz_fired_triggers or qrtz_triggers
            String sql = """
                    SELECT tas.*
                    FROM ta_analysis_status tas
                    WHERE tas.processing_status = 'IN_PROGRESS'
                      AND tas.quartz_job_name IS NOT NULL
                      AND NOT EXISTS (
                        SELECT 1 FROM quartz.qrtz_fired_triggers ft
                        WHERE ft.job_name = tas.quartz_job_name
                          AND ft.job_group = tas.quartz_job_group
                      )
                      AND NOT EXISTS (
                        SELECT 1 FROM quartz.qrtz_triggers t
                        WHERE t.job_name = tas.quartz_job_name
                          AND t.job_group = tas.quartz_job_group
                      )
                    """;

            // Raw SQL results are mapped to the POJO by column name, so the selected columns must
            // keep the table's names.
            return dslContext.resultQuery(sql).fetchInto(TaAnalysisStatus.class);
        }, "Error finding orphaned analyses");
    }

    /**
     * Finds analyses that have been running for too long (potential timeout)
     * @param timeoutHours Number of hours to consider a timeout
     * @return List of timed out analysis statuses
     * @throws DataAccessException if query fails
     */
    public List<TaAnalysisStatus> findTimedOutAnalyses(int timeoutHours) throws DataAccessException {
        return handleDatabaseOperation(() -> {
            // For example, at 14:00 with timeoutHours 6 the cut-off is 08:00. Rows with a null
            // started_at never match.
            java.time.OffsetDateTime timeout = java.time.OffsetDateTime.now().minusHours(timeoutHours);

            return dslContext.selectFrom(TA_ANALYSIS_STATUS)
                    .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                    .and(TA_ANALYSIS_STATUS.STARTED_AT.lt(timeout))
                    .fetchInto(TaAnalysisStatus.class);
        }, "Error finding timed out analyses");
    }

    /**
     * Finds analyses that are IN_PROGRESS but don't have Quartz job tracking
     * (from pre-Quartz migration)
     *
     * @return List of analyses without Quartz tracking
     * @throws DataAccessException if query fails
     */
    public List<TaAnalysisStatus> findPreMigrationInProgressAnalyses() throws DataAccessException {
        // This checks the instance name, while the orphan query checks the job name. A row with a
        // job name but no instance name can match both.
        return handleDatabaseOperation(() ->
                        dslContext.selectFrom(TA_ANALYSIS_STATUS)
                                .where(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq(STATUS_IN_PROGRESS))
                                .and(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME.isNull())
                                .fetchInto(TaAnalysisStatus.class),
                "Error finding pre-migration IN_PROGRESS analyses");
    }

    /**
     * Marks an analysis status as FAILED with error message
     *
     * @param statusId     The ta_analysis_status record ID
     * @param errorMessage Error message explaining the failure
     * @return Number of records updated
     * @throws DataAccessException if update fails
     */
    @Transactional
    public int markAsFailed(Integer statusId, String errorMessage)
            throws DataAccessException {

        validateId(statusId, "statusId");

        return handleDatabaseOperation(() -> {
            // Unlike most methods here, this is keyed by the status row id. It returns 0 if no row
            // matches. The Quartz columns are kept.
            int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .set(TA_ANALYSIS_STATUS.PROCESSING_STATUS, "FAILED")
                    .set(TA_ANALYSIS_STATUS.ERROR_MESSAGE, errorMessage)
                    .set(TA_ANALYSIS_STATUS.COMPLETED_AT, OffsetDateTime.now())
                    .where(TA_ANALYSIS_STATUS.ID.eq(statusId))
                    .execute();

            log.debug("Marked status {} as FAILED: {}", statusId, errorMessage);
            return updated;
        }, "Error marking analysis status as failed: " + statusId);
    }

    /**
     * Clears Quartz tracking information from analysis status
     *
     * @param analysisId The analysis ID
     * @return Number of records updated
     * @throws DataAccessException if update fails
     */
    @Transactional
    public int clearQuartzTrackingInfo(Integer analysisId) throws DataAccessException {
        validateId(analysisId, "analysisId");

        return handleDatabaseOperation(() -> {
            // The processing status is left as it is. An IN_PROGRESS row cleared here drops out of
            // the orphan query and matches the pre-migration query instead.
            int updated = dslContext.update(TA_ANALYSIS_STATUS)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_JOB_NAME)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_JOB_GROUP)
                    .setNull(TA_ANALYSIS_STATUS.QUARTZ_INSTANCE_NAME)
                    .where(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(analysisId))
                    .execute();

            log.debug("Cleared Quartz tracking info for analysisId={}", analysisId);
            return updated;
        }, "Error clearing Quartz tracking info for analysis: " + analysisId);
    }
}
