/*
 * Compares the fetcher's latest SAM.gov dataset date with the date in the single state row, and
 * when the dataset is newer streams the CSV to a temporary file. It then, in one transaction,
 * empties the search table, upserts every CSV row in batches and records the new date.
 * ingestLatest drives the run. load turns the header into a column-name map and feeds each row
 * through toRecord, which uses value and dateTime to turn cells into typed fields. The temporary
 * file is removed whatever the outcome.
 */
package com.calvitra.opportunitiesfetcher;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.SAM_GOV_INGEST_STATE;

import com.calvitra.documentstore.db.tables.records.OpportunitySearchSamGovRecord;
import com.calvitra.documentstore.db.tables.records.SamGovIngestStateRecord;
import com.calvitra.exception.OpportunitySearchIngestException;
import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Service;

/**
 * Feeds the fetcher's latest SAM.gov dataset (the contract-opportunities CSV with SAM.gov's column
 * names) into opportunity_search_sam_gov, which it replaces as a whole, and records the dataset's
 * date in sam_gov_ingest_state (row 1) so a dataset is ingested once.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SamGovDatasetIngestService {
    /**
     * Source key passed to both fetcher calls; it is package-private, so other classes in this
     * package can use it.
     */
    static final String SOURCE = "sam-gov";
    /**
     * Primary key of the one state row that every run reads and upserts.
     */
    private static final short STATE_ID = 1;
    /**
     * Upserts are sent in groups of this many; 2,500 data rows go out as flushes of 1,000, 1,000
     * and 500.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * An ISO date-time followed by an optional offset, tried first as +HH:MM and then as +HH, with
     * Z meaning zero offset. For 2024-06-21T11:38:48.187-04 the +HH:MM section fails and is rolled
     * back, and +HH then reads -04.
     */
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HH", "Z").optionalEnd()
            .toFormatter();

    private final OpportunitiesFetcherClient client;
    private final DSLContext dslContext;

    /**
     * Ingests the latest dataset unless it is not newer than the last one ingested; returns the
     * number of notices stored, 0 when nothing was ingested (already ingested, or not ready yet).
     */
    public int ingestLatest(String updatedBy) {
        Path file = null;
        try {
            // Only metadata is fetched here, so an already ingested dataset is skipped without
            // downloading it.
            LocalDate datasetDate = client.getLatestDataset(SOURCE).datasetDate();
            SamGovIngestStateRecord state = dslContext.fetchOne(SAM_GOV_INGEST_STATE, SAM_GOV_INGEST_STATE.ID.eq(STATE_ID));
            LocalDate last = state == null ? null : state.getLastIngestedSamDatasetDate();
            // Skips only when both dates are known. With last 2024-06-20, a latest of 2024-06-20
            // is skipped and a latest of 2024-06-21 is ingested; a null on either side forces a
            // full ingest.
            if (last != null && datasetDate != null && !datasetDate.isAfter(last)) {
                log.info("SAM.gov dataset of {} already ingested", datasetDate);
                return 0;
            }
            // Assigned to file so the finally block deletes it on every later path, including a
            // NotReady return or a failed download.
            file = Files.createTempFile("sam-gov-dataset-", ".csv");
            DatasetDownloadResult result = client.downloadLatestDatasetTo(SOURCE, file);
            // NotReady returns 0 without touching the table or the state row, so the next run
            // tries again.
            if (result instanceof DatasetDownloadResult.NotReady notReady) {
                log.info("SAM.gov dataset not ready ({}), retry after {} s", notReady.reason(), notReady.retryAfterSeconds());
                return 0;
            }
            // Because the interface is sealed, a result that is neither Ready nor NotReady is
            // NotFound, which the cast relies on; it becomes an ingest failure rather than a 0
            // result.
            if (!(result instanceof DatasetDownloadResult.Ready ready)) {
                throw new OpportunitySearchIngestException("No SAM.gov dataset: " + ((DatasetDownloadResult.NotFound) result).reason(), null);
            }
            // Prefers the date the download reported and falls back to the metadata date; if both
            // are null, null is stored and the next run does not skip.
            LocalDate ingestedDate = ready.datasetDate() != null ? ready.datasetDate() : datasetDate;
            // Effectively final copy: file is reassigned above, so the lambda cannot capture it
            // directly.
            Path csv = file;
            // The delete, the reload and the state update commit together. If load throws, for
            // example on a missing NoticeId column, everything rolls back: the old rows and the
            // old date stay, and the next run retries.
            int count = dslContext.transactionResult(configuration -> {
                DSLContext tx = configuration.dsl();
                tx.deleteFrom(OPPORTUNITY_SEARCH_SAM_GOV).execute();
                int stored = load(tx, csv);
                // An upsert, so the first run creates row 1 and later runs update it; the date is
                // written only in the same commit as the rows.
                tx.insertInto(SAM_GOV_INGEST_STATE)
                        .set(new SamGovIngestStateRecord(STATE_ID, ingestedDate, LocalDateTime.now(), updatedBy))
                        .onConflict(SAM_GOV_INGEST_STATE.ID).doUpdate()
                        .set(SAM_GOV_INGEST_STATE.LAST_INGESTED_SAM_DATASET_DATE, ingestedDate)
                        .set(SAM_GOV_INGEST_STATE.UPDATED_AT, LocalDateTime.now())
                        .set(SAM_GOV_INGEST_STATE.UPDATED_BY, updatedBy)
                        .execute();
                return stored;
            });
            log.info("Ingested SAM.gov dataset of {}: {} notices", ingestedDate, count);
            return count;
        } catch (OpportunitySearchIngestException e) {
            throw e;
        } catch (Exception e) {
            throw new OpportunitySearchIngestException("SAM.gov dataset ingest failed", e);
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                    // a temp file left behind
                }
            }
        }
    }

    /** Stores the CSV's notices, later rows of a notice id replacing earlier ones (bytes not UTF-8 read as U+FFFD). */
    private int load(DSLContext tx, Path csv) throws IOException {
        // A reader built with a Charset replaces malformed bytes instead of throwing, so a bad
        // byte costs one character, not the whole ingest.
        try (Reader in = new InputStreamReader(Files.newInputStream(csv), StandardCharsets.UTF_8); CSVReader reader = new CSVReader(in)) {
            String[] header = reader.readNext();
            // An empty file stores nothing, but the caller has already deleted the table, so it
            // commits an empty table and the new date.
            if (header == null) return 0;
            Map<String, Integer> columns = new HashMap<>();
            // Without this step a UTF-8 byte-order mark would stay attached to the first header
            // name and hide that column, and trim also matches a padded " NoticeId ". A name that
            // appears twice maps to its last column.
            for (int i = 0; i < header.length; i++) columns.put(header[i].replace("\uFEFF", "").trim(), i);
            // Checked before any row is read, so a CSV of another shape fails and rolls back the
            // delete instead of storing empty records.
            if (!columns.containsKey("NoticeId")) {
                throw new OpportunitySearchIngestException("SAM.gov dataset has no NoticeId column", null);
            }
            int stored = 0;
            List<Query> batch = new ArrayList<>();
            String[] row;
            while ((row = reader.readNext()) != null) {
                OpportunitySearchSamGovRecord rec = toRecord(row, columns);
                // Rows with a blank or missing notice id are skipped and not counted.
                if (rec.getNoticeId() == null) continue;
                // Upsert on notice id: a later row with the same id overwrites the earlier one.
                // stored counts every row, so two rows for one id give a count of 2 but leave one
                // table row.
                batch.add(tx.insertInto(OPPORTUNITY_SEARCH_SAM_GOV).set(rec)
                        .onConflict(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID).doUpdate().set(rec));
                stored++;
                if (batch.size() == BATCH_SIZE) {
                    tx.batch(batch).execute();
                    batch.clear();
                }
            }
            // Flushes the last partial batch; without it up to 999 trailing rows would never be
            // written.
            if (!batch.isEmpty()) tx.batch(batch).execute();
            return stored;
        }
    }

    /**
     * Maps SAM.gov header names to record fields; a column absent from the header, or a row too
     * short to reach it, leaves that field null.
     */
    private static OpportunitySearchSamGovRecord toRecord(String[] row, Map<String, Integer> columns) {
        OpportunitySearchSamGovRecord rec = new OpportunitySearchSamGovRecord();
        rec.setNoticeId(value(row, columns, "NoticeId"));
        rec.setSolicitationNumber(value(row, columns, "Sol#"));
        rec.setTitle(value(row, columns, "Title"));
        rec.setDescription(value(row, columns, "Description"));
        rec.setDepartmentAgency(value(row, columns, "Department/Ind.Agency"));
        rec.setSubTier(value(row, columns, "Sub-Tier"));
        rec.setOffice(value(row, columns, "Office"));
        rec.setType(value(row, columns, "Type"));
        rec.setSetAside(value(row, columns, "SetASide"));
        rec.setNaicsCode(value(row, columns, "NaicsCode"));
        rec.setClassificationCode(value(row, columns, "ClassificationCode"));
        rec.setPostedDate(dateTime(value(row, columns, "PostedDate")));
        rec.setResponseDeadline(dateTime(value(row, columns, "ResponseDeadLine")));
        rec.setPopStreetAddress(value(row, columns, "PopStreetAddress"));
        rec.setPopCity(value(row, columns, "PopCity"));
        rec.setPopState(value(row, columns, "PopState"));
        rec.setPopZip(value(row, columns, "PopZip"));
        rec.setPopCountry(value(row, columns, "PopCountry"));
        rec.setCity(value(row, columns, "City"));
        rec.setState(value(row, columns, "State"));
        rec.setZipCode(value(row, columns, "ZipCode"));
        rec.setCountryCode(value(row, columns, "CountryCode"));
        String active = value(row, columns, "Active");
        // A blank cell stays null; Yes or true in any letter case gives true, and any other text,
        // such as No or 1, gives false.
        rec.setActive(active == null ? null : active.equalsIgnoreCase("Yes") || active.equalsIgnoreCase("true"));
        rec.setLink(value(row, columns, "Link"));
        rec.setPrimaryContactFullname(value(row, columns, "PrimaryContactFullname"));
        rec.setPrimaryContactEmail(value(row, columns, "PrimaryContactEmail"));
        rec.setPrimaryContactPhone(value(row, columns, "PrimaryContactPhone"));
        return rec;
    }

    /**
     * Returns the trimmed cell, or null when the column is unknown, the row is shorter than the
     * header or the cell is blank.
     */
    private static String value(String[] row, Map<String, Integer> columns, String name) {
        Integer i = columns.get(name);
        if (i == null || i >= row.length) return null;
        String value = row[i].trim();
        return value.isEmpty() ? null : value;
    }

    /** SAM.gov's dates: "2024-06-21", "2024-06-21 11:38:48.187-04", "2024-07-08T14:00:00-04:00"; kept in their own wall time. */
    private static LocalDateTime dateTime(String value) {
        if (value == null) return null;
        try {
            // A value of exactly ten characters is read as a plain date at midnight; a
            // ten-character value that is not a date throws and is caught below.
            if (value.length() == 10) return LocalDate.parse(value).atStartOfDay();
            // The space becomes T so the ISO pattern matches; parseBest returns an OffsetDateTime
            // when an offset was read and a LocalDateTime otherwise.
            TemporalAccessor parsed = DATE_TIME.parseBest(value.replace(' ', 'T'), OffsetDateTime::from, LocalDateTime::from);
            // The offset is dropped, not converted: 2024-06-21 11:38:48.187-04 becomes
            // 2024-06-21T11:38:48.187.
            return parsed instanceof OffsetDateTime offset ? offset.toLocalDateTime() : (LocalDateTime) parsed;
        } catch (DateTimeParseException e) {
            log.warn("Unreadable SAM.gov date {}", value);
            return null;
        }
    }
}
