/*
 * Unchecked, so it needs no throws clause; type PROPOSAL and id 7 give the message "PROPOSAL 7 is
 * archived".
 */
package com.calvitra.nextgen.exception;

/** A change was asked of an archived entity; the advisor answers it with 409. */
public class EntityIsArchivedException extends RuntimeException {
    public EntityIsArchivedException(final ArchivedEntityType type, final Integer id) {
        super(type + " " + id + " is archived");
    }
}
