package com.calvitra.enums;

/** Names of the per-workspace settings kept in workspace_properties. */
public enum WorkspaceProperties {
    /** "Setup" while example folders are (re)analysed, then "Complete". */
    STATUS,
    /** Id of the dictionary new folders get. */
    DEFAULT_DICTIONARY
}
