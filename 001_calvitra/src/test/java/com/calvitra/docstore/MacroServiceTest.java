package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.macros.service.MacroService;
import com.calvitra.report.excel.impl.XlsxWorkbook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/** The workspace's macro workbook: upload, download, and carrying its VBA part into another workbook. */
class MacroServiceTest extends DocStoreTestSupport {

    @Autowired
    MacroService macroService;

    private static Map<String, byte[]> unzip(final byte[] zip) throws Exception {
        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static File plainWorkbook() throws Exception {
        final File file = File.createTempFile("plain", ".xlsx");
        final XlsxWorkbook workbook = new XlsxWorkbook();
        workbook.addSheet("Data").add(List.of("Term", 3));
        workbook.write(file);
        return file;
    }

    @Test
    void anUploadedMacroWorkbookIsGivenBackAndItsVbaPartMovesIntoAGeneratedWorkbook() throws Exception {
        final MockHttpServletResponse template = new MockHttpServletResponse();
        macroService.getWorkbook(true, template);
        final byte[] templateBytes = template.getContentAsByteArray();
        assertThat(template.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"macroTemplate.xlsm\"");
        assertThat(unzip(templateBytes)).containsKey("xl/vbaProject.bin");

        macroService.uploadWorkbook(new MockMultipartFile("file", "Team macros.xlsm", null, templateBytes));
        final MockHttpServletResponse stored = new MockHttpServletResponse();
        macroService.getWorkbook(false, stored);
        assertThat(stored.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"Team macros.xlsm\"");
        assertThat(stored.getContentAsByteArray()).isEqualTo(templateBytes);

        final File generated = plainWorkbook();
        assertThat(macroService.fileContainsMacros(generated)).isFalse();
        final File macros = macroService.getMacro(workspaceId);
        macroService.moveMacros(macros, generated);
        final Map<String, byte[]> parts = unzip(Files.readAllBytes(generated.toPath()));
        assertThat(macroService.fileContainsMacros(generated)).isTrue();
        assertThat(parts.get("xl/vbaProject.bin")).isEqualTo(unzip(templateBytes).get("xl/vbaProject.bin"));
        assertThat(new String(parts.get("xl/_rels/workbook.xml.rels"))).contains("vbaProject.bin");
        assertThat(new String(parts.get("xl/workbook.xml"))).contains("codeName=\"ThisWorkbook\"");
        assertThat(new String(parts.get("xl/worksheets/sheet1.xml"))).contains("Term");
    }

    @Test
    void aWorkbookWithoutMacrosIsRefused() throws Exception {
        final byte[] plain = Files.readAllBytes(plainWorkbook().toPath());
        assertThatThrownBy(() -> macroService.uploadWorkbook(new MockMultipartFile("file", "plain.xlsx", null, plain)))
                .isInstanceOf(ValidateException.class);
    }
}
