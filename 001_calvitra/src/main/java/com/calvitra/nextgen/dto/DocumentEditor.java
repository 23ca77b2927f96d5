package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An editor document as created for a proposal or misc analysis. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentEditor {
    private Integer id;
    private String title;
}
