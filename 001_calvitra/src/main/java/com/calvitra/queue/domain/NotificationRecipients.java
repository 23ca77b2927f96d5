/*
 * Builds an ordered, duplicate-free set of user ids to notify, with the initiator first when one
 * is given.
 */
package com.calvitra.queue.domain;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

/** The users told about a queued document: the user who queued it and any others concerned. */
@Getter
public class NotificationRecipients {

    private final String initiatorUserId;
    private final Set<String> allRecipientIds;

    public NotificationRecipients(final String initiatorUserId, final Set<String> others) {
        this.initiatorUserId = initiatorUserId;
        // A LinkedHashSet keeps insertion order, so the initiator comes first, and an id that is
        // both the initiator and among the others appears only once.
        this.allRecipientIds = new LinkedHashSet<>();
        if (initiatorUserId != null) {
            allRecipientIds.add(initiatorUserId);
        }
        // others must not be null; an empty set leaves only the initiator, or no one when the
        // initiator is null too.
        allRecipientIds.addAll(others);
    }

    public static NotificationRecipients forSingleUser(final String userId) {
        return new NotificationRecipients(userId, Set.of());
    }

    public boolean hasRecipients() {
        return !allRecipientIds.isEmpty();
    }
}
