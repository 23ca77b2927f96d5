/*
 * Tests the workspace's macro workbook over HTTP: downloading the template or the stored workbook,
 * and uploading a replacement. Until a workbook is uploaded, both downloads give the template.
 * Upload accepts a workbook carrying the template's xl/vbaProject.bin part and refuses a plain one
 * or one holding only another binary part. Workbooks are zip files, so entries lists their part
 * names to check for the macro part.
 */
package com.calvitra.docstore;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.report.excel.impl.XlsxWorkbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/** The workspace's macro workbook over HTTP: the template, an uploaded workbook given back, one without macros refused. */
class MacroServiceTest extends DocStoreTestSupport {

    /**
     * With template true the template is asked for; with false, the workspace's own workbook.
     */
    private MockHttpServletResponse download(final boolean template) throws Exception {
        return mvc.perform(as(get("/macros/download").param("template", "" + template))).andExpect(status().isOk()).andReturn().getResponse();
    }

    private static Set<String> entries(final byte[] zip) throws Exception {
        final Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads entries until getNextEntry returns null, collecting only their names.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void anUploadedMacroWorkbookIsGivenBackInPlaceOfTheTemplate() throws Exception {
        final MockHttpServletResponse template = download(true);
        final byte[] templateBytes = template.getContentAsByteArray();
        assertThat(template.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"macroTemplate.xlsm\"");
        // The template really carries a macro project part.
        assertThat(entries(templateBytes)).contains("xl/vbaProject.bin");
        // Until one is uploaded, the workspace's workbook is the template.
        assertThat(download(false).getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"macroTemplate.xlsm\"");

        // The template's own bytes are uploaded under a new name, so the later download can be
        // compared byte for byte.
        mvc.perform(as(multipart("/macros/upload").file(new MockMultipartFile("file", "Team macros.xlsm", null, templateBytes))))
                .andExpect(status().isOk());
        final MockHttpServletResponse stored = download(false);
        // The stored workbook is served under the uploaded file name with unchanged bytes.
        assertThat(stored.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"Team macros.xlsm\"");
        assertThat(stored.getContentAsByteArray()).isEqualTo(templateBytes);
    }

    @Test
    void aWorkbookWithoutMacrosIsRefused() throws Exception {
        final File file = File.createTempFile("plain", ".xlsx");
        // A workbook with one sheet and one row is written, so it has no macro part.
        final XlsxWorkbook workbook = new XlsxWorkbook();
        workbook.addSheet("Data").add(List.of("Term", 3));
        workbook.write(file);

        mvc.perform(as(multipart("/macros/upload").file(new MockMultipartFile("file", "plain.xlsx", null, Files.readAllBytes(file.toPath())))))
                .andExpect(status().isBadRequest()).andExpect(content().string("The uploaded file does not contain macros"));

        // A binary part of another kind, such as printer settings, holds no macros either.
        final ByteArrayOutputStream withPrinterSettings = new ByteArrayOutputStream();
        // A zip whose only entry is a printer-settings binary.
        try (ZipOutputStream out = new ZipOutputStream(withPrinterSettings)) {
            out.putNextEntry(new ZipEntry("xl/printerSettings/printerSettings1.bin"));
            out.write(new byte[]{1, 2, 3});
        }
        mvc.perform(as(multipart("/macros/upload").file(new MockMultipartFile("file", "printed.xlsx", null, withPrinterSettings.toByteArray()))))
                .andExpect(status().isBadRequest());
    }
}
