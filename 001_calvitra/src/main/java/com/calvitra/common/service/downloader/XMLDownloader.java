/*
 * Sends XML text or an existing XML file to an HTTP response as an attachment. The builder
 * collects the request, response, filename, string content and HTML-unescape flag. download
 * validates these, and getFile returns the given file or writes the string into a new temp
 * directory. The file's bytes are then copied into the response, and generated files and their
 * temp directory are deleted afterwards.
 */
package com.calvitra.common.service.downloader;

import com.calvitra.common.WebServiceHelper;
import com.calvitra.utils.FileSystemUtils;

import jakarta.servlet.ServletOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class XMLDownloader extends FileDownloader {
	
	/**
	 * Set through the builder. When true, createFile unescapes HTML entities in the content before
	 * writing it.
	 */
	private final boolean needsHTMLEscaping;
	
	protected XMLDownloader(Builder builder) {
		super(builder);
		this.content = builder.content;
		this.needsHTMLEscaping = builder.needsHTMLEscaping;
	}
	
	protected static Builder getBuilder() {
        return new Builder();
    }
	
	public static class Builder extends FileDownloader.Builder<Builder>{
		
		private String content;
		private boolean needsHTMLEscaping;
	    
	    protected Builder() {}
	    
	    @Override
        public Builder withFilename(String filename) {
	    	if (filename == null) {
	    		return this;
        	}
	        
	    	// Short names are padded with x up to three characters, so "a" becomes "axx". A null
	    	// name keeps the previous filename.
	    	if (filename.length() < 3) {
	    		StringBuilder tempFileName = new StringBuilder(filename);
	    		while (tempFileName.length() < 3) {
	    			tempFileName.append("x");
	    		}
	    		filename = tempFileName.toString();
	    	}
	
	        this.filename = filename;
	        return this;
        }
	    
	    public Builder needsHTMLEscaping (boolean needsHTMLEscaping) {
	    	this.needsHTMLEscaping = needsHTMLEscaping;
	        return this;
	    }
	    
	    /**
	     * Sets the xml content to download. This content will be needed if file parameter was not defined before
	     * @param content The content to create the downloader file
	     * @return This same builder
	     */
	    public Builder fromString(String content) {
	    	this.content = content;
	        return this;
	    }

		@Override
		public XMLDownloader build() {
			return new XMLDownloader(this);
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
			downloadParameter.response.setContentType("text/xml");

			String userAgent = downloadParameter.request.getHeader("User-Agent");
			
			// Firefox receives the name converted to US-ASCII, with each non-ASCII character
			// becoming '?'. Other agents get the output of WebServiceHelper.encodeURLParameter.
			this.filename = StringUtils.isNotEmpty(userAgent) && userAgent.toLowerCase().contains("firefox") ? new String(filename.getBytes(StandardCharsets.US_ASCII)) : WebServiceHelper.encodeURLParameter(filename);
			downloadParameter.response.setHeader("Content-Disposition", "attachment; filename=\"" +this.filename + ".xml\"");
			
			final byte[] data = new byte[(int) this.file.length()];

			// pos advances by the count each read returns, reading at most available() bytes per
			// pass, until it equals the file length.
			for(int pos = 0; pos != this.file.length(); pos +=file.read(data, pos, file.available()));
			responseStream.write(data);
			responseStream.flush();
		}finally {
            // createFile sets autoDeleteFile to true, so generated files are removed. A
            // caller-supplied file is removed only if the builder kept the default of true.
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
		return this.file;
	}
	
	private File createFile() throws IOException{
		Path tmpDir =Files.createTempDirectory("xml-download-"); // each download gets its own temp dir
        this.tempDir = tmpDir;
		// Only the last path element of filename is used, with .xml appended, inside the new temp
		// directory.
		this.file = tmpDir.resolve(Paths.get(this.filename).getFileName().toString() + ".xml").toFile();
		this.autoDeleteFile = true;

		// OutputStreamWriter is built without a charset, so the platform default encoding is used.
		try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file)));) {
			
			// When the flag is set, HTML entities are unescaped, e.g. "&amp;" is written as "&".
			if (this.needsHTMLEscaping) {
				output.write(StringEscapeUtils.unescapeHtml4(this.content));
			}else {
				output.write(this.content);
			}
		}
		
		return this.file;
	}
	
}
