package com.calvitra.proposaloutline.service;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_LOCK;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/** Time-limited edit locks of proposal outlines. */
@Service
@RequiredArgsConstructor
public class ProposalOutlineLockService {

    private final DSLContext dsl;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        dsl.update(PROPOSAL_OUTLINE_LOCK)
                .set(PROPOSAL_OUTLINE_LOCK.LOCKED, lock)
                .where(PROPOSAL_OUTLINE_LOCK.LOCKED_BY.eq(username))
                .execute();
    }
}
