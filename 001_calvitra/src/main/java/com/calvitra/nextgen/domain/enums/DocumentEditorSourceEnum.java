/*
 * The names match FileSourceEnum, so renaming a constant breaks that name-based match.
 */
package com.calvitra.nextgen.domain.enums;

/** Where an editor document's content came from; each name is also a FileSourceEnum name. */
public enum DocumentEditorSourceEnum {
    VT_EDITOR, LOCAL, ADDIN
}
