/*
 * Finds or creates a workspace's customer by trimmed name, using an insert that skips conflicts
 * followed by a select.
 */
package com.calvitra.nextgen.service;

import static com.calvitra.documentstore.db.Tables.CUSTOMER;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/** Customers (agencies, buyers) of a workspace, by name. */
@Service
@RequiredArgsConstructor
public class CustomerService {
    private final DSLContext dslContext;

    /** Id of the workspace's customer of that name, made on first use; null for a blank name. */
    public Integer getOrCreateCustomer(String name, int workspaceId) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Trimming first makes " Navy " and "Navy" the same customer.
        String trimmed = name.trim();
        // A conflicting insert, such as one for a name already stored, is skipped instead of
        // failing, so the select below finds the row whether it is old or new.
        dslContext.insertInto(CUSTOMER, CUSTOMER.NAME, CUSTOMER.WORKSPACE_ID).values(trimmed, workspaceId)
                .onConflictDoNothing().execute();
        return dslContext.select(CUSTOMER.ID).from(CUSTOMER)
                .where(CUSTOMER.WORKSPACE_ID.eq(workspaceId).and(CUSTOMER.NAME.eq(trimmed)))
                .fetchOneInto(Integer.class);
    }
}
