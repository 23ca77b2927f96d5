/*
 * Unchecked exception that carries only the message it is given, with no cause attached.
 */
package com.calvitra.nextgen.miscanalysis.exception;

/** An archive or unarchive refused because the analysis already is in that state. */
public class MiscAnalysisArchiveException extends RuntimeException {
    public MiscAnalysisArchiveException(final String message) {
        super(message);
    }
}
