package com.calvitra.aspect;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Takes the advisory lock of {@link AdvisoryLock} on a connection of its own for the method's run. */
@Slf4j
@Aspect
@Component
public class AdvisoryLockAspect {

    /** First key of the two-key advisory lock; the second is the workspace id. */
    static final int LOCK_CLASS = 0x5654_4c4b;

    private final DataSource dataSource;

    public AdvisoryLockAspect(@Qualifier("publicDataSource") final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Around("@annotation(com.calvitra.aspect.AdvisoryLock)")
    public Object lock(final ProceedingJoinPoint pjp) throws Throwable {
        final Context ctx = ContextManager.getContext();
        final int workspaceId = ctx == null || ctx.getWorkspaceId() == null ? 0 : ctx.getWorkspaceId();
        try (Connection con = dataSource.getConnection()) {
            run(con, "select pg_advisory_lock(?, ?)", workspaceId);
            log.debug("Advisory lock of workspace {} taken for {}", workspaceId, pjp.getSignature());
            try {
                return pjp.proceed();
            } finally {
                run(con, "select pg_advisory_unlock(?, ?)", workspaceId);
            }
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
