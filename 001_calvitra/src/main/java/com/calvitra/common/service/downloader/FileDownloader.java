package com.calvitra.common.service.downloader;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for downloaders that write a file, or a file made from string content, to a servlet
 * response.
 */
@Slf4j
public abstract class FileDownloader{
	
	protected DownloadParameter downloadParameter;
	protected File file;
    protected String filename;
    protected boolean autoDeleteFile;
    protected String content;
    protected Path tempDir;

	/**
	 * Content and tempDir are not copied here; each subclass sets content in its own constructor.
	 */
	protected FileDownloader(Builder<?> builder) {
		this.downloadParameter = builder.downloadParameter;
		this.file = builder.file;
		this.filename = builder.filename;
		this.autoDeleteFile = builder.autoDeleteFile;
	}
	
	/**
	 * Writes to the request response to download the file defined in file, or created from content
	 * @throws IOException 
	 */
	public abstract void download() throws IOException;
	
	/**
	 * The self-typed parameter lets the chained setters return the concrete builder type.
	 */
	abstract static class Builder<T extends Builder<T>> {
		
		DownloadParameter downloadParameter = new DownloadParameter();

	    File file;
	    /**
	     * Defaults to true, so a file given through fromFile is deleted after download unless
	     * autoDeleteFile(false) is called.
	     */
	    boolean autoDeleteFile = true;
	    String filename;
	    
	    /**
	     * Adds the request to the downloader parameter instructions
	     * @param request The request to add to the downloader parameter instructions
	     * @return This same builder
	     */
	    public T withRequest(HttpServletRequest request) {
			this.downloadParameter.request = request;
			return self();
		}

	    /**
	     * Adds the response to the downloader parameter instructions
	     * @param response
	     * @return This same builder
	     */
	    public T withResponse(HttpServletResponse response) {
			this.downloadParameter.response = response;
			return self();
		}

	    /**
	     * Sets the file to be downloaded
	     * @param file The file to add as download parameter
	     * @return This same builder
	     */
	    public T fromFile(File file) {
	    	this.file = file;
	        return self();
	    }

	    /**
	     * Sets the filename of the file to download
	     * @param filename
	     * @return This same builder
	     */
	    public T withFilename(String filename) {
	    	this.filename = filename;
	        return self();
	    }

	    /**
	     * Defines if the file must be deleted after the download
	     * @param autoDeleteFile
	     * @return This same builder
	     */
	    public T autoDeleteFile(boolean autoDeleteFile) {
	    	this.autoDeleteFile = autoDeleteFile;
	        return self();
	    }

		/**
		 * Creates an instance of the downloader child
		 * @return instance of the downloader child
		 */
	    protected abstract FileDownloader build();

	    protected abstract T self();
	}
	
	/**
	 * Class that contains the HttpServletResponse and HttpServletRequest
	 *
	 */
	protected static class DownloadParameter{
		HttpServletRequest request;
		HttpServletResponse response;
	}
	
	/**
	 * Each failed check logs and returns false, and download() then returns without writing
	 * anything to the response.
	 */
	protected boolean validatesParameters() {
		if (this.downloadParameter.response == null) {
			log.info("HttpServletResponse is missing in File Downloader");
			return false;
		}
		
		if (this.downloadParameter.request == null) {
			log.info("HttpServletRequest is missing in File Downloader");
			return false;
		}
		
		// Either a file or non-empty content is required; null and "" both count as no content.
		if (this.file == null && StringUtils.isEmpty(this.content)) {
			log.info("No content provided to the File downloader");
			return false; 
		}
				
		return true;
	}

}
