/*
 * Sorts full opportunity records by a named column and direction and returns them as a new list.
 * sortOpportunities fills in the default column, buildComparator turns the column name into a
 * comparator, and the get helpers read each sort key from whichever details subtype a record
 * carries, giving null when that subtype has no such field. Missing keys sort after present ones
 * when ascending.
 */
package com.calvitra.nextgen.util;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OpportunitySortUtils {
    private OpportunitySortUtils() {
    }

    /**
     * The input list is left untouched; stream sorting is stable, so records with equal keys keep
     * their input order. An unknown column name also falls back to the created date through the
     * default branch.
     */
    public static List<OpportunityFullDTO> sortOpportunities(List<OpportunityFullDTO> opportunities, String sortColumn, SortDirection sortDirection) {
        if (sortColumn == null) {
            sortColumn = "createdDate";
        }

        return opportunities.stream()
                .sorted(buildComparator(sortColumn, sortDirection))
                .toList();
    }

    private static Comparator<OpportunityFullDTO> buildComparator(String sortColumn, SortDirection sortDirection) {
        // Only DESC gives descending order; a null direction or any other value sorts ascending.
        boolean desc = SortDirection.DESC.equals(sortDirection);

        // Special case for businessAlignmentScore (Integer)
        if ("businessAlignmentScore".equals(sortColumn)) {
            // The order is reversed inside nullsLast rather than outside it, so missing scores
            // stay at the end in both directions. For example, scores 5, null and 9 sort
            // descending as 9, 5, null.
            Comparator<Integer> order = desc ? Comparator.reverseOrder() : Comparator.naturalOrder();
            return Comparator.comparing(
                    dto -> dto.getOpportunityDTO().getScore() != null ?
                            dto.getOpportunityDTO().getScore().getTotalScore() : null,
                    Comparator.nullsLast(order)
            );
        }

        // General case
        Comparator<OpportunityFullDTO> comparator = switch (sortColumn) {
            // Lowercasing makes the title order case-insensitive, so "apple" comes before
            // "Banana".
            case "title" -> comparing(dto ->
                    dto.getOpportunityDTO().getTitle() != null ?
                            dto.getOpportunityDTO().getTitle().toLowerCase() : null);
            case "opportunityType" -> comparing(dto -> dto.getOpportunityDTO().getOpportunityType());
            case "type" -> comparing(OpportunitySortUtils::getType);
            case "naics" -> comparing(OpportunitySortUtils::getNaicsCode);
            case "departmentAgency" -> comparing(OpportunitySortUtils::getDepartmentAgencyOrCustomer);
            case "dueDate" -> comparing(OpportunitySortUtils::getDueDate);
            case "active" -> comparing(OpportunitySortUtils::getActive);
            case "setAside" -> comparing(OpportunitySortUtils::getSetAside);
            case "postedDate" -> comparing(OpportunitySortUtils::getPostedDate);
            case "opportunitySource" -> comparing(dto -> dto.getOpportunityDTO().getOpportunitySource());
            case "trackedDate" -> comparing(dto -> dto.getOpportunityDTO().getTrackedDate());
            default -> comparing(OpportunitySortUtils::getCreatedDate); // default fallback
        };

        // reversed() flips the whole comparator, nullsLast included, so in descending order
        // records with a missing key come first. For example, due dates d1 < d2 plus a null sort
        // as null, d2, d1.
        return desc ? comparator.reversed() : comparator;
    }

    /**
     * nullsLast lets records with a null key be compared without a NullPointerException and places
     * them after all non-null keys.
     */
    private static <T extends Comparable<? super T>> Comparator<OpportunityFullDTO> comparing(Function<OpportunityFullDTO, T> keyExtractor) {
        return Comparator.comparing(keyExtractor, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    // Field extraction methods
    private static String getType(OpportunityFullDTO dto) {
        // Only the OpportunityDetailsSamGovDTO subtype carries a type; every other record yields
        // null and so gathers at the end of an ascending sort.
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getType() != null ? samGov.getType().toLowerCase() : null;
        }
        return null;
    }

    private static String getNaicsCode(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getNaicsCode();
        }
        return null;
    }

    /**
     * Each of the three subtypes has its own field, with manual records using the customer. All
     * are lowercased so the order ignores case across sources.
     */
    private static String getDepartmentAgencyOrCustomer(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getDepartmentAgency() != null ? samGov.getDepartmentAgency().toLowerCase() : null;
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsManualDTO manual) {
            return manual.getCustomer() != null ? manual.getCustomer().toLowerCase() : null;
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO ebuy) {
            return ebuy.getDepartmentAgency() != null ? ebuy.getDepartmentAgency().toLowerCase() : null;
        }
        return null;
    }

    private static LocalDateTime getDueDate(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getResponseDeadline();
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsManualDTO manual) {
            return manual.getDueDate();
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO ebuy) {
            return ebuy.getDueDate() != null ? ebuy.getDueDate() : null;
        }
        return null;
    }

    /**
     * Records without OpportunityDetailsSamGovDTO details get FALSE instead of null, so they sort
     * among inactive ones (false before true). A SamGov record with a null flag still sorts last.
     */
    private static Boolean getActive(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getActive();
        }
        return Boolean.FALSE;
    }

    private static String getSetAside(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getSetAside() != null ? samGov.getSetAside().toLowerCase() : null;
        }
        return null;
    }

    /**
     * For OpportunityDetailsOcdsDTO details the latest release date stands in as the posted date.
     * Manual records have none and yield null.
     */
    private static LocalDateTime getPostedDate(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getPostedDate();
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO ebuy) {
            return ebuy.getPostedDate() != null ? ebuy.getPostedDate() : null;
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsOcdsDTO ocds) {
            return ocds.getLatestReleaseDate();
        }
        return null;
    }

    /**
     * For OpportunityDetailsOcdsDTO details the published date is used. Manual records yield null,
     * so under the default sort they go to the end when ascending.
     */
    private static LocalDateTime getCreatedDate(OpportunityFullDTO dto) {
        if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO samGov) {
            return samGov.getCreatedDate();
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO ebuy) {
            return ebuy.getCreatedDate() != null ? ebuy.getCreatedDate() : null;
        } else if (dto.getOpportunityDetailsDTO() instanceof OpportunityDetailsOcdsDTO ocds) {
            return ocds.getPublishedDate() != null ? ocds.getPublishedDate() : null;
        }
        return null;
    }

}
