/*
 * Single-field bean whose list is null until set; both constructors are generated.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The dictionary categories to count hits of (none: all). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Categories {
    private List<String> categories;
}
