/*
 * Search criteria of the tracked list. fromRequest fills the filter and sort from a
 * TrackedEntitiesRequest, and workspaceId is set separately because the request carries none.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.common.enums.SortDirection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrackedEntitiesSearchCriteria {
    /**
     * Primitive, so it reads 0 until set.
     */
    private int workspaceId;
    private String search;
    private List<String> sources;
    private List<String> types;
    private String sortColumn;
    private SortDirection sortOrder;

    /** Copies the filter and sort of the request; an absent or unknown order means ascending. */
    public void fromRequest(final TrackedEntitiesRequest request) {
        // A null request leaves every field as it was, including any earlier sort order.
        if (request == null) {
            return;
        }
        this.search = request.getSearch();
        this.sources = request.getSources();
        this.types = request.getTypes();
        this.sortColumn = request.getSortColumn();
        // "desc" or "Desc" gives DESC; "asc", "down" or null give ASC. Calling equalsIgnoreCase on
        // the constant keeps a null order from throwing.
        this.sortOrder = "DESC".equalsIgnoreCase(request.getSortOrder()) ? SortDirection.DESC : SortDirection.ASC;
    }
}
