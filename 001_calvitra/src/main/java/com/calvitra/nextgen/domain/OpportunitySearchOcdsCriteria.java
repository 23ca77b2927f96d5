/*
 * Filled from a request by fromRequest; workspaceId is set apart from it.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

import lombok.Data;

/** OpportunitySearchOcdsRequest plus the workspace whose alignment scores go with the hits. */
@Data
public class OpportunitySearchOcdsCriteria {
    private int workspaceId;
    private String search;
    private String source;
    private List<String> noticeTypes;
    private List<String> cpvCodes;
    private int pageNumber;
    /**
     * The default is kept when the request has no size or one below 1.
     */
    private int pageSize = 50;

    /**
     * Copies search, source and both lists as given, nulls included; pageNumber -1 leaves 0 and
     * pageSize 0 leaves 50.
     */
    public void fromRequest(final OpportunitySearchOcdsRequest request) {
        // A null request leaves every field untouched.
        if (request == null) {
            return;
        }
        this.search = request.getSearch();
        this.source = request.getSource();
        this.noticeTypes = request.getNoticeTypes();
        this.cpvCodes = request.getCpvCodes();
        if (request.getPageNumber() != null && request.getPageNumber() >= 0) {
            this.pageNumber = request.getPageNumber();
        }
        if (request.getPageSize() != null && request.getPageSize() > 0) {
            this.pageSize = request.getPageSize();
        }
    }
}
