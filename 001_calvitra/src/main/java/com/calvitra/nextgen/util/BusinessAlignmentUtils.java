/*
 * A caller gets a Tally from tally(), chains one text, code or range call per criterion, and then
 * reads score(). Each call adds to the enabled count when its criterion is set, and to the matched
 * count when it is also met. A Tally is mutable, so each score needs a fresh one.
 */
package com.calvitra.nextgen.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Business-alignment scoring: each criterion the profile sets counts once, and the score is the
 * share of those the opportunity meets, as a whole percentage (2 of 3 gives 67). Text matches
 * ignore case and surrounding blanks; codes match by prefix (profile 5415 meets NAICS 541511).
 * With no criterion set there is no score (null).
 */
public final class BusinessAlignmentUtils {
    private BusinessAlignmentUtils() {
    }

    public static Tally tally() {
        return new Tally();
    }

    public static final class Tally {
        /**
         * matched never exceeds enabled, because matched only grows inside the isSet branch.
         */
        private int enabled;
        private int matched;

        private Tally count(boolean isSet, boolean isMet) {
            if (isSet) {
                enabled++;
                if (isMet) {
                    matched++;
                }
            }
            return this;
        }

        private static boolean isSet(List<String> wanted) {
            // A list counts as set only when it holds at least one non-blank entry. Null, empty or
            // all-blank lists neither raise nor lower the score.
            return wanted != null && wanted.stream().anyMatch(w -> w != null && !w.isBlank());
        }

        /** Met when one of the actual values equals one of the wanted ones. */
        public Tally text(List<String> wanted, String... actual) {
            // For example, wanted " Small Business " meets actual "small business". Blank wanted
            // entries are still compared here, where code() skips them.
            return count(isSet(wanted), isSet(wanted) && Arrays.stream(actual).filter(Objects::nonNull)
                    .anyMatch(a -> wanted.stream().filter(Objects::nonNull).anyMatch(w -> w.trim().equalsIgnoreCase(a.trim()))));
        }

        public Tally text(String wanted, String... actual) {
            // A single wanted value is wrapped in a list. A null value counts as not set, and so
            // does a blank one, via isSet.
            return text(wanted == null ? null : List.of(wanted), actual);
        }

        /** Met when one of the actual codes starts with one of the wanted ones. */
        public Tally code(List<String> wanted, String... actual) {
            // Blank wanted codes are skipped because an empty prefix would match every code. For
            // example, wanted "5415" meets "541511" but not "5414".
            return count(isSet(wanted), isSet(wanted) && Arrays.stream(actual).filter(Objects::nonNull)
                    .anyMatch(a -> wanted.stream().filter(w -> w != null && !w.isBlank())
                            .anyMatch(w -> a.trim().toUpperCase().startsWith(w.trim().toUpperCase()))));
        }

        /** Met when the value lies within the bounds that are set. */
        public Tally range(BigDecimal min, BigDecimal max, BigDecimal actual) {
            // The criterion is set when either bound is given, and both bounds are inclusive. With
            // min 100000 and no max, an actual of 100000 meets it. A null actual never meets it
            // but still counts as set.
            boolean isSet = min != null || max != null;
            boolean isMet = actual != null && (min == null || actual.compareTo(min) >= 0) && (max == null || actual.compareTo(max) <= 0);
            return count(isSet, isMet);
        }

        public Integer score() {
            // Float math keeps the fraction: 2 of 3 gives 66.67, which rounds to 67, where integer
            // division would give 66.
            return enabled == 0 ? null : Math.round(100f * matched / enabled);
        }
    }
}
