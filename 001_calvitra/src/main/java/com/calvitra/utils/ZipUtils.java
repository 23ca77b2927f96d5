/*
 * Moves Office Open XML packages between zip and folder form. openZip and putBinAndFolders both
 * stream entries through extract, the latter keeping only .bin entries, and rezip walks a folder
 * back into a zip. Extraction counts entries and checks each entry's target path before writing.
 * An oversized archive, or one with an entry outside the folder, fails with IOException partway,
 * possibly after earlier files were written.
 */
package com.calvitra.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks and repacks Office Open XML packages (zip files) through a folder, and copies the VBA
 * parts of one workbook into another's folder.
 */
public class ZipUtils {

    /** Entries read from one archive at most; a larger archive is refused. */
    static final int MAX_ENTRIES = 1000;

    /** Extracts every entry of the zip below outFolder, keeping the entries' folders. */
    public void openZip(final File zipFile, final String outFolder) throws IOException {
        extract(zipFile, Path.of(outFolder), false);
    }

    /**
     * Copies the binary parts (entries ending in ".bin", such as xl/vbaProject.bin) of the zip
     * into outFolder at their paths, making their folders.
     */
    public void putBinAndFolders(final File zipFile, final File outFolder) throws IOException {
        extract(zipFile, outFolder.toPath(), true);
    }

    /**
     * Writes the files below sourceFolder into zipLoc (replacing it), named by their paths
     * relative to the folder; "[Content_Types].xml" goes first, as in Office packages.
     */
    public void rezip(final File sourceFolder, final File zipLoc) throws IOException {
        final Path root = sourceFolder.toPath();
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // The sort key is false for [Content_Types].xml, and false orders before true, so that
            // file comes first; the rest follow by path string, e.g. _rels/.rels before
            // xl/workbook.xml.
            files = walk.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing((Path p) -> !p.getFileName().toString().equals("[Content_Types].xml"))
                            .thenComparing(Path::toString))
                    .toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipLoc.toPath()))) {
            for (Path file : files) {
                // Zip names need '/' separators, so a Windows path xl\workbook.xml is stored as
                // xl/workbook.xml.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    private static void extract(final File zipFile, final Path outFolder, final boolean binOnly) throws IOException {
        final Path target = outFolder.toAbsolutePath().normalize();
        int count = 0;
        try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Counted before the directory and .bin checks, so skipped entries count toward
                // the limit too.
                if (++count > MAX_ENTRIES) {
                    throw new IOException("Archive contains too many entries");
                }
                // Normalising folds .. segments, so a name like ../x lands outside target and is
                // refused; the check runs for entries that are later skipped as well.
                final Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory() || (binOnly && !entry.getName().endsWith(".bin"))) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    // ZipInputStream ends reads at the current entry's end, so only this entry's
                    // bytes are copied; an existing file at that path is overwritten.
                    zip.transferTo(os);
                }
            }
        }
    }
}
