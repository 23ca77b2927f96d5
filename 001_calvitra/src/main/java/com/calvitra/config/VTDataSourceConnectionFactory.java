/*
 * Hands out JDBC connections from the main DataSource with the search path set to a folder's
 * schema, then public. Unqualified table names therefore resolve in the folder schema first. A
 * static post-processor registers the alias that the constructor's qualifier relies on.
 */
package com.calvitra.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Connections to a legacy folder's schema folder&lt;N&gt; (public stays on the search path). Also
 * names the main DataSource "publicDataSource", the name DocumentStore looks it up by.
 */
@Configuration
public class VTDataSourceConnectionFactory {

    private final DataSource dataSource;

    public VTDataSourceConnectionFactory(@Qualifier("publicDataSource") final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * It is static so Spring can run this post-processor before it instantiates the configuration
     * class, whose constructor needs the alias.
     */
    @Bean
    static BeanFactoryPostProcessor publicDataSourceAlias() {
        return beanFactory -> beanFactory.registerAlias("dataSource", "publicDataSource");
    }

    /**
     * The caller owns the returned connection and must close it. Example: folderId 12 sets the
     * search path to folder12, public.
     */
    public Connection getFolderDatabaseConnection(final int folderId) throws SQLException {
        final Connection con = dataSource.getConnection();
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate("SET search_path to folder" + folderId + ", public");
        } catch (SQLException e) {
            con.close();
            throw e;
        }
        return con;
    }
}
