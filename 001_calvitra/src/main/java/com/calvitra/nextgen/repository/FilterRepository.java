/*
 * Stores saved search filters as jOOQ FilterRecord rows and maps them to the Filter DTO through
 * toDto, keeping the criteria as JSONB text. Creation normalises the source to trimmed upper case
 * and turns a null simple flag into false. Updates load the row, change only the non-null fields
 * and store it back. A missing id surfaces as SQLException on the read and update paths, while
 * delete reports it by returning false.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.FILTER;

import com.calvitra.documentstore.db.tables.records.FilterRecord;
import com.calvitra.nextgen.dto.Filter;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Saved search filters (filter table). */
@Repository
@RequiredArgsConstructor
public class FilterRepository {
    private final DSLContext dslContext;

    private static Filter toDto(FilterRecord rec) {
        Filter filter = new Filter();
        filter.setId(rec.getId());
        filter.setName(rec.getName());
        filter.setCategory(rec.getCategory());
        filter.setSource(rec.getSource());
        filter.setSimple(rec.getSimple());
        // Criteria come back as the raw JSON string, or as null when the column is NULL.
        filter.setCriteria(rec.getCriteria() == null ? null : rec.getCriteria().data());
        return filter;
    }

    public int createFilter(Filter filter) {
        FilterRecord rec = dslContext.newRecord(FILTER);
        rec.setName(filter.getName());
        rec.setCategory(filter.getCategory());
        // For example " sam " is stored as "SAM". A blank source becomes an empty string here,
        // whereas updateFilter stores NULL for a blank source.
        rec.setSource(filter.getSource() == null ? null : filter.getSource().trim().toUpperCase());
        rec.setSimple(Boolean.TRUE.equals(filter.getSimple()));
        // jsonbOrNull keeps a null criteria string as SQL NULL instead of wrapping it.
        rec.setCriteria(JSONB.jsonbOrNull(filter.getCriteria()));
        rec.store();
        // store writes the generated id back into the record, which is why the id is read after
        // the insert.
        return rec.getId();
    }

    /** The filter; SQLException when there is none with the id. */
    public Filter getFilter(int id) throws SQLException {
        FilterRecord rec = dslContext.fetchOne(FILTER, FILTER.ID.eq(id));
        if (rec == null) {
            throw new SQLException("No filter found with id " + id);
        }
        return toDto(rec);
    }

    /**
     * Filters by name, simple ones only when asked; allFilters TRUE lists every category, else
     * only the given category (or those without one when it is null).
     */
    public List<Filter> getFilters(boolean simpleOnly, String category, String name, Boolean allFilters) {
        // Starts from noCondition so each optional filter can be and-ed on. For example,
        // simpleOnly false, allFilters null, category null and name " tax " give: category IS NULL
        // AND name contains "tax", ignoring case.
        Condition condition = simpleOnly ? FILTER.SIMPLE.isTrue() : DSL.noCondition();
        if (!Boolean.TRUE.equals(allFilters)) {
            condition = condition.and(category == null ? FILTER.CATEGORY.isNull() : FILTER.CATEGORY.eq(category));
        }
        if (name != null && !name.isBlank()) {
            condition = condition.and(FILTER.NAME.containsIgnoreCase(name.trim()));
        }
        // Sorting by name happens in memory on the fetched Result, not in SQL, and then each
        // record is mapped to a DTO.
        return dslContext.fetch(FILTER, condition).sortAsc(FILTER.NAME).map(FilterRepository::toDto);
    }

    /** Changes the fields given (non-null) and returns the stored filter. */
    public Filter updateFilter(Filter filter) throws SQLException {
        // Loading the row makes store issue an UPDATE of the changed fields only.
        FilterRecord rec = dslContext.fetchOne(FILTER, FILTER.ID.eq(filter.getId()));
        if (rec == null) {
            throw new SQLException("No filter found with id " + filter.getId());
        }
        // Null means leave unchanged, so no field can be cleared to NULL here. Source is the one
        // exception: a blank string clears it.
        if (filter.getName() != null) {
            rec.setName(filter.getName());
        }
        if (filter.getCategory() != null) {
            rec.setCategory(filter.getCategory());
        }
        if (filter.getSource() != null) {
            rec.setSource(filter.getSource().isBlank() ? null : filter.getSource().trim().toUpperCase());
        }
        if (filter.getSimple() != null) {
            rec.setSimple(filter.getSimple());
        }
        if (filter.getCriteria() != null) {
            rec.setCriteria(JSONB.jsonbOrNull(filter.getCriteria()));
        }
        rec.store();
        return toDto(rec);
    }

    /**
     * True when a row was removed, false for an unknown id.
     */
    public boolean deleteFilter(int id) {
        return dslContext.deleteFrom(FILTER).where(FILTER.ID.eq(id)).execute() > 0;
    }
}
