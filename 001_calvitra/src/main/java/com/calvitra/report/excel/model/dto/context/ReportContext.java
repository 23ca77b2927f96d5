package com.calvitra.report.excel.model.dto.context;

import com.calvitra.report.ReportType;
import com.calvitra.report.excel.impl.dictionary.DocumentWithTerms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * What a report is made from: who asks for it, for which workspace and folder, the request's
 * parameters (as a servlet request gives them, name to values) and the folder the report file
 * is written to.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
public class ReportContext {

    private String userName;
    private String workspaceName;
    private Integer workspaceId;
    private Integer folderId;
    private List<DocumentWithTerms> documentWithTermsList;
    private String reportsPath;
    @Builder.Default
    private Map<String, String[]> params = new HashMap<>();
    private boolean addMacros;
    private String reportType;
    private ReportType reportTypeEnum;

    public ReportContext(final String userName, final Integer workspaceId, final String reportsPath) {
        this.userName = userName;
        this.workspaceId = workspaceId;
        this.reportsPath = reportsPath;
        this.params = new HashMap<>();
    }

    /** The first value of the parameter, or null when it is absent. */
    public String getParameter(final String name) {
        final String[] values = params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /** All values of the parameter, or null when it is absent. */
    public String[] getParameterValues(final String name) {
        return params.get(name);
    }

    /** Sets the parameter's values, replacing any it had. */
    public void addParameterValues(final String name, final String[] values) {
        params.put(name, values);
    }
}
