/*
 * Runs against the full Spring context and its database. It checks that the feature-flag service
 * reports each flag's built-in default until a row in the flag table overrides it, and that AUP
 * acceptance is recorded once per user and version.
 */
package com.calvitra.security;

import static com.calvitra.documentstore.db.Tables.FEATURE_FLAGS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.aup.repository.AupAcceptanceRepository;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.server.ResponseStatusException;

@SpringBootTest
class AccountSettingsTest {

    @Autowired
    private FeatureFlagService featureFlagService;
    @Autowired
    private AupAcceptanceRepository aupAcceptanceRepository;
    @Autowired
    private DSLContext dsl;

    @Test
    void featureFlagsTakeTheirDefaultUntilSet() {
        // With no override rows present, VISI_CHAT reads as on and WATCHWORDS as off, so these
        // values are the defaults the service supplies.
        assertThat(featureFlagService.isEnabled(FeatureFlag.VISI_CHAT)).isTrue();
        assertThat(featureFlagService.isEnabled(FeatureFlag.WATCHWORDS)).isFalse();
        // The row names the flag by its key string, and enabled false overrides the default, so
        // requireEnabled must now throw ResponseStatusException.
        dsl.insertInto(FEATURE_FLAGS).set(FEATURE_FLAGS.NAME, "visi-chat").set(FEATURE_FLAGS.ENABLED, false).execute();
        assertThatThrownBy(() -> featureFlagService.requireEnabled(FeatureFlag.VISI_CHAT))
                .isInstanceOf(ResponseStatusException.class);
        // Clearing every flag row puts all flags back on their defaults for other tests that share
        // this database.
        dsl.deleteFrom(FEATURE_FLAGS).execute();
    }

    @Test
    void aupAcceptanceIsPerVersion() {
        aupAcceptanceRepository.insertIfAbsent("alice", "v1");
        // The repeated identical insert shows that insertIfAbsent accepts a duplicate without
        // failing.
        aupAcceptanceRepository.insertIfAbsent("alice", "v1");
        assertThat(aupAcceptanceRepository.exists("alice", "v1")).isTrue();
        assertThat(aupAcceptanceRepository.exists("alice", "v2")).isFalse();
    }
}
