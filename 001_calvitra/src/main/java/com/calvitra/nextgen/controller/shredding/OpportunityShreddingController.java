/*
 * Binds the generic shredding-report routes to opportunities: the constructor hands the base class
 * its service, the OPPORTUNITY entity type and the event code, and the two hooks forward to
 * OpportunityShreddingService's name check and opportunity rename.
 */
package com.calvitra.nextgen.controller.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Shredding reports of the opportunity {id}; a new one logs workspace event 117. */
@RestController
@RequestMapping("/nextgen/shredding/opportunity/{id}")
public class OpportunityShreddingController extends ShreddingReportController<OpportunityShreddingService> {

    public OpportunityShreddingController(OpportunityShreddingService service, NextgenEntityManager nextgenEntityManager,
                                          ContextManagerService contextManagerService) {
        // Spring injects the three beans; only the entity type and the event code are fixed here.
        super(service, nextgenEntityManager, contextManagerService, EntityTypeEnum.OPPORTUNITY, 117);
    }

    @Override
    protected void validateReportName(Integer id, Integer workspaceId, String name) throws ReportNameValidationException {
        // The base passes entity id before workspace id, and the service check takes the same
        // order; the null fourth argument is passed on as is.
        service.validateReportName(id, workspaceId, name, null);
    }

    @Override
    protected ShredReport rename(Integer workspaceId, Integer id, Integer reportId, String name, String username)
            throws ReportNameValidationException, ReportNotFoundException {
        // The hook's workspace-first order is kept unchanged for renameOpportunityShredReport.
        return service.renameOpportunityShredReport(workspaceId, id, reportId, name, username);
    }
}
