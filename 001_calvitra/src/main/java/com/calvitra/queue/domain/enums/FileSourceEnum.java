/*
 * Stored by name() in queue rows and read back with valueOf, so renaming a constant breaks
 * existing rows.
 */
package com.calvitra.queue.domain.enums;

/** Where a queued document's file comes from. */
public enum FileSourceEnum {
    LOCAL, SHAREPOINT, SAM_GOV, VT_EDITOR, ADDIN
}
