/*
 * Creates, reads, lists, updates and deletes saved filters through FilterRepository, and validates
 * input in front of create and update. A source string is checked against EntitySource names after
 * trimming and upper-casing, and EBUY is accepted only while the INGEST_EBUY_OPP feature flag is
 * enabled. The rejection message lists the allowed sources under the same flag rule. Update and
 * remove run in transactions, while create and getFilter carry no transaction annotation.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.nextgen.dto.Filter;
import com.calvitra.nextgen.repository.FilterRepository;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class FilterService {

    private final FilterRepository filterRepository;
    private final FeatureFlagService featureFlagService;

    public int createFilter(final Filter filter) throws SQLException {
        validateForCreate(filter);
        return filterRepository.createFilter(filter);
    }

    public Filter getFilter(final Integer id) throws SQLException {
        Objects.requireNonNull(id, "id must not be null");
        return filterRepository.getFilter(id);
    }

    @Transactional(readOnly = true)
    public List<Filter> getFilters(final Boolean simpleOnly, final String category, final String name, final Boolean allFilters) {
        // A null simpleOnly is treated as false, while allFilters is passed through unchanged and
        // may be null.
        return filterRepository.getFilters(Boolean.TRUE.equals(simpleOnly), category, name, allFilters);
    }

    @Transactional(rollbackFor = Exception.class)
    public Filter updateFilter(final Filter filter) throws SQLException {
        validateForUpdate(filter);
        return filterRepository.updateFilter(filter);
    }

    @Transactional(rollbackFor = SQLException.class)
    public void removeFilter(final Integer id) throws SQLException {
        Objects.requireNonNull(id, "id must not be null");
        // A false result from the repository becomes an SQLException, which also triggers rollback
        // because of rollbackFor.
        if (!filterRepository.deleteFilter(id)) {
            throw new SQLException("No filter found with id " + id);
        }
    }

    // ---------- Private helpers ----------

    private void validateForCreate(final Filter f) {
        Objects.requireNonNull(f, "filter must not be null");
        // New filters must arrive without an id.
        if (f.getId() != null) {
            throw new IllegalArgumentException("filter id must be null");
        }
        if (isBlank(f.getName())) {
            throw new IllegalArgumentException("filter name must not be blank");
        }
        // The source is optional on create: null or blank skips the check, and anything else must
        // parse.
        if (!isBlank(f.getSource())) {
            validateSource(f.getSource());
        }
    }

    private void validateForUpdate(final Filter f) {
        Objects.requireNonNull(f, "filter must not be null");
        Objects.requireNonNull(f.getId(), "filter.id must not be null");
        // On update a null name means "not provided", but a name that is present yet blank, such
        // as " ", is rejected.
        if (f.getName() != null && f.getName().isBlank()) {
            throw new IllegalArgumentException("filter name must not be blank when provided");
        }
        if (!isBlank(f.getSource())) {
            validateSource(f.getSource());
        }
    }

    private void validateSource(final String source) {
        // Both callers already skip blank sources, so this guard only matters if validateSource is
        // called from elsewhere.
        if (isBlank(source)) {
            throw new IllegalArgumentException("filter source must not be blank");
        }

        final EntitySource parsed;
        try {
            // Matching ignores surrounding spaces and case, for example " ebuy " becomes "EBUY".
            parsed = EntitySource.valueOf(source.trim().toUpperCase());
        } catch (final IllegalArgumentException notInEnum) {
            throw new IllegalArgumentException(
                    "filter source must be one of: " + String.join(", ", getAllowedSources()));
        }

        // A known EBUY source with the flag off gets the same message as an unknown value, and
        // that message omits EBUY.
        if (parsed == EntitySource.EBUY
                && !featureFlagService.isEnabled(FeatureFlag.INGEST_EBUY_OPP)) {
            throw new IllegalArgumentException(
                    "filter source must be one of: " + String.join(", ", getAllowedSources()));
        }
    }

    private boolean isBlank(final String s) {
        return s == null || s.isBlank();
    }

    /**
     * Respects the {@code INGEST_EBUY_OPP} flag: {@link EntitySource#EBUY} is only
     * advertised when the flag is enabled.
     */
    private List<String> getAllowedSources() {
        // The flag is read for each element and the list keeps the enum declaration order.
        return Arrays.stream(EntitySource.values())
                .filter(s -> s != EntitySource.EBUY
                        || featureFlagService.isEnabled(FeatureFlag.INGEST_EBUY_OPP))
                .map(EntitySource::name)
                .toList();
    }

}
