/*
 * Renders a throwable's full stack trace, causes included, into a String by printing it to an
 * in-memory writer.
 */
package com.calvitra.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
