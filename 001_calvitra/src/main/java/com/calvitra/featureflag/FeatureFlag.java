/*
 * Lists feature toggles, each with the public string used to name it and whether it is on by
 * default. Only the last two constants default to enabled. fromPublicName maps such a string back
 * to its constant.
 */
package com.calvitra.featureflag;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum FeatureFlag {
    PROMPT_EXPERIMENTATION("prompt-experimentation", false),
    FIND_A_TENDER("find-a-tender", false),
    WATCHWORDS("watchwords", false),
    SCORING_MODE("scoring-mode", false),
    INGEST_EBUY_OPP("ingest-ebuy-opp", false),
    STRUCTURED_PARAGRAPH_QUERY("structured-paragraph-query", false),
    VISI_CHAT("visi-chat", true),
    SESSION_TIMEOUT_AWARENESS("session-timeout-awareness", true);


    private final String publicName;
    private final boolean defaultEnabled;

    /**
     * Exact, case-sensitive match, so unknown or null names give an empty Optional.
     */
    public static Optional<FeatureFlag> fromPublicName(final String publicName) {
        return Arrays.stream(FeatureFlag.values())
            .filter(flag -> flag.publicName.equals(publicName))
            .findFirst();
    }
}
