/*
 * Plain mutable bean. criteria stays raw JSON text, so nothing here parses or checks it.
 */
package com.calvitra.nextgen.dto;

import lombok.Data;

/**
 * A saved search filter: its name, category, the opportunity source it applies to (an EntitySource
 * name, or none for any), whether it is a simple filter, and the filter itself as JSON text.
 */
@Data
public class Filter {
    private Integer id;
    private String name;
    private String category;
    private String source;
    private Boolean simple;
    private String criteria;
}
