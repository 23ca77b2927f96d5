/*
 * Builds a Flyway instance over the application DataSource that reads scripts from classpath
 * db/migration, and runs it when the bean is created.
 */
package com.calvitra.config;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Runs the schema migrations under db/migration when the program starts. Boot's own Flyway start
 * is excluded in VTApplication; beans that need the schema depend on "flywayStartup".
 */
@Configuration
public class FlywayConfig {

    /**
     * Because migrate is the init method, migrations finish before any bean that depends on this
     * bean name is created.
     */
    @Bean(name = "flywayStartup", initMethod = "migrate")
    public Flyway flywayStartup(final DataSource dataSource) {
        return Flyway.configure().dataSource(dataSource).locations("classpath:db/migration").load();
    }
}
