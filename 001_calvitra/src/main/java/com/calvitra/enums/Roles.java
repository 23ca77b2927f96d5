/*
 * Defines two role catalogues, one for users and one for the system, each constant pairing a
 * lowercase role name with a ROLE_-prefixed authority string. Lookups by either string scan every
 * constant and return null when nothing matches. toString gives the role name, so its output can
 * be passed back to findRoleByName. CUSTOMER_SUCCESS has identical strings in both enums, so the
 * enum a caller queries decides which type comes back.
 */
package com.calvitra.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class Roles {

    @Getter
    @RequiredArgsConstructor
    public enum UserRoles {
        USER_ADMIN("user_admin", "ROLE_USER_ADMIN"),
        USER("user", "ROLE_USER"),
        DICTIONARY("dictionary", "ROLE_DICTIONARY"),
        READABILITY_SETTINGS("readability_settings", "ROLE_READABILITY_SETTINGS"),
        ACRONYM_SETTINGS("acronym_settings", "ROLE_ACRONYM_SETTINGS"),
        DISCOVERY_SETTINGS("discovery_settings", "ROLE_DISCOVERY_SETTINGS"),
        EXCEL_OUTPUTS("excel_outputs", "ROLE_EXCEL_OUTPUTS"),
        CUSTOMER_SUCCESS("customer_success", "ROLE_CUSTOMER_SUCCESS"),
        PROPOSAL_STAGES("proposal_stages", "ROLE_PROPOSAL_STAGES");

        private final String roleName;
        private final String authority;

        /**
         * Linear scan using equals on the stored name, so matching is case-sensitive: "USER" finds
         * nothing and yields null, as does a null argument.
         */
        public static UserRoles findRoleByName(final String roleName) {
            for (final UserRoles role : UserRoles.values()) {
                if (role.roleName.equals(roleName)) {
                    return role;
                }
            }
            return null;
        }

        /**
         * Same scan against the authority, e.g. "ROLE_DICTIONARY" returns DICTIONARY, and unknown
         * authorities give null.
         */
        public static UserRoles findRoleByAuthority(final String authority) {
            for (final UserRoles role : UserRoles.values()) {
                if (role.authority.equals(authority)) {
                    return role;
                }
            }
            return null;
        }

        /**
         * Yields the lowercase name, so logging or concatenation shows "user_admin" rather than
         * USER_ADMIN.
         */
        @Override
        public String toString() {
            return this.roleName;
        }
    }

    @Getter
    @RequiredArgsConstructor
    public enum SystemRoles {
        SYSTEM_ADMIN("system_admin", "ROLE_SYSTEM_ADMIN"),
        CUSTOMER_SUCCESS("customer_success", "ROLE_CUSTOMER_SUCCESS"),
        FEATURE_FLAG("feature_flag", "ROLE_FEATURE_FLAG");

        private final String roleName;
        private final String authority;

        public static SystemRoles findRoleByName(final String roleName) {
            for (final SystemRoles role : SystemRoles.values()) {
                if (role.roleName.equals(roleName)) {
                    return role;
                }
            }
            return null;
        }

        public static SystemRoles findRoleByAuthority(final String authority) {
            for (final SystemRoles role : SystemRoles.values()) {
                if (role.authority.equals(authority)) {
                    return role;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return this.roleName;
        }
    }
}
