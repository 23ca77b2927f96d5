/*
 * Sends CSV text or an existing CSV file to an HTTP response as an attachment. The builder
 * collects the request, response, file or string content and the UTF-8 flag. download validates
 * these, then getFile either returns the given file after detecting its encoding, or writes the
 * string into a new temp directory. The file's bytes are then copied into the response. The
 * encoding field is set only inside getFile or createFile, so getFile must run before the
 * Content-Disposition header is built.
 */
package com.calvitra.common.service.downloader;

import com.calvitra.common.WebServiceHelper;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.FileSystemUtils;

import jakarta.servlet.ServletOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class CSVDownloader extends FileDownloader {
	
	/**
	 * Character set name of the file being sent. It stays null until getFile runs, which either
	 * detects it from the file or content or sets it to UTF-8 when forced.
	 */
	private String encoding;
	private final boolean needsHTMLEscaping;
	private final boolean forceUtf8;
	
	protected CSVDownloader(Builder builder) {
		super(builder);
		this.content = builder.content;
		this.needsHTMLEscaping = builder.needsHTMLEscaping;
		this.forceUtf8 = builder.forceUtf8;
	}
	
	protected static Builder getBuilder() {
        return new Builder();
    }
	
	public static class Builder extends FileDownloader.Builder<Builder>{
		
		private String content;
		private boolean needsHTMLEscaping;
	    private boolean forceUtf8;
	    
	    protected Builder() {}
	    
	    /**
	     * Sets the csv content to download. This content will be needed if file parameter was not defined before
	     * @param content The content to create the downloader file
	     * @return This same builder
	     */
	    public Builder fromString(String content) {
	    	this.content = content;
	        return this;
	    }

	    /**
	     * Makes createFile write the content as UTF-8 with a byte order mark instead of the
	     * detected encoding. It also drops the .utf-8 suffix from the download name.
	     */
	    public Builder withUtf8() {
	        this.forceUtf8 = true;
	        return this;
	    }
	    
		@Override
		public CSVDownloader build() {
			return new CSVDownloader(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
		
	}

	@Override
	public void download() throws IOException {
		
		if (!validatesParameters()) return;

		try (
				FileInputStream file = new FileInputStream(getFile());
				ServletOutputStream responseStream = downloadParameter.response.getOutputStream();
		){
			downloadParameter.response.setContentLength((int) this.file.length());
			downloadParameter.response.setContentType("application/excel");
			
			String userAgent = downloadParameter.request.getHeader("User-Agent");
			
			// Firefox gets the name converted to US-ASCII, so each non-ASCII character becomes
			// '?'. Other agents get the result of WebServiceHelper.encodeURLParameter.
			this.filename = StringUtils.isNotEmpty(userAgent) && userAgent.toLowerCase().contains("firefox") ? new String(filename.getBytes(StandardCharsets.US_ASCII)) : WebServiceHelper.encodeURLParameter(filename);
			// The suffix is added only when UTF-8 was not forced but the encoding is UTF-8. For
			// example, a name report with a detected UTF-8 file becomes report.csv.utf-8, while
			// forced or non-UTF-8 output stays report.csv.
			String utf8Suffix = forceUtf8 || !encoding.equalsIgnoreCase(StandardCharsets.UTF_8.toString()) ? "" : ".utf-8";
			downloadParameter.response.setHeader("Content-Disposition", "attachment; filename=\"" +this.filename + ".csv" + utf8Suffix + "\"");
			
			final byte[] data = new byte[(int) this.file.length()];

			// Each pass reads up to available() bytes into data at pos and advances pos by the
			// count read, stopping when pos equals the file length.
			for(int pos = 0; pos != this.file.length(); pos +=file.read(data, pos, file.available()));
			responseStream.write(data);
			responseStream.flush();
		}finally {
            // The file is deleted before its directory because Files.deleteIfExists only removes
            // an empty directory.
            if (this.autoDeleteFile) {
                FileSystemUtils.delete(this.file);
                if(this.tempDir != null) {
                	Files.deleteIfExists(tempDir);
                }
            }
		}
	}
	
	/**
	 * Gets the previously set file or creates a new one
	 * @return
	 * @throws IOException 
	 */
	private File getFile() throws IOException {
		if (this.file == null) {
			return createFile();
		}
		encoding = CSVUtils.determineEncoding(file);
		return this.file;
	}
	
	private File createFile() throws IOException{
		Path tmpDir =Files.createTempDirectory("csv-download-"); // each download gets its own temp dir
        this.tempDir = tmpDir;
		// getFileName keeps only the last path element of filename, so a name like a/b yields
		// b.csv inside the temp directory.
		this.file = tmpDir.resolve(Paths.get(this.filename).getFileName().toString() + ".csv").toFile();
		this.autoDeleteFile = true;

		if (this.forceUtf8) {
			this.encoding = StandardCharsets.UTF_8.name();
			try (OutputStream os = new FileOutputStream(this.file);) {
				os.write(new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf }); //UTF-8 byte order mark
				os.write(this.content.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			this.encoding = CSVUtils.determineEncoding(this.content);
			try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file), this.encoding));) {				
				output.write(this.needsHTMLEscaping ? StringEscapeUtils.unescapeHtml4(this.content) : this.content);
			}
		}
		
		return this.file;
	}

	
}
