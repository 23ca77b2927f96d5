/*
 * Gives repositories create, find-by-id, update and one-by-one batch create over a single jOOQ
 * table. Each method checks its input first and runs the database work through
 * handleDatabaseOperation, which turns jOOQ failures into Spring data-access exceptions. A
 * subclass supplies the table, the POJO class and the copying of POJO fields onto a record. create
 * makes an empty record, lets the subclass fill it, stores it and reads the stored record back
 * into a new POJO.
 */
package com.calvitra.technicalalignment.repository;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UpdatableRecord;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Common create/read/update of a jOOQ table whose rows map to the POJO T with primary key ID.
 * Subclasses name the table and POJO, and copy a POJO's fields onto a record.
 */
public abstract class BaseJooqRepository<T, ID> {

    protected final DSLContext dslContext;

    protected BaseJooqRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    protected abstract Table<? extends Record> getTable();

    protected abstract Class<T> getEntityClass();

    /**
     * Only the fields set here reach the insert; any column left unset keeps the record's default,
     * so a generated key should stay unset.
     */
    protected abstract void mapEntityToRecord(T entity, Record entityRecord);

    public T create(T entity) throws DataAccessException {
        validateNotNull(entity, "entity");
        return handleDatabaseOperation(() -> {
            Record newRecord = createNewRecord();
            mapEntityToRecord(entity, newRecord);
            return storeRecordAndConvert(newRecord);
        }, "Error creating " + getEntityClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public Optional<T> findById(ID id) throws DataAccessException {
        validateId(id, "id");
        // The key condition uses only the first field of the table's primary key, so this assumes
        // a single-column key whose type is ID.
        return handleDatabaseOperation(() -> dslContext.selectFrom(getTable())
                .where(((TableField<Record, ID>) getTable().getPrimaryKey().getFields().get(0)).eq(id))
                .fetchOptionalInto(getEntityClass()), "Error finding " + getEntityClass().getSimpleName() + " " + id);
    }

    public T update(T entity) throws DataAccessException {
        validateNotNull(entity, "entity");
        return handleDatabaseOperation(() -> {
            // newRecord(table, entity) copies every POJO field, key included. update() writes by
            // primary key and returns the number of rows changed, so 0 means no row has that id.
            UpdatableRecord<?> updatableRecord = (UpdatableRecord<?>) dslContext.newRecord(getTable(), entity);
            if (updatableRecord.update() == 0) {
                // This is Spring's exception, not jOOQ's, so handleDatabaseOperation lets it pass
                // through unwrapped.
                throw new DataAccessResourceFailureException("No " + getEntityClass().getSimpleName() + " to update");
            }
            return updatableRecord.into(getEntityClass());
        }, "Error updating " + getEntityClass().getSimpleName());
    }

    public List<T> createBatch(List<T> entities) throws DataAccessException {
        validateNotNull(entities, "entities");
        // Each entity goes through create separately, one insert at a time. A failure partway
        // leaves the earlier rows stored unless a surrounding transaction rolls them back, and a
        // null element fails with IllegalArgumentException.
        return entities.stream().map(this::create).toList();
    }

    protected void validateNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    protected void validateId(ID id, String name) {
        validateNotNull(id, name);
        // Only numeric ids are range-checked: 0 or -3 fail, while a non-numeric id passes once it
        // is non-null.
        if (id instanceof Number number && number.longValue() <= 0) {
            throw new IllegalArgumentException(name + " must be positive: " + id);
        }
    }

    /** Runs the operation; a jOOQ failure comes back as Spring's DataAccessException with the message. */
    protected <R> R handleDatabaseOperation(Supplier<R> operation, String errorMessage) throws DataAccessException {
        try {
            return operation.get();
        } catch (org.jooq.exception.DataAccessException e) {
            // Only jOOQ's DataAccessException is translated; IllegalArgumentException and other
            // runtime exceptions from the operation pass through unchanged.
            throw new DataAccessResourceFailureException(errorMessage + ": " + e.getMessage(), e);
        }
    }

    protected Record createNewRecord() {
        return dslContext.newRecord(getTable());
    }

    protected T storeRecordAndConvert(Record newRecord) {
        ((UpdatableRecord<?>) newRecord).store();
        return newRecord.into(getEntityClass());
    }
}
