package com.calvitra.report.excel.service;

import com.calvitra.report.excel.impl.XlsxWorkbook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The workbook of one export: sheets are created in turn, and the last one created is modified. */
public class ExcelWorkbookService {

    private static final int MAX_SHEET_NAME = 31;

    private final XlsxWorkbook workbook = new XlsxWorkbook();
    private final List<String> names = new ArrayList<>();
    private List<List<Object>> current;

    /** Adds a sheet; the name loses the characters Excel refuses, is cut to 31 and made unique. */
    public void createSheet(final String name) {
        String base = name.replaceAll("[\\\\/?*\\[\\]:]", " ").trim();
        base = base.isEmpty() ? "Sheet" : base;
        String unique = base.length() > MAX_SHEET_NAME ? base.substring(0, MAX_SHEET_NAME) : base;
        for (int n = 2; names.contains(unique); n++) {
            final String suffix = " (" + n + ")";
            unique = base.substring(0, Math.min(base.length(), MAX_SHEET_NAME - suffix.length())) + suffix;
        }
        names.add(unique);
        current = workbook.addSheet(unique);
    }

    public void modifySheet(final Consumer<ExcelSheetInterface> change) {
        final List<List<Object>> rows = current;
        change.accept(cells -> rows.add(new ArrayList<>(cells)));
    }

    public void write(final File file) throws IOException {
        workbook.write(file);
    }
}
