/*
 * Stores one macro-enabled workbook per workspace, serves it back, and grafts macro parts into
 * other workbook files. An upload is copied into a new temp directory and checked for a
 * vbaProject.bin zip entry. It is then saved as bytes plus a name through MacrosRepository, by
 * update or insert depending on whether the workspace already has one. A download sends either the
 * bundled template or the workspace's stored workbook to the servlet response, seeding the store
 * from the template when it is empty. moveMacros unpacks a target workbook, patches its package
 * XML, copies parts in from a stored file through ZipUtils and rezips it in place.
 */
package com.calvitra.macros.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.macros.repository.MacrosRepository;
import com.calvitra.security.FileSecurity;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.utils.ZipUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Slf4j
@Service
public class MacroService {

	/**
	 * Attribute name written on entries of [Content_Types].xml.
	 */
	private final static String CONTENT_TYPE = "ContentType";
	/**
	 * Maximum number of ZIP entries allowed in uploaded macro files.
	 */
	static final int MAX_ZIP_ENTRIES = 1000;

	/**
	 * Created here rather than injected; every zip step of moveMacros goes through it.
	 */
	private final ZipUtils zipUtils = new ZipUtils();
	private final ContextManagerService contextManagerService;
	private final MacrosRepository macrosRepository;

	public MacroService(ContextManagerService contextManagerService, MacrosRepository macrosRepository) {
		this.contextManagerService = contextManagerService;
		this.macrosRepository = macrosRepository;
	}

	public void uploadWorkbook(MultipartFile multipartFile) throws ValidateException, IOException {
		// The workspace id comes from the current context, so a caller cannot choose the
		// workspace.
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		uploadMacro(multipartFile, workspaceId);
	}

	private void uploadMacro(MultipartFile multipartFile, int workspaceId) throws IOException, ValidateException {
		// Sanitize original filename against path traversal
		Path tmpDir = Files.createTempDirectory("macro-upload-");
		// getFileName keeps only the last path segment, so "dir/../Book1.xlsm" becomes
		// "Book1.xlsm"; an upload without an original filename fails here with
		// NullPointerException.
		String safeName = Paths.get(Objects.requireNonNull(multipartFile.getOriginalFilename())).getFileName().toString();
		FileSecurity.checkFilename(safeName);
		File tempFile = tmpDir.resolve(safeName).toFile();
		// The finally block deletes the file before the directory because Files.deleteIfExists
		// throws on a directory that is not empty.
		try {
			multipartFile.transferTo(tempFile);
			// The check runs before storeMacro, so a workbook without a vbaProject.bin entry never
			// reaches the repository.
			boolean containsMacros = fileContainsMacros(tempFile);
			if (!containsMacros) {
				throw new ValidateException("The uploaded file does not contain macros");
			}
			storeMacro(tempFile, workspaceId);
		} finally {
			Files.deleteIfExists(tempFile.toPath());
			Files.deleteIfExists(tmpDir);
		}
	}

	public void storeMacro(File excel, int workspaceId) {
		try (FileInputStream fis = new FileInputStream(excel)) {
			// This check chooses between updateMacro and insertMacro for the workspace.
			boolean macroExists = macrosRepository.checkForOldMacroFile(workspaceId);
			byte[] content = IOUtils.toByteArray(fis);
			// Keeps the name up to and including its last lowercase 'm': "Book1.xlsm" stays whole,
			// and a name with no 'm' yields an empty name.
			String filename = excel.getName().substring(0, excel.getName().lastIndexOf('m') + 1);
			if (macroExists) {
				macrosRepository.updateMacro(content, filename, workspaceId);
			} else {
				macrosRepository.insertMacro(content, filename, workspaceId);
			}
		} catch (SQLException | IOException e) {
			log.error("Error storing macro \n{}", CommonUtils.getStackTrace(e));
			// SQL and IO failures are rethrown unchecked, so callers such as uploadMacro and
			// getMacro need not declare SQLException for this step.
			throw new IllegalStateException("Error storing macro", e);
		}
	}

	/**
	 * With template true the bundled template is sent; otherwise a temp copy of the workspace
	 * workbook is sent and then deleted. Failures are only logged, and the caller gets no error.
	 */
	public void getWorkbook(boolean template, HttpServletResponse response) {
		File excel = getFile(template);
		// getFile returns null only when loading threw, and in that case nothing is written to the
		// response.
		if (excel == null) {
			log.error("Error getting macro template \nCould not get excel sheet");
			return;
		}
		try {
			String filename = getFilename(template);
			addFileToResponse(response, excel, filename);
			if (!template) {
				FileSystemUtils.delete(excel);
			}
		} catch (SQLException e) {
			log.error("Error getting workbook with macro \n{}", CommonUtils.getStackTrace(e));
		}
	}

	private File getFile(boolean template) {
		File file = null;
		try {
			if (template) {
				file = getTemplateFile();
			} else {
				int workspaceId = contextManagerService.getContext().getWorkspaceId();
				file = getMacro(workspaceId);
			}
		} catch (IOException | SQLException e) {
			log.error("Error getting macro file \n{}", CommonUtils.getStackTrace(e));
		}
		return file;
	}

	private File getTemplateFile() throws IOException {
		// Three cases follow: the resource is not on the classpath, it sits inside an archive, or
		// it is a plain file on disk.
		URL templateLocationURL = getClass().getClassLoader().getResource("VersionInfo/macroTemplate.xlsm");
		File template;
		if (templateLocationURL == null) {
			// This falls back to a path relative to the working directory, and its existence is
			// not checked here.
			Path templateLocationPath = Paths.get("VersionInfo/macroTemplate.xlsm");
			template = new File(templateLocationPath.toString());
		} else if (!"file".equals(templateLocationURL.getProtocol())) {
			// Inside a packaged jar the resource is no file of its own: a temporary copy stands in,
			// under the template's own name, which storeMacro keeps as the workbook's name.
			Path copyDir = Files.createTempDirectory("macroTemplate");
			// The directory is registered before the file, and deleteOnExit deletes in reverse
			// order of registration, so the file goes first and the directory is empty when its
			// turn comes.
			copyDir.toFile().deleteOnExit();
			template = copyDir.resolve("macroTemplate.xlsm").toFile();
			template.deleteOnExit();
			try (InputStream in = templateLocationURL.openStream()) {
				Files.copy(in, template.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} else {
			try {
				// A file: URL maps straight to the file on disk, so no copy is made and nothing is
				// removed at exit.
				template = new File(templateLocationURL.toURI());
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		return template;
	}

	private String getFilename(boolean template) throws SQLException {
		String filename;
		if (template) {
			filename = "macroTemplate.xlsm";
		} else {
			int workspaceId = contextManagerService.getContext().getWorkspaceId();
			// The download name is the one stored with the workbook, which storeMacro derived from
			// the uploaded or template filename.
			filename = macrosRepository.getFilename(workspaceId);
		}
		return filename;
	}

	private void addFileToResponse(HttpServletResponse response, File excel, String filename) {
		try (FileInputStream fis = new FileInputStream(excel);
			 ServletOutputStream outputStream = response.getOutputStream()) {
			// The whole file is buffered in memory, and its length is cast to int for both the
			// array and the Content-Length header.
			byte[] fileToWrite = new byte[(int) excel.length()];
			for (int pos = 0; pos != excel.length(); ) {
				int read = fis.read(fileToWrite, pos, fis.available());
				pos += read;
			}
			// Headers are set before writing because once the body is flushed the response is
			// committed.
			response.setHeader("Cache-Control", "no-cache");
			response.setContentLength((int) excel.length());
			String contentType = "application/msexcel;charset=US-ASCII";
			response.setContentType(contentType);
			// An attachment disposition with the stored name makes the client save the file under
			// that name.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			outputStream.write(fileToWrite);
			outputStream.flush();
			response.setContentType(contentType);
		} catch (IOException e) {
			log.error("Error getting macro template \n{}", CommonUtils.getStackTrace(e));
		}
	}

	/**
	 * Stops at the first entry whose name ends in "vbaProject.bin". Entry 1001 throws IOException, so an
	 * archive with more than 1000 entries is rejected rather than scanned.
	 */
	public boolean fileContainsMacros(File excel) throws IOException {
		boolean containsMacros = false;
		int entryCount = 0;
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(excel))) {
			ZipArchiveEntry zipEntry;
			find: while ((zipEntry = zis.getNextEntry()) != null) {
				if (++entryCount > MAX_ZIP_ENTRIES) {
					throw new IOException("Archive contains too many entries");
				}
				// endsWith matches the entry in any folder, e.g. "xl/vbaProject.bin", and the
				// first match ends the scan.
				if (zipEntry.getName().endsWith("vbaProject.bin")) {
					containsMacros = true;
					break find;
				}
			}

		}
		return containsMacros;
	}

	public File getMacro(int workspaceId) throws SQLException, IOException {
		// When the workspace has nothing stored yet, the template is saved first, so the read
		// below always has a row to return from.
		boolean containsMacro = macrosRepository.checkForOldMacroFile(workspaceId);

		if (!containsMacro) {
			File template = getTemplateFile();
			storeMacro(template, workspaceId);
		}
		Path tmpDir = Files.createTempDirectory("macro-download-");
		// The name carries the workspace id and sits in its own temp directory, so concurrent
		// downloads for different workspaces do not collide.
		File excel = tmpDir.resolve("MacroFile" + workspaceId + ".tmp").toFile();
		try (FileOutputStream fos = new FileOutputStream(excel)) {
			byte[] content = macrosRepository.getContent(workspaceId);
			IOUtils.write(content, fos);
		} catch (Exception e) {
			log.info("Error getting macro \n{}", CommonUtils.getStackTrace(e));
		}
		// deleteOnExit on the directory removes it at exit only if it is empty by then;
		// getWorkbook deletes the file itself after sending it.
		tmpDir.toFile().deleteOnExit();
		return excel;
	}

	/**
	 * Order matters. The output is unzipped, its XML patched, the VBA parts from the stored file
	 * copied in, the result rezipped over the output, and only then the temp folder removed. If
	 * any step throws, the later steps are skipped, the temp folder is still removed, and the
	 * failure is passed on to the caller.
	 */
	public void moveMacros(File dbMacroFile, File outputMacroFile) {
		// folder stays null until the temp directory exists, so the finally block skips cleanup
		// when creation itself failed.
		File folder = null;
		try {
			Path tempDirWithPrefix = Files.createTempDirectory("vt-macro");
			String tempFolder = tempDirWithPrefix.toString();
			folder = tempDirWithPrefix.toFile();
			this.openZip(outputMacroFile, tempFolder);
			this.addMacroXML(tempFolder);
			this.putBinAndFolders(dbMacroFile, folder);
			this.rezip(folder, outputMacroFile);
		} catch (IOException e) {
			log.error("Error moving macro files", e);
			// The IOException is wrapped unchecked, so moveMacros declares no checked exceptions
			// while callers still see the failure.
			throw new UncheckedIOException(e);
		} finally {
			if (folder != null) {
				this.deleteFolder(folder);
			}
		}
	}

	private void openZip(File zipFile, String outFolder) throws IOException {
		zipUtils.openZip(zipFile, outFolder);
	}

	private void rezip(File sourceFolder, File zipLoc) throws IOException {
		zipUtils.rezip(sourceFolder, zipLoc);
	}

	private void putBinAndFolders(File zipFile, File outFolder) throws IOException {
		zipUtils.putBinAndFolders(zipFile, outFolder);
	}

    private void addMacroXML(String sourceFolder) throws IOException {
        // When the output already holds xl/vbaProject.bin the XML is left alone, because addXML
        // appends its elements unconditionally and running it again would add them twice.
        boolean hasBin = new File(sourceFolder + "/xl/vbaProject.bin").exists();
        if (!hasBin) {
            // These are the three package parts that must reference the macro project; they are
            // patched one by one, and a failure in one does not stop the others.
            String[] targets = new String[] { "[Content_Types].xml", "xl/_rels/workbook.xml.rels", "xl/workbook.xml" };
            for (int i = 0; i < targets.length; i++) {
                this.addXML(sourceFolder, targets[i]);
            }
        }
    }

    private void addXML(String sourceFolder, String target) {
        String path = (sourceFolder + "/" + target);
        File xml = new File(path);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off, so parsing the unzipped
            // XML does not pull in outside resources.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xml);
            doc.getDocumentElement().normalize();
            Element root = doc.getDocumentElement();
            Element newEle = null;
            Element theme = null;
            XPath xpath = XPathFactory.newInstance().newXPath();
            String expression = "";

            switch (target) {
                // The workbook part's content type becomes the macro-enabled main type, a Default
                // for the .bin extension is added, and an Override is added for the theme part.
                case "[Content_Types].xml":
                    expression = "/Types/Override";
                    NodeList types = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
                    for (int i = 0; i < types.getLength(); i++) {
                        Element type = (Element) types.item(i);
                        if (type.getAttribute("PartName").equals("/xl/workbook.xml")) {
                            type.removeAttribute(CONTENT_TYPE);
                            type.setAttribute(CONTENT_TYPE, "application/vnd.ms-excel.sheet.macroEnabled.main+xml");
                        }
                    }

                    newEle = doc.createElement("Default");
                    newEle.setAttribute(CONTENT_TYPE, "application/vnd.ms-office.vbaProject");
                    newEle.setAttribute("Extension", "bin");
                    theme = doc.createElement("Override");
                    theme.setAttribute(CONTENT_TYPE, "application/vnd.openxmlformats-officedocument.theme+xml");
                    theme.setAttribute("PartName", "/xl/theme/theme1.xml");
                    root.appendChild(newEle);
                    root.appendChild(theme);
                    break;
                case "xl/_rels/workbook.xml.rels":
                    newEle = doc.createElement("Relationship");
                    newEle.setAttribute("Target", "vbaProject.bin");
                    newEle.setAttribute("Type", "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
                    theme = doc.createElement("Relationship");
                    theme.setAttribute("Target", "theme/theme1.xml");
                    theme.setAttribute("Type",
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");

                    expression = "/Relationships/Relationship";
                    // New ids follow the highest numeric part of the existing Ids: with rId1, rId3
                    // and rId2 present, idNum is 3, so the project gets rId4 and the theme gets
                    // rId5.
                    int idNum = 0;
                    NodeList rels = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
                    for (int i = 0; i < rels.getLength(); i++) {
                        Element rel = (Element) rels.item(i);
                        String id = rel.getAttribute("Id");
                        // Removes every non-digit, so "rId12" parses as 12; an Id with no digits
                        // makes parseInt throw, and the file is then left unwritten.
                        Pattern extractNumbers = Pattern.compile("[^0-9]");
                        id = extractNumbers.matcher(id).replaceAll("");
                        int num = Integer.parseInt(id);
                        if (num > idNum) {
                            idNum = num;
                        }
                    }
                    newEle.setAttribute("Id", "rId" + (idNum + 1));
                    theme.setAttribute("Id", "rId" + (idNum + 2));
                    root.appendChild(newEle);
                    root.appendChild(theme);
                    break;
                case "xl/workbook.xml":
                    // Only the workbookPr child is changed: date1904 is removed, and codeName and
                    // defaultThemeVersion are set.
                    NodeList children = root.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Element child = (Element) children.item(i);
                        if (child.getTagName().equals("workbookPr")) {
                            child.removeAttribute("date1904");
                            child.setAttribute("codeName", "ThisWorkbook");
                            child.setAttribute("defaultThemeVersion", "166925");
                        }
                    }
                    break;
            }
            // The patched document overwrites the same file, and this is reached only when every
            // earlier step succeeded.
            try (FileWriter fileWriter = new FileWriter(new File(path))) {
                fileWriter.write(XMLUtils.convertDocToString(doc, false));
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so moveMacros goes on to copy parts and rezip
            // even when a part was not patched.
            log.error("Error getting XML from template macro \n{}", CommonUtils.getStackTrace(e));
        }
    }

	/**
	 * Contents are deleted depth-first, because File.delete cannot remove a directory that still
	 * has entries.
	 */
	private void deleteFolder(File toDelete) {
		if (toDelete.isDirectory()) {
			String[] contents = toDelete.list();
			for (int i = 0; i < contents.length; i++) {
				if (!contents[i].endsWith(".xml") && !contents[i].endsWith(".bin") && !contents[i].endsWith(".rels"))
					contents[i] = contents[i] + "/";
				File sub = new File(toDelete.getAbsolutePath() + "/" + contents[i]);
				if (sub.isDirectory()) {
					this.deleteFolder(sub);
				} else {
					sub.delete();
				}
			}
		}
		// Runs for files and directories alike, after recursion has emptied any subdirectories.
		toDelete.delete();
	}
}
