/*
 * Unchecked exception; the message embeds the name as passed, so Budget gives 'A misc analysis
 * named Budget already exists'.
 */
package com.calvitra.nextgen.miscanalysis.exception;

/** Another analysis of the workspace has that name. */
public class MiscAnalysisDuplicateNameException extends RuntimeException {
    public MiscAnalysisDuplicateNameException(final String name) {
        super("A misc analysis named " + name + " already exists");
    }
}
