/*
 * Renders XHTML markup into a PDF report and either streams it or returns a link to it. The
 * builder collects the request, response, filename and markup. download parses the markup and lays
 * it out with Flying Saucer's ITextRenderer into a temp file under a reports folder. It then takes
 * a display name from the document store. Report filename prefixes come from report.properties,
 * which is loaded once when the class is initialised, and any failure after validation is logged
 * and answered with a 500 status.
 */
package com.calvitra.common.service.downloader;

import com.calvitra.documentstore.DocumentStore;
import com.calvitra.report.Report;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.CommonUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;

@Slf4j
public class PDFDownloader extends FileDownloader {

	/**
	 * Loaded once from the report.properties resource next to Report. On an IOException the error
	 * is logged at debug level and the properties stay empty.
	 */
	static Properties reportProperties = new Properties();

	static {
		final InputStream in = Report.class.getResourceAsStream("report.properties");
		try {
			reportProperties.load(in);
			in.close();
		} catch (final IOException e) {
			log.debug("Error loading report properties", e);
		}
	}

	protected PDFDownloader(Builder builder) {
		super(builder);
		this.content = builder.content;
	}

	protected static Builder getBuilder() {
        return new Builder();
    }
	
	public static class Builder extends FileDownloader.Builder<Builder>{
		
		private String content;
	    
	    protected Builder() {}
	    
	    @Override
        public Builder withFilename(String filename) {
	    	if (filename == null) {
	    		return this;
        	}
	        
	    	// Names shorter than three characters are padded with x, so "ab" becomes "abx" and ""
	    	// becomes "xxx". A null name leaves any earlier filename in place.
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
	    
	    /**
	     * Sets the pdf content to download. This content will be needed if file parameter was not defined before
	     * @param content The content to create the downloader file
	     * @return This same builder
	     */
	    public Builder fromString(String content) {
	    	this.content = content;
	        return this;
	    }

		@Override
		public PDFDownloader build() {
			return new PDFDownloader(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
		
	}

	@Override
	public void download() throws IOException {
		if (!validatesParameters()) return;

		final TermListManager manager = new TermListManager(downloadParameter.request);

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from fetching
			// outside files declared in the markup.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final String reportType = downloadParameter.request.getParameter("reportType");

			final Document doc = builder.parse(new ByteArrayInputStream(this.content.getBytes(StandardCharsets.UTF_8)));
			final ITextRenderer renderer = new ITextRenderer();
			
			final String tempDir = System.getProperty("java.io.tmpdir");

			class MyUserAgentCallback extends ITextUserAgent {
			
				public MyUserAgentCallback(ITextOutputDevice outputDevice) {
					super(outputDevice);
				}
			
				@Override
				protected InputStream resolveAndOpenStream(String uri) {
					try{
						final String path = new URL(uri).getPath().replaceFirst("^/", "");
			
						final InputStream classpathStream = PDFDownloader.class.getClassLoader().getResourceAsStream(path);
						if (classpathStream != null) {
							return classpathStream;
						}
			
						final URL result = new URL(new URL(tempDir), path);
						return super.resolveAndOpenStream(result.toString());
					}catch (Exception e) {
						log.debug("Error resolving resource stream", e);
						return super.resolveAndOpenStream(uri);
					}
				}
			};
			final MyUserAgentCallback uac = new MyUserAgentCallback(renderer.getOutputDevice());

			// The callback and the shared context are linked in both directions before
			// setDocument, so resources are opened through this callback during layout.
			uac.setSharedContext(renderer.getSharedContext());
			renderer.getSharedContext().setUserAgentCallback(uac);
			final String reportsFolder = tempDir + File.separator + "reports";
			// The reports folder is created if it is missing, and createTempFile gives each report
			// a unique Report...pdf name inside it.
			if (!new File(reportsFolder).exists())
				new File(reportsFolder).mkdir();
			final File reportFile = File.createTempFile("Report", ".pdf", new File(reportsFolder));
			
			try (OutputStream os = new FileOutputStream(reportFile);){
				renderer.setDocument(doc, null);
				renderer.layout();
				renderer.createPDF(os);
			}

			// A documentId parameter selects the document's name. Without it, the docSetId
			// parameter, defaulting to -1, selects a folder name instead. A non-numeric value
			// makes parseInt throw, which ends in the 500 response.
			final int documentId = downloadParameter.request.getParameter("documentId") != null
					? Integer.parseInt(downloadParameter.request.getParameter("documentId"))
					: -1;

			final DocumentStore store = new DocumentStore();
			String fileName = "";
			if (documentId > -1) {
				final String docName = store.getDocument(documentId).getName();
				fileName = docName;
			} else {
				final int docSetId = downloadParameter.request.getParameter("docSetId") != null
						? Integer.parseInt(downloadParameter.request.getParameter("docSetId"))
						: -1;
				fileName = store.getFolder(docSetId).getName();
			}

			// Without a getLink parameter, TermListManager streams the PDF itself. With it, only a
			// /report URL naming the temp file is written as text.
			if (downloadParameter.request.getParameter("getLink") == null) {
				manager.streamDocument(reportFile.getName(), reportFile, downloadParameter.request,
						downloadParameter.response);
			} else {

				// The download name is the report-type prefix from report.properties plus a space,
				// or a default prefix, followed by the store name. URLEncoder turns spaces into +,
				// so Dictionary Search Report Terms.pdf becomes
				// Dictionary+Search+Report+Terms.pdf.
				final String reportFileName = (reportType != null
						? reportProperties.getProperty(reportType + "-filename-prefix") + " "
						: "Dictionary Search Report ") + fileName + ".pdf";
				final String reportUrl = "/report?filename=" + reportFile.getName() + "&downloadFilename="
						+ URLEncoder.encode(reportFileName, StandardCharsets.UTF_8);
				downloadParameter.response.getWriter().write(reportUrl);
				downloadParameter.response.getWriter().close();
			}

		} catch (final Exception e) {
			log.debug("Error generating PDF download", e);
			try {
				downloadParameter.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (final IOException io) {
				log.error("Error setting response error \n{}", CommonUtils.getStackTrace(io));
			}
		}
	}

	
}
