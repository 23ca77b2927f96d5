/*
 * Looks up the DataSource bean by name on every call and returns a new connection set to the
 * requested auto-commit mode.
 */
package com.calvitra.common;

import com.calvitra.utils.ApplicationContextUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/** A connection of the main DataSource ("publicDataSource") for code that manages its own transaction. */
public final class DatabaseConnectionUtils {

    private DatabaseConnectionUtils() {
    }

    public static Connection getDatabaseConnection(final boolean autoCommit) throws SQLException {
        final DataSource ds = (DataSource) ApplicationContextUtils.getApplicationContext().getBean("publicDataSource");
        // The caller owns the connection and must close it; with autoCommit false, the caller must
        // also commit or roll back.
        final Connection con = ds.getConnection();
        con.setAutoCommit(autoCommit);
        return con;
    }
}
