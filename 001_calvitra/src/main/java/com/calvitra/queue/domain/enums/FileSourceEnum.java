package com.calvitra.queue.domain.enums;

/** Origin of a nextgen document, stored as its name in nextgen_document.source. */
public enum FileSourceEnum {
    LOCAL, SAM_GOV, VT_EDITOR
}
