/*
 * Binds the shared shredding-report endpoints to misc analyses. The constructor hands the base
 * controller the misc-analysis service, entity type MISC_ANALYSIS and event 117. The two overrides
 * map the base's name-check and rename hooks onto the method names this service uses. All other
 * routes and their flow come from the base class.
 */
package com.calvitra.nextgen.controller.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.service.NextgenEntityManager;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Shredding reports of the misc analysis {id}; a new one logs workspace event 117, as an opportunity's. */
@RestController
@RequestMapping("/nextgen/shredding/misc-analysis/{id}")
public class MiscAnalysisShreddingController extends ShreddingReportController<MiscAnalysisShreddingService> {

    public MiscAnalysisShreddingController(MiscAnalysisShreddingService service, NextgenEntityManager nextgenEntityManager,
                                           ContextManagerService contextManagerService) {
        // The entity type passed here selects which entity kind the base checks access against.
        // 117 is the workspace event number it is given.
        super(service, nextgenEntityManager, contextManagerService, EntityTypeEnum.MISC_ANALYSIS, 117);
    }

    @Override
    protected void validateReportName(Integer id, Integer workspaceId, String name) throws ReportNameValidationException {
        // Forwards the check with null as the last argument. Any name rule is the service's.
        service.validateReportName(id, workspaceId, name, null);
    }

    @Override
    protected ShredReport rename(Integer workspaceId, Integer id, Integer reportId, String name, String username)
            throws ReportNameValidationException, ReportNotFoundException {
        // Arguments keep the hook's order, workspace id first, and the username is carried through
        // to the rename.
        return service.renameMiscAnalysisShredReport(workspaceId, id, reportId, name, username);
    }
}
