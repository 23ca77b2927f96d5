/*
 * Lombok bean whose id and name fields let jOOQ's fetchInto fill it from a select of those
 * columns.
 */
package com.calvitra.settings.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A contract category of a workspace, known by its name there. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractCategory {
    private Integer id;
    private String name;
}
