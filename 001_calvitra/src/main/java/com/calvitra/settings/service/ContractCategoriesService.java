/*
 * Reads and writes contract-to-category links with jOOQ, and hands lock changes for the contract
 * categories to the shared edit-lock repository. Links are written through
 * persistContractCategoryLinks, which creates categories by name when needed.
 * updateContractCategoryLinks first deletes every link of the contract, so it replaces the links
 * rather than merging them.
 */
package com.calvitra.settings.service;

import static com.calvitra.documentstore.db.Tables.CONTRACT;
import static com.calvitra.documentstore.db.Tables.CONTRACT_CATEGORY;
import static com.calvitra.documentstore.db.Tables.CONTRACT_CATEGORY_LINK;

import com.calvitra.common.repository.EditLockRepository;
import com.calvitra.settings.dto.ContractCategory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/** Edit locks of the contract categories, and the categories of a contract. */
@Service
@RequiredArgsConstructor
public class ContractCategoriesService {

    static final String LOCK_RESOURCE = "contract-categories";

    private final EditLockRepository editLockRepository;
    private final DSLContext dslContext;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }

    public List<ContractCategory> getContractCategoriesOfContract(final Integer contractId) {
        // fetchInto maps the selected id and name columns onto ContractCategory's fields of the
        // same names; results are sorted by category name.
        return dslContext.select(CONTRACT_CATEGORY.ID, CONTRACT_CATEGORY.NAME)
                .from(CONTRACT_CATEGORY)
                .join(CONTRACT_CATEGORY_LINK).on(CONTRACT_CATEGORY_LINK.CONTRACT_CATEGORY_ID.eq(CONTRACT_CATEGORY.ID))
                .where(CONTRACT_CATEGORY_LINK.CONTRACT_ID.eq(contractId))
                .orderBy(CONTRACT_CATEGORY.NAME)
                .fetchInto(ContractCategory.class);
    }

    /**
     * Links the contract to the categories, by name, in the contract's workspace; a name the
     * workspace does not have yet becomes a new category.
     */
    public void persistContractCategoryLinks(final List<ContractCategory> categories, final Integer contractId) {
        // Categories belong to the contract's workspace, so the workspace is looked up once before
        // the loop.
        Integer workspaceId = dslContext.select(CONTRACT.WORKSPACE_ID).from(CONTRACT)
                .where(CONTRACT.ID.eq(contractId)).fetchOne(CONTRACT.WORKSPACE_ID);
        for (ContractCategory category : categories) {
            // Only the name is used, and an id sent with the category is ignored. Trimming makes "
            // NDA " and "NDA" the same category.
            String name = category.getName().trim();
            // On conflict do nothing creates the category only when it is missing; PostgreSQL
            // needs a unique constraint on these columns for this conflict target.
            dslContext.insertInto(CONTRACT_CATEGORY, CONTRACT_CATEGORY.WORKSPACE_ID, CONTRACT_CATEGORY.NAME)
                    .values(workspaceId, name)
                    .onConflict(CONTRACT_CATEGORY.WORKSPACE_ID, CONTRACT_CATEGORY.NAME).doNothing()
                    .execute();
            // The id is selected afresh because the insert returns nothing when the row already
            // existed.
            Integer categoryId = dslContext.select(CONTRACT_CATEGORY.ID).from(CONTRACT_CATEGORY)
                    .where(CONTRACT_CATEGORY.WORKSPACE_ID.eq(workspaceId).and(CONTRACT_CATEGORY.NAME.eq(name)))
                    .fetchOne(CONTRACT_CATEGORY.ID);
            // Contract 7 in workspace 3 with ["NDA", " NDA"] gets one category NDA and one link,
            // because the second link insert hits the existing link and does nothing.
            dslContext.insertInto(CONTRACT_CATEGORY_LINK, CONTRACT_CATEGORY_LINK.CONTRACT_ID, CONTRACT_CATEGORY_LINK.CONTRACT_CATEGORY_ID)
                    .values(contractId, categoryId)
                    .onConflictDoNothing()
                    .execute();
        }
    }

    /** Replaces the contract's category links with the given categories. */
    public void updateContractCategoryLinks(final List<ContractCategory> categories, final Integer contractId) {
        // An empty list therefore leaves the contract with no categories.
        dslContext.deleteFrom(CONTRACT_CATEGORY_LINK).where(CONTRACT_CATEGORY_LINK.CONTRACT_ID.eq(contractId)).execute();
        persistContractCategoryLinks(categories, contractId);
    }
}
