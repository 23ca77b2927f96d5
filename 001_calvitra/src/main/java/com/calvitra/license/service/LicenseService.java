/*
 * Decides from the LICENSES table whether to show a licence expiry warning, and builds its text.
 * Each public method picks a licence row by condition (no workspace, or the given workspace) and
 * hands it to the private methods, which read that row's expiry date.
 */
package com.calvitra.license.service;

import static com.calvitra.documentstore.db.Tables.LICENSES;

import java.time.LocalDate;
import java.time.ZoneId;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/**
 * Licence expiry warnings. The installation's licence has no workspace; in cloud mode each
 * workspace has its own. A missing, expired or soon-expiring licence is shown once a day, at the
 * first sign-in of the day.
 */
@Service
@RequiredArgsConstructor
public class LicenseService {

    /**
     * Days before expiry from which the warning shows: an expiry 30 days from today shows it, one
     * 31 days away does not.
     */
    static final int WARNING_DAYS = 30;

    private final DSLContext dsl;

    public boolean showExpiryMessage(final long lastLogin) {
        return showExpiryMessage(lastLogin, LICENSES.WORKSPACE_ID.isNull());
    }

    public boolean showExpiryMessage(final long lastLogin, final int workspaceId) {
        return showExpiryMessage(lastLogin, LICENSES.WORKSPACE_ID.eq(workspaceId));
    }

    public String getExpiryMessage() {
        return expiryMessage(expiryDate(LICENSES.WORKSPACE_ID.isNull()));
    }

    public String getExpiryMessage(final int workspaceId) {
        return expiryMessage(expiryDate(LICENSES.WORKSPACE_ID.eq(workspaceId)));
    }

    private boolean showExpiryMessage(final long lastLogin, final Condition licence) {
        final LocalDate today = LocalDate.now();
        // lastLogin is in epoch milliseconds; a sign-in is the day's first when the previous one
        // was before today's midnight in the server's time zone.
        final boolean firstSignInToday = lastLogin < today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        final LocalDate expiry = expiryDate(licence);
        // A missing licence row counts like an expired licence and always warns on the day's first
        // sign-in.
        return firstSignInToday && (expiry == null || !expiry.isAfter(today.plusDays(WARNING_DAYS)));
    }

    private LocalDate expiryDate(final Condition licence) {
        // fetchOne returns null when no row matches and throws when more than one row does.
        return dsl.select(LICENSES.EXPIRY_DATE).from(LICENSES).where(licence).fetchOne(LICENSES.EXPIRY_DATE);
    }

    private static String expiryMessage(final LocalDate expiry) {
        if (expiry == null) {
            return "No licence is installed.";
        }
        // A licence expiring today reads "expires", since only dates before today read "expired".
        return expiry.isBefore(LocalDate.now()) ? "Your licence expired on " + expiry + "."
                : "Your licence expires on " + expiry + ".";
    }
}
