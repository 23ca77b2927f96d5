/*
 * Runs each @AdvisoryLock method inside two locks: first this instance's ReentrantLock for the
 * workspace, then PostgreSQL's advisory lock keyed by LOCK_CLASS and the workspace id, held on a
 * connection borrowed from the public data source. Both are released in reverse order in finally
 * blocks, so an exception from the method still frees them before it propagates.
 */
package com.calvitra.aspect;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Takes the advisory lock of {@link AdvisoryLock} on a connection of its own for the method's run.
 * Threads of this instance queue for the workspace in memory first, so a waiting worker holds no
 * pooled connection that the lock holder's own work may need.
 */
@Slf4j
@Aspect
@Component
public class AdvisoryLockAspect {

    /** First key of the two-key advisory lock; the second is the workspace id. */
    static final int LOCK_CLASS = 0x5654_4c4b;

    private final DataSource dataSource;
    /**
     * One lock per workspace id, made on first use by computeIfAbsent and never removed;
     * ConcurrentHashMap lets two threads ask at once and still get the same lock.
     */
    private final Map<Integer, ReentrantLock> workspaceLocks = new ConcurrentHashMap<>();

    public AdvisoryLockAspect(@Qualifier("publicDataSource") final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Around("@annotation(com.calvitra.aspect.AdvisoryLock)")
    public Object lock(final ProceedingJoinPoint pjp) throws Throwable {
        final Context ctx = ContextManager.getContext();
        // Without a context or workspace id the key is 0, so all such calls queue on one shared
        // lock.
        final int workspaceId = ctx == null || ctx.getWorkspaceId() == null ? 0 : ctx.getWorkspaceId();
        final ReentrantLock local = workspaceLocks.computeIfAbsent(workspaceId, id -> new ReentrantLock());
        local.lock();
        // The advisory lock belongs to this connection's session, so the unlock must run on the
        // same connection before it is closed.
        try (Connection con = dataSource.getConnection()) {
            run(con, "select pg_advisory_lock(?, ?)", workspaceId);
            log.debug("Advisory lock of workspace {} taken for {}", workspaceId, pjp.getSignature());
            try {
                return pjp.proceed();
            } finally {
                run(con, "select pg_advisory_unlock(?, ?)", workspaceId);
            }
        } finally {
            local.unlock();
        }
    }

    private static void run(final Connection con, final String sql, final int workspaceId) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, LOCK_CLASS);
            stmt.setInt(2, workspaceId);
            stmt.execute();
        }
    }
}
