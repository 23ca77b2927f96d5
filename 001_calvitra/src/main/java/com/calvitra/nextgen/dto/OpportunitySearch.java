/*
 * Compact SAM.gov hit for result lists, carrying only listing fields. tracked is boxed, so it may
 * be null as well as true or false.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;

/** One SAM.gov search hit; tracked tells whether the caller's workspace tracks the notice. */
@Data
public class OpportunitySearch {
    private String noticeId;
    private String solicitationNumber;
    private String title;
    private String departmentAgency;
    private String type;
    private String setAside;
    private String naicsCode;
    private LocalDateTime postedDate;
    private LocalDateTime responseDeadline;
    private Boolean active;
    private Boolean tracked;
}
