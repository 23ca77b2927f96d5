/*
 * Ascending or descending order for sorted results.
 */
package com.calvitra.common.enums;

public enum SortDirection {
    ASC, DESC
}
