package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A document of an opportunity, contract, proposal or analysis (nextgen_document): its id and name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocument {
    private Integer id;
    private String name;
}
