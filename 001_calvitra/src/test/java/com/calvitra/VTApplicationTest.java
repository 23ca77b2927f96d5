/*
 * Boots the full Spring context and checks three things: the Flyway bean qualified flywayStartup
 * has no pending migrations, it has applied at least one, and the public schema holds a users
 * table.
 */
package com.calvitra;

import static org.assertj.core.api.Assertions.assertThat;

import org.flywaydb.core.Flyway;
import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class VTApplicationTest {

    @Autowired
    @Qualifier("flywayStartup")
    private Flyway flyway;

    @Autowired
    private DSLContext dsl;

    @Test
    void startsWithTheMigratedSchema() {
        // An empty pending list alone would also pass with no migrations at all, so the next line
        // also requires applied ones.
        assertThat(flyway.info().pending()).isEmpty();
        assertThat(flyway.info().applied()).isNotEmpty();
        assertThat(dsl.fetchExists(dsl.select().from("information_schema.tables")
                .where("table_schema = 'public' and table_name = 'users'"))).isTrue();
    }
}
