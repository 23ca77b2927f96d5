/*
 * contractId is a text identifier, separate from the numeric row id.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** Common part of the create and edit bodies of a contract; id is null on create. */
@Data
public class ContractRequest {
    private Integer id;
    private String contractName;
    private String contractId;
}
