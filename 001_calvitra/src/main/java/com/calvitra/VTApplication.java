/*
 * Boots the Spring application, either standalone through main or as a deployable servlet
 * application through the SpringBootServletInitializer hook, with async execution, scheduling and
 * configuration-property binding switched on.
 */
package com.calvitra;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Flyway's auto-configuration is excluded, so Spring Boot does not run Flyway migrations on its
 * own at startup.
 */
@SpringBootApplication(
        exclude = {FlywayAutoConfiguration.class})
@EnableAsync
@EnableScheduling
@EnableConfigurationProperties
public class VTApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        // Standalone entry point that starts the application context with this class as its
        // configuration source.
        SpringApplication.run(VTApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
        // Used only when a servlet container starts the application instead of main; it registers
        // the same class as the configuration source.
        return application.sources(VTApplication.class);
    }

}
