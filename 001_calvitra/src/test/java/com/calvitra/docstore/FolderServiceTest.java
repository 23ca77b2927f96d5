package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.common.exception.FolderException;
import com.calvitra.docset.DocSet;
import com.calvitra.documentstore.Folder;
import com.calvitra.dto.FolderInfo;

import org.junit.jupiter.api.Test;

class FolderServiceTest extends DocStoreTestSupport {

    @Test
    void createsReadsSizesAndRenamesAFolder() throws Exception {
        final int id = createFolder("Bids", null);

        assertThat(count("select 1 from information_schema.tables where table_schema = ?", "folder" + id)).isGreaterThanOrEqualTo(7);
        final FolderInfo info = folderService.getFolderInfo(id);
        assertThat(info.getFolderName()).isEqualTo("Bids");
        assertThat(info.getUsername()).isEqualTo(USER);
        assertThat(info.getCreationDate()).isNotNull();
        assertThat(info.getDocuments()).isEmpty();
        assertThat(folderService.getFolderSize(id, workspaceId)).isZero();

        folderService.renameFolder(id, "Bids 2026");
        assertThat(folderService.getFolder(id).getName()).isEqualTo("Bids 2026");
        assertThatThrownBy(() -> folderService.createFolder("Bids 2026", null)).isInstanceOf(FolderException.class).hasMessageContaining("already exists");
        assertThatThrownBy(() -> folderService.createFolder("a/b", null)).isInstanceOf(FolderException.class).hasMessageContaining("invalid");
    }

    @Test
    void moveIntoAFolderHoldingTheSameNameAddsANumber() throws Exception {
        final int bids = createFolder("Bids", null);
        createFolder("Reports", bids);
        final int reports = createFolder("Reports", null);

        folderService.moveFolder(reports, bids);

        final Folder moved = folderService.getFolder(reports);
        assertThat(moved.getName()).isEqualTo("Reports(1)");
        assertThat(moved.getParentId()).isEqualTo(bids);
        assertThat(moved.getStats()).contains("EventID=\"16\"", "Folder 'Reports(1)' moved to 'Bids'");
        assertThat(count("select 1 from workspace_activity where workspace_id = ? and event = 16", workspaceId)).isEqualTo(1);
    }

    @Test
    void deletingKeepsTheHistoryInTheParentOrTheWorkspaceArchive() throws Exception {
        final int archive = createFolder("Archive", null);
        final int old = createFolder("Old", archive);

        assertThat(DocSet.deleteFolder(old)).isTrue();
        assertThat(folderService.getFolder(old)).isNull();
        assertThat(count("select 1 from information_schema.schemata where schema_name = ?", "folder" + old)).isZero();
        assertThat(folderService.getFolder(archive).getStats()).contains("EventID=\"13\"", "Folder 'Old' deleted");

        assertThat(DocSet.deleteFolder(archive)).isTrue();
        assertThat(dsl.fetchOne("select stats from workspace_archive_stats where workspace_id = ?", workspaceId).get(0, String.class))
                .contains("<ArchiveDocSetStatistics>", "name=\"Archive\"", "Folder 'Archive' deleted");
    }
}
