package com.calvitra.repository;

import static com.calvitra.documentstore.db.tables.WorkspaceProperties.WORKSPACE_PROPERTIES;

import com.calvitra.enums.WorkspaceProperties;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Per-workspace settings (workspace_properties), one value per name. */
@Repository
@RequiredArgsConstructor
public class WorkspacePropertiesRepository {

    private final DSLContext dsl;

    public String getPropertyValue(final int workspaceId, final WorkspaceProperties property) {
        return dsl.select(WORKSPACE_PROPERTIES.VALUE).from(WORKSPACE_PROPERTIES)
                .where(WORKSPACE_PROPERTIES.WORKSPACE_ID.eq(workspaceId).and(WORKSPACE_PROPERTIES.NAME.eq(property.name())))
                .fetchOne(WORKSPACE_PROPERTIES.VALUE);
    }

    public void setPropertyValue(final int workspaceId, final WorkspaceProperties property, final String value) {
        dsl.insertInto(WORKSPACE_PROPERTIES)
                .set(WORKSPACE_PROPERTIES.WORKSPACE_ID, workspaceId)
                .set(WORKSPACE_PROPERTIES.NAME, property.name())
                .set(WORKSPACE_PROPERTIES.VALUE, value)
                .onConflict(WORKSPACE_PROPERTIES.WORKSPACE_ID, WORKSPACE_PROPERTIES.NAME)
                .doUpdate().set(WORKSPACE_PROPERTIES.VALUE, value)
                .execute();
    }
}
