/*
 * On the first test context started in the JVM, drops and recreates the test database through the
 * postgres maintenance database. On every context, it then points the datasource at that database
 * with a small Hikari pool. It is an ApplicationContextInitializer, so it runs before the context
 * creates its beans.
 */
package com.calvitra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/** Gives the tests a fresh database (calvitra_test, or -Dtest.db), made once per test run. */
public class TestDatabase implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The database name comes from the test.db system property and defaults to calvitra_test.
     */
    private static final String NAME = System.getProperty("test.db", "calvitra_test");
    /**
     * This flag is static and is read and set only under the class lock. That makes the drop and
     * create happen once per JVM, not once per context.
     */
    private static boolean created;

    @Override
    public void initialize(final ConfigurableApplicationContext context) {
        synchronized (TestDatabase.class) {
            if (!created) {
                try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
                     Statement s = c.createStatement()) {
                    // WITH (FORCE) makes PostgreSQL end other sessions still connected to the
                    // database. A plain DROP DATABASE would refuse while they exist.
                    s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
                    s.execute("CREATE DATABASE " + NAME);
                } catch (SQLException e) {
                    throw new IllegalStateException("Cannot create the test database", e);
                }
                created = true;
            }
        }
        // Each cached test context keeps its own pool: keep them small.
        TestPropertyValues.of("spring.datasource.url=" + SERVER + NAME, "spring.datasource.hikari.maximum-pool-size=3",
                "spring.datasource.hikari.minimum-idle=0", "spring.datasource.hikari.idle-timeout=10000").applyTo(context);
    }
}
