/*
 * Keeps one lock row per outline key (owner type, owner id, workspace) and decides whether a user
 * may take, renew, keep alive or drop it. acquireLock, releaseLock and heartbeat each first read
 * the existing row with SELECT ... FOR UPDATE, so concurrent calls on the same stored row wait for
 * one another. They then call refuseIfHeldByOther, which throws when another user holds a live
 * lock, and only after that do they write. isLive is the single test of liveness: LOCKED is true
 * and EXPIRES_AT is after now. getEffectiveLockState only reports and takes no row lock.
 */
package com.calvitra.proposaloutline.service;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_LOCK;

import com.calvitra.documentstore.db.tables.records.ProposalOutlineLockRecord;
import com.calvitra.nextgen.dto.TtlLockState;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Time-limited edit locks of proposal outlines. A lock counts while it is set and not expired; the
 * holder keeps it alive with heartbeats, each of which restarts the time to live.
 */
@Service
@RequiredArgsConstructor
public class ProposalOutlineLockService {

    private final DSLContext dsl;

    /**
     * Added to the current time on every acquire and heartbeat, defaulting to 10 when the property
     * is unset: a lock taken or renewed at time t counts until t + 10 minutes.
     */
    @Value("${proposal.outline.lock.ttl-minutes:10}")
    private long ttlMinutes;

    /**
     * Sets LOCKED on every row whose LOCKED_BY is the user and leaves EXPIRES_AT untouched.
     * Setting false frees those outlines for others at once. Setting true makes a row live again
     * only if its expiry is still ahead, because isLive also checks EXPIRES_AT.
     */
    public void updateAllLocksForUser(final boolean lock, final String username) {
        dsl.update(PROPOSAL_OUTLINE_LOCK)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED, lock)
                .where(PROPOSAL_OUTLINE_LOCK.LOCKED_BY.eq(username))
                .execute();
    }

    /**
     * The same value that acquireLock and heartbeat add to now for EXPIRES_AT.
     */
    public long getConfiguredTtlMinutes() {
        return ttlMinutes;
    }

    /** Takes the lock, or renews it if the user holds it; refused while another user holds it. */
    @Transactional
    public TtlLockState acquireLock(OutlineOwnerType type, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        // Holds the stored row for the rest of the transaction, so the check and the write below
        // cannot interleave with another call on the same outline.
        ProposalOutlineLockRecord current = fetchForUpdate(type, ownerId, workspaceId);
        // Throws early with the holder's name; the upsert's WHERE clause repeats the guard for a
        // row inserted by someone else after this read.
        refuseIfHeldByOther(current, username);
        OffsetDateTime now = OffsetDateTime.now();
        // Inserts a missing row; on a key conflict it overwrites only when the user already holds
        // the row, LOCKED is null or false, or EXPIRES_AT <= now. Renewing one's own lock
        // therefore also resets LOCKED_AT. If another user's lock still has 3 minutes left, none
        // of the conditions holds and no row is written.
        int rows = dsl.insertInto(PROPOSAL_OUTLINE_LOCK)
                .set(PROPOSAL_OUTLINE_LOCK.OWNER_TYPE, type.name())
                .set(PROPOSAL_OUTLINE_LOCK.OWNER_ID, ownerId)
                .set(PROPOSAL_OUTLINE_LOCK.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED, true)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED_BY, username)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED_AT, now)
                .set(PROPOSAL_OUTLINE_LOCK.EXPIRES_AT, now.plusMinutes(ttlMinutes))
                .onConflict(PROPOSAL_OUTLINE_LOCK.OWNER_TYPE, PROPOSAL_OUTLINE_LOCK.OWNER_ID, PROPOSAL_OUTLINE_LOCK.WORKSPACE_ID)
                .doUpdate()
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED, true)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED_BY, username)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED_AT, now)
                .set(PROPOSAL_OUTLINE_LOCK.EXPIRES_AT, now.plusMinutes(ttlMinutes))
                .where(PROPOSAL_OUTLINE_LOCK.LOCKED_BY.eq(username)
                        .or(PROPOSAL_OUTLINE_LOCK.LOCKED.isNull())
                        .or(PROPOSAL_OUTLINE_LOCK.LOCKED.isFalse())
                        .or(PROPOSAL_OUTLINE_LOCK.EXPIRES_AT.le(now)))
                .execute();
        // Zero rows means the conflict row's WHERE clause failed, that is, another user's live
        // lock appeared after the read above.
        if (rows == 0) {
            throw new ProposalOutlineLockedException("Outline is currently being edited by another user");
        }
        // Built from the values just written rather than read back from the table.
        return TtlLockState.builder().locked(true).lockedBy(username).lockedAt(now).build();
    }

    /** Releases the user's lock; an unheld or expired lock is left as it is, another user's is refused. */
    @Transactional
    public TtlLockState releaseLock(OutlineOwnerType type, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        ProposalOutlineLockRecord current = fetchForUpdate(type, ownerId, workspaceId);
        refuseIfHeldByOther(current, username);
        // Deletes any existing row that passed the check: the user's own lock, an expired row or
        // one with LOCKED false. With no row nothing is written, and the result is the same
        // unlocked state.
        if (current != null) {
            dsl.deleteFrom(PROPOSAL_OUTLINE_LOCK).where(key(type, ownerId, workspaceId)).execute();
        }
        return TtlLockState.unlocked();
    }

    /** Restarts the time to live of the user's lock; refused unless the user holds a live lock. */
    @Transactional
    public TtlLockState heartbeat(OutlineOwnerType type, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        ProposalOutlineLockRecord current = fetchForUpdate(type, ownerId, workspaceId);
        refuseIfHeldByOther(current, username);
        // An own row that has expired or was set false is not revived here, so the client must
        // call acquireLock to take it again.
        if (!isLive(current)) {
            throw new ProposalOutlineLockedException("Outline lock has expired or was released. Please acquire a lock again.");
        }
        OffsetDateTime now = OffsetDateTime.now();
        // The row is known to be live and the user's, so the key alone suffices and LOCKED_BY
        // stays. With ttl 10, a heartbeat 4 minutes after acquire moves the expiry from acquire +
        // 10 to acquire + 14 minutes.
        dsl.update(PROPOSAL_OUTLINE_LOCK)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED_AT, now)
                .set(PROPOSAL_OUTLINE_LOCK.EXPIRES_AT, now.plusMinutes(ttlMinutes))
                .where(key(type, ownerId, workspaceId))
                .execute();
        return TtlLockState.builder().locked(true).lockedBy(username).lockedAt(now).build();
    }

    /**
     * A plain read without FOR UPDATE, so it never waits on a writer; an expired or false row that
     * is still stored reports as unlocked.
     */
    public TtlLockState getEffectiveLockState(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        ProposalOutlineLockRecord current = dsl.selectFrom(PROPOSAL_OUTLINE_LOCK).where(key(type, ownerId, workspaceId)).fetchOne();
        if (!isLive(current)) {
            return TtlLockState.unlocked();
        }
        return TtlLockState.builder().locked(true).lockedBy(current.getLockedBy()).lockedAt(current.getLockedAt()).build();
    }

    private ProposalOutlineLockRecord fetchForUpdate(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        return dsl.selectFrom(PROPOSAL_OUTLINE_LOCK).where(key(type, ownerId, workspaceId)).forUpdate().fetchOne();
    }

    /**
     * A null, unset, false or expired row never refuses; a live row refuses every username not
     * equal to LOCKED_BY, and the comparison is case-sensitive.
     */
    private static void refuseIfHeldByOther(ProposalOutlineLockRecord current, String username)
            throws ProposalOutlineLockedException {
        if (isLive(current) && !current.getLockedBy().equals(username)) {
            throw new ProposalOutlineLockedException("Outline is currently being edited by " + current.getLockedBy());
        }
    }

    /**
     * Boolean.TRUE.equals treats a null LOCKED as unlocked. An expiry exactly at now counts as
     * expired, which matches the upsert's EXPIRES_AT <= now.
     */
    private static boolean isLive(ProposalOutlineLockRecord lock) {
        return lock != null && Boolean.TRUE.equals(lock.getLocked()) && lock.getExpiresAt().isAfter(OffsetDateTime.now());
    }

    /**
     * The same three columns as the upsert's conflict target, which the database must keep unique
     * for onConflict, so fetchOne meets at most one row.
     */
    private static Condition key(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        return PROPOSAL_OUTLINE_LOCK.OWNER_TYPE.eq(type.name())
                .and(PROPOSAL_OUTLINE_LOCK.OWNER_ID.eq(ownerId))
                .and(PROPOSAL_OUTLINE_LOCK.WORKSPACE_ID.eq(workspaceId));
    }
}
