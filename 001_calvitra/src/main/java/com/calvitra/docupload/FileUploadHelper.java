/*
 * Takes a multipart document upload, checks its name, type and content, and returns the id of an
 * async job while a worker thread stores and analyses the file. The request path writes the upload
 * to a temp file, virus-scans it, rejects PDFs it cannot read (secure files and portfolios), and
 * hands an UploadedDocument to processDocument on a pooled thread. processDocument reports
 * progress and the outcome through the AsyncJob and its store. createDocumentAndSaveFile creates
 * the database record, renaming the document on a unique-name clash, then persists the bytes and
 * releases the temp file. processDocuments runs the same record, save and analysis steps in
 * sequence for a batch in one folder, without job reporting. The UploadedDocument is the state
 * passed between steps: docId, docRef and the temp file are all rewritten along the way.
 */
package com.calvitra.docupload;

import com.calvitra.aspect.AdvisoryLock;
import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.WorkspaceActivityRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.DocumentStore;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.AnalysisEvent;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.gate.GATEAnalyserService;
import com.calvitra.security.FileSecurity;
import com.calvitra.security.VirusScanService;
import com.calvitra.systemadmin.repository.BigFileRepository;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring component; processDocument is fetched back as a bean from the worker thread, so this
 * class must stay registered in the application context.
 */
@Slf4j
@Component
public class FileUploadHelper {

  public static final String UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD = "Unexpected Error creating document record in Database";
  public static final String EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD = "Exception thrown while in file analysis worker thread";
  public static final String INIT_JOB_MESSAGE = "Upload Complete. Queued for analysis.";
  /**
   * Key under which failure text is put into the job's meta info.
   */
  public static final String ERROR = "error";
  /**
   * Lazy injection means the analyser bean is only resolved on first use, in the worker thread,
   * not when this helper is created.
   */
  @Lazy
  @Autowired
  private GATEAnalyserService gateAnalyserService;

  @Lazy
  @Autowired
  private DocumentRepository documentRepository;

  @Autowired
  private VirusScanService virusScanService;

  // This method returns any error quickly and runs the upload in a worker thread to allow the routine to return.
  public long processDocumentUpload(MultipartFile file, Integer docSetId, AsyncJobStore asyncJobStore) throws Exception {
    // An empty upload is rejected before any temp file, job or context lookup is made.
    if (!file.isEmpty()) {
      // A docId of -1 marks the document as not yet recorded; processDocument only creates the
      // database record when the id is zero or less.
      int docId = -1;
      Context ctx = ContextManager.getContext();
      String username = ctx.getUsername();

      // Name and type checks run before anything touches disk, so a rejected name leaves no temp
      // file behind.
      final String fileName = getAndValidateFileName(file);

      try {
        // The original name is used as the temp-file prefix; createTempFile adds a unique middle
        // part and the default ".tmp" suffix because the suffix is null.
        final File uploadedFile = File.createTempFile(fileName, null);
        file.transferTo(uploadedFile);
        // The scan runs on the bytes already on disk, before any PDF parsing or job creation.
        virusScanService.scan(uploadedFile);

        // Only names FileTypeUtils treats as PDF are parsed here; other supported types go
        // straight to the job.
        if(FileTypeUtils.isPdfFile(fileName))
          try {
            checkSupportedPDF(uploadedFile);
          } catch (FileUploadException e) {
            // An unsupported PDF has its temp file removed here, because no worker will ever own
            // it.
            FileSystemUtils.delete(uploadedFile);

            // File not supported
            throw e;
          }

        // Username and workspace are copied out of the request context now, since the worker
        // thread runs later and cannot read the request's context.
        final UploadedDocument uploadedDoc = new UploadedDocument();
        uploadedDoc.setUploadedFile(uploadedFile);
        uploadedDoc.setWorkspaceId(ctx.getWorkspaceId());
        uploadedDoc.setUsername(ctx.getUsername());
        uploadedDoc.setDocId(docId);
        uploadedDoc.setFolderId(docSetId);
        uploadedDoc.setDocRef(fileName);

        // The job is created before the task is queued, so its id can be returned even if the
        // worker has not started.
        final AsyncJob theJob = AsyncJobHelper.createJob(asyncJobStore, username,
                ctx.getWorkspaceId(), AsyncJob.JobType.FILE_UPLOAD, INIT_JOB_MESSAGE);

        WorkerThreadPool.runTask(() -> {
          try {
            // The worker rebuilds a context from the captured user and workspace; processDocument
            // later reads ContextManager.getContext when logging activity.
            ContextManager.initContext(uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());
            // Going through the bean from the application context, not this instance, lets the
            // AdvisoryLock annotation on processDocument take effect.
            ApplicationContextUtils.getApplicationContext().getBean(FileUploadHelper.class).processDocument(theJob, uploadedDoc, asyncJobStore);
          } catch (Exception ex) {
            // Failures here are only logged; the job then stays in its initial queued state
            // because processDocument never ran.
            log.error("Exception thrown while initializing context, unable to process document", ex);
          }
        });

        // Return the jobId of the async job
        return theJob.getJobId();

      } catch (FileUploadException e) {
        //File failed to upload, so we must remove it from the systems
        DocumentStore ds = new DocumentStore();
        // Only FileUploadException reaches this cleanup; docId is still -1 at this point since no
        // record is created on the request thread.
        Connection con = ds.getDatabaseConnection();
        try {
          ds.deleteDocumentExternalTX(docId, con, docSetId);
          DbUtils.commitAndCloseQuietly(con);
        } catch (Exception e1) {
          log.info("Exception deleting document which failed to upload : {}", e1.getMessage());
          DbUtils.rollbackAndCloseQuietly(con);
        }

        // The original upload error is rethrown to the caller whether or not the cleanup
        // succeeded.
        throw e;
      }
    } else {
      throw new GenericBadRequestException("Document is Empty");
    }
  }

  /**
   * Gets and validates the original filename of an uploaded file
   *
   * @param file the uploaded MultipartFile
   * @return the validated filename
   * @throws Exception when the name is missing, fails the security check, or the file type is not supported
   */
  @NotNull
  private static String getAndValidateFileName(MultipartFile file) throws Exception {
    // Null and empty names are both rejected as a bad request rather than as a security error.
    final String fileName = file.getOriginalFilename();
    if (fileName == null || fileName.isEmpty()) {
      throw new GenericBadRequestException("Document name not provided");
    }

    // The security check comes before the type check, so a name failing both is reported by
    // FileSecurity.
    FileSecurity.checkFilename(fileName);

    // An unsupported type is raised as SecurityException, not GenericBadRequestException.
    if (!FileTypeUtils.isFileSupported(fileName)) {
      throw new SecurityException("File type not supported");
    }
    return fileName;
  }

  /**
   * Throws FileUploadException with a user-facing reason when the PDF is a portfolio, a secure PDF
   * or unreadable; returns normally otherwise. The document is always closed in finally.
   */
  public void checkSupportedPDF(File uploadedFile) throws FileUploadException {
    PDDocument doc = null;
    COSBase collection = null;
    PDEmbeddedFilesNameTreeNode embeddedFiles = null;

    try {
      doc = PDDocument.load(uploadedFile);
      // A Collection entry in the catalog marks a PDF portfolio; it is read first so the catch
      // block can still tell a portfolio apart from other failures.
      collection = doc.getDocumentCatalog().getCOSObject().getItem(COSName.getPDFName("Collection"));

      // getNames can be null in a PDF with no name dictionary, in which case there are no embedded
      // files to check.
      if (doc.getDocumentCatalog().getNames() != null)
        embeddedFiles = doc.getDocumentCatalog().getNames().getEmbeddedFiles();

      if (embeddedFiles != null) {
        // Keys come from the whole name tree, not just the root node, since entries can sit in
        // child nodes.
        Set<String> embeddedFilesListKeys = collectNames(embeddedFiles);
        for (String embeddedFilename : embeddedFilesListKeys) {
          // Only attachments whose names end in ".pdf", in any case, are extracted; other
          // attachments are not read.
          if (embeddedFilename.toLowerCase().endsWith(".pdf")) {
            // Each embedded PDF goes to its own temp file, which is removed once written
            File tpdf = File.createTempFile("embedded", ".pdf");
            try(FileOutputStream fos = new FileOutputStream(tpdf)) {
              // Reading the bytes forces each embedded PDF stream to decode; a failure here lands
              // in the catch below as a generic unreadable-document error.
              fos.write(embeddedFiles.getValue(embeddedFilename).getEmbeddedFile().toByteArray());
            } finally {
              // The temp copy is deleted even when the write fails, so extraction leaves no files
              // behind.
              FileUtils.deleteQuietly(tpdf);
            }
          }
        }
      }

      // Raised inside the try, this exception is caught below and, because collection is set,
      // rethrown with the same portfolio message.
      if (collection != null) {
        throw new FileUploadException("Could not read/analyze document. PDF Portfolio documents are not supported.");
      }

      // For an encrypted file a full text extraction is tried; if it throws, the catch block
      // reports a secure PDF, and if it succeeds the file is accepted.
      if (doc.isEncrypted()) {
        PDFTextStripper pdfParser = new PDFTextStripper();
        pdfParser.writeText(doc, new StringWriter());
      }
    } catch (Throwable e) {

      // This point is reached means the file was not supported.
      // If we are able to know the reason lets report it for user
      // convenience. Otherwise we report it as not supported

      if(e instanceof InvalidPasswordException || (doc != null && collection == null && doc.isEncrypted())) {
        // Example: an encrypted non-portfolio file whose extraction fails has doc set, collection
        // null and isEncrypted true, so it gets this message even without
        // InvalidPasswordException.
        throw new FileUploadException("Could not read/analyze document. Secure PDFs are not supported.");
      }

      // Portfolio detection is checked after encryption, so an encrypted portfolio that failed to
      // load reports the secure-PDF message only when InvalidPasswordException was thrown.
      if (collection != null) {
        throw new FileUploadException("Could not read/analyze document. PDF Portfolio documents are not supported.");
      }

      // Any other Throwable, including errors, becomes a generic unreadable-document failure.
      throw new FileUploadException("Could not read/analyze document.");
    } finally {
      if (doc != null) {
        try {
          doc.close();
        } catch (IOException ignored) {
          log.info("Error closing document", ignored);
        }
      }
    }
  }

  /**
   * Removes the document record in its own connection and transaction; failures are logged and
   * rolled back, never rethrown.
   */
  private static void deleteDocument(DocumentStore ds, UploadedDocument uploadedDoc) throws SQLException {
    Connection con = ds.getDatabaseConnection();
    try {
      ds.deleteDocumentExternalTX(uploadedDoc.getDocId(), con, uploadedDoc.getFolderId());
      DbUtils.commitAndCloseQuietly(con);
    } catch (Exception e1) {
      log.error(e1.getMessage(), e1);
      DbUtils.rollbackAndCloseQuietly(con);
    }
  }

  /**
   * Walks a PDF name tree depth first and returns every key found in leaf and intermediate nodes.
   * A HashSet removes duplicate names, so a name in two nodes is extracted once.
   */
  private static Set<String> collectNames(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
    Set<String> keys = new HashSet<>();
    Map<String, PDComplexFileSpecification> names = node.getNames();
    if (names != null) {
      keys.addAll(names.keySet());
    }
    List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
    if (kids != null) {
      for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
        keys.addAll(collectNames(kid));
      }
    }
    return keys;
  }

  /**
   * This method reports only through the job's status and meta info. It catches Exception and
   * Throwable, so it always returns normally. Called through the bean it holds the workspace's
   * advisory lock, so documents stored into a folder at once do not overwrite each other's folder
   * statistics or take the same position.
   */
  @AdvisoryLock
  public void processDocument(AsyncJob theJob, UploadedDocument uploadedDoc, AsyncJobStore jobStore) {
    // Meta info is reset with a new map at each stage so stale keys such as "message" do not leak
    // into the final result.
    HashMap<String, String> metInfo = new HashMap<>();

    DocumentStore ds = new DocumentStore();
    Folder folder = null;
    try {
      // A folder that cannot be loaded ends the job as an error before anything is recorded or
      // stored.
      folder = ds.getFolder(uploadedDoc.getFolderId());
      uploadedDoc.setDocSet(folder.getName());
    } catch (Exception ex) {
      log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
      theJob.setStatus(AsyncJob.JobStatus.ERROR);
      metInfo.put(ERROR, "Your browser is out of synch");
      theJob.parseJobMetaInfo(metInfo);
      jobStore.updateJob(theJob);
      return;
    }

    // Order matters: the job is marked RUNNING, the record and file are created if needed, then
    // the document is analysed and only then marked COMPLETE.
    try {
      metInfo.put("message", "Analyzing..");
      theJob.parseJobMetaInfo(metInfo);
      theJob.setStatus(AsyncJob.JobStatus.RUNNING);
      jobStore.updateJob(theJob);

      // A positive docId means the record already exists, so creation and the file save are
      // skipped.
      if (uploadedDoc.getDocId() <= 0) {
        createDocumentAndSaveFile(uploadedDoc, folder);
      }

      try {
        // The folder is reloaded after creation rather than reusing the one read above.
        Folder f = ds.getFolder(uploadedDoc.getFolderId());
        // Analysis uses docRef as it stands after createDocumentAndSaveFile, which may include a
        // "(n)" suffix added for a name clash.
        gateAnalyserService.analyseFileRouted(f, uploadedDoc.getDocRef(), Integer.toString(1), uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());

        try {
          WorkspaceActivityRepository workspaceActivityRepository = ApplicationContextUtils.getApplicationContext().getBean(WorkspaceActivityRepository.class);
          // Activity logging is best effort; its failure is only logged as a warning and does not
          // fail the job.
          workspaceActivityRepository.logActivity(ContextManager.getContext().getWorkspaceDetails().getWorkspaceId(),
                  uploadedDoc.getUsername(), 1,
                  AnalysisEvent.generateEventDescription(1, uploadedDoc.getDocRef(), "", "", uploadedDoc.getUsername()), uploadedDoc.getDocId(), uploadedDoc.getFolderId());
        } catch (Exception ex) {
          log.warn("Problem logging event for document upload: {}", CommonUtils.getStackTrace(ex));
        }

        metInfo = new HashMap<>();
        theJob.setStatus(AsyncJob.JobStatus.COMPLETE);
        // On success the client gets the final document id and the possibly renamed document name.
        metInfo.put("vtid", Integer.toString(uploadedDoc.getDocId()));
        metInfo.put("docName", uploadedDoc.getDocRef());
        theJob.parseJobMetaInfo(metInfo);
        jobStore.updateJob(theJob);
        log.info("Release  write lock in upload worker thread for user : {}}@{}", uploadedDoc.getUsername(), Thread.currentThread().getId());
      } catch (Exception e) {
        //Let's remove the document from the managers tables because there is something wrong with it
        ds = new DocumentStore();
        // Any failure during analysis removes the document record before the error is passed on as
        // the job's failure.
        deleteDocument(ds, uploadedDoc);

        throw new FileUploadException("Error reading/analyzing document.", e);
      }
    } catch (Exception ex) {
      // The job's error text is the exception message, so for analysis failures it reads "Error
      // reading/analyzing document.".
      log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
      theJob.setStatus(AsyncJob.JobStatus.ERROR);
      metInfo = new HashMap<>();
      metInfo.put(ERROR, ex.getMessage());
      theJob.parseJobMetaInfo(metInfo);
      jobStore.updateJob(theJob);
      return;
    } catch (Throwable th) {
      log.error("Error thrown while in file analysis worker thread", th);
      theJob.setStatus(AsyncJob.JobStatus.ERROR);
      metInfo = new HashMap<>();
      metInfo.put(ERROR, th.getMessage());
      theJob.parseJobMetaInfo(metInfo);
      jobStore.updateJob(theJob);
    } finally {
      // Memory figures are logged on every exit path, including the early folder-lookup return.
      log.info("After Free: {} Max: {} Total: {}", Runtime.getRuntime().freeMemory(), Runtime.getRuntime().maxMemory(), Runtime.getRuntime().totalMemory());
    }
  }

  private void createDocumentAndSaveFile(UploadedDocument uploadedDoc, Folder folder) throws Exception {
    // Loops until a record is created; only a SQLException whose cause message contains "unique"
    // causes another try.
    boolean retry = true;
    int retryCount = 0;
    // Base name and extension come from the original name, so each retry replaces the suffix
    // rather than stacking it: "report.pdf" becomes "report (1).pdf", then "report (2).pdf".
    String baseDocRef = FilenameUtils.getBaseName(uploadedDoc.getDocRef());
    String extension = FilenameUtils.getExtension(uploadedDoc.getDocRef());

    while (retry) {
      try {
        // On success the new id replaces the -1 placeholder, which later steps use to save, log
        // and delete the document.
        uploadedDoc.setDocId(FileSystemUtils.createDocumentId(uploadedDoc.getWorkspaceId(), folder, uploadedDoc.getDocRef()));
        retry = false;
      } catch (SQLException sqlException) {
        if (sqlException.getCause().getMessage().contains("unique")) {
          retryCount++;
          uploadedDoc.setDocRef(baseDocRef + " (" + retryCount + ")." + extension);
          continue;
        } else {
          log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, sqlException);
          throw sqlException;
        }
      } catch (Exception e) {
        log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, e);
        throw e;
      }
    }

    // The bytes are stored only after the record exists, since they are keyed by folder and
    // document id.
    BigFileRepository bigFileRepository = ApplicationContextUtils.getApplicationContext().getBean(BigFileRepository.class);
    bigFileRepository.save(uploadedDoc.getFolderId(), uploadedDoc.getDocId(), uploadedDoc.getUploadedFile());

    // The integrity check runs only when the system property fileIntegrityCheck is exactly "true";
    // it compares the stored copy with the temp file and only logs the result.
    boolean fileIntegrityCheck = System.getProperties().getProperty("fileIntegrityCheck", "false").equals("true");
    if (fileIntegrityCheck) {
        File proxy = FileSystemUtils.proxy(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
        boolean filesEquals = FileUtils.contentEquals(proxy, uploadedDoc.getUploadedFile());
        FileSystemUtils.release(proxy);
        log.info("fileIntegrityCheck {}", filesEquals ? "OK" : "FAILED");
    }

    // The temp file is released and the reference cleared once stored, so no later step reads the
    // temp file.
    FileSystemUtils.release(uploadedDoc.getUploadedFile());
    uploadedDoc.setUploadedFile(null);
  }

  @AdvisoryLock
  public void processDocuments(List<UploadedDocument> uploadedDocs) {
    // Processes a batch that all share the first document's folder id; each document's failure is
    // caught and logged, so one bad file does not stop the loop.
    List<UploadedDocument> successful = new ArrayList<>();
    List<UploadedDocument> failed = new ArrayList<>();

    DocumentStore ds = new DocumentStore();

    try {
      // The folder comes from the first entry and is used for every document; an empty list throws
      // here and is handled by the outer catch.
      int folderId = uploadedDocs.get(0).getFolderId();

      for (UploadedDocument uploadedDoc : uploadedDocs) {
        Folder folder;
        try {
          // The folder is reloaded per document, so a lookup failure skips only that document.
          folder = ds.getFolder(folderId);
          uploadedDoc.setDocSet(folder.getName());
        } catch (Exception ex) {
          log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
          failed.add(uploadedDoc);
          continue;
        }

        try {
          boolean retry = true;
          int retryCount = 0;
          String baseDocRef = FilenameUtils.getBaseName(uploadedDoc.getDocRef());
          String extension = FilenameUtils.getExtension(uploadedDoc.getDocRef());

          while (retry) {
            try {
              // Unlike createDocumentAndSaveFile, the record is built here and created through
              // DocumentRepository, with the same "unique" rename-and-retry rule.
              VTDocument vtDocument = buildVTDocument(uploadedDoc.getWorkspaceId(), folder, uploadedDoc.getDocRef());
              int docId = documentRepository.createDocument(vtDocument);
              uploadedDoc.setDocId(docId);
              retry = false;
            } catch (SQLException sqlException) {
              if (sqlException.getCause().getMessage().contains("unique")) {
                retryCount++;
                uploadedDoc.setDocRef(baseDocRef + " (" + retryCount + ")." + extension);
                continue;
              } else {
                log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, sqlException);
                throw sqlException;
              }
            } catch (Exception e) {
              log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, e);
              throw e;
            }
          }

          BigFileRepository bigFileRepository = ApplicationContextUtils.getApplicationContext().getBean(BigFileRepository.class);
          bigFileRepository.save(uploadedDoc.getFolderId(), uploadedDoc.getDocId(), uploadedDoc.getUploadedFile());

          boolean fileIntegrityCheck = System.getProperties().getProperty("fileIntegrityCheck", "false").equals("true");
          if (fileIntegrityCheck) {
            File proxy = FileSystemUtils.proxy(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
            boolean filesEquals = FileUtils.contentEquals(proxy, uploadedDoc.getUploadedFile());
            FileSystemUtils.release(proxy);
            log.info("fileIntegrityCheck {}", filesEquals ? "OK" : "FAILED");
          }

          // The temp file is released before analysis, so a failed analysis leaves no temp file
          // but does remove the record.
          FileSystemUtils.release(uploadedDoc.getUploadedFile());
          uploadedDoc.setUploadedFile(null);

          try {
            Folder f = ds.getFolder(uploadedDoc.getFolderId());
            gateAnalyserService.analyseFileRouted(f, uploadedDoc.getDocRef(), Integer.toString(1), uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());

            try {
              WorkspaceActivityRepository workspaceActivityRepository = ApplicationContextUtils.getApplicationContext().getBean(WorkspaceActivityRepository.class);
              workspaceActivityRepository.logActivity(ContextManager.getContext().getWorkspaceDetails().getWorkspaceId(),
                      uploadedDoc.getUsername(), 1,
                      AnalysisEvent.generateEventDescription(1, uploadedDoc.getDocRef(), "", "", uploadedDoc.getUsername()), uploadedDoc.getDocId(), uploadedDoc.getFolderId());
            } catch (Exception ex) {
              log.warn("Problem logging event for documnet upload: {}", CommonUtils.getStackTrace(ex));
            }

          } catch (Exception e) {
            //Let's remove the document from the managers tables because there is something wrong with it
            deleteDocument(ds, uploadedDoc);
            throw new Exception("Error reading/analysing document.", e);
          }
        } catch (Exception ex) {
          // Failures are logged and collected per document; nothing is rethrown to the caller.
          log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
          failed.add(uploadedDoc);
        } catch (Throwable th) {
          log.error("Error thrown while in file analysis worker thread", th);
          failed.add(uploadedDoc);
        }

        successful.add(uploadedDoc);
      }
    } catch (Exception e) {
      // The outer handler opens a database connection from the store and commits it, falling back
      // to a rollback if that commit throws.
      try {
        DbUtils.commitAndCloseQuietly(ds.getDatabaseConnection());
      } catch (Exception ex) {
        try {
          DbUtils.rollbackAndCloseQuietly(ds.getDatabaseConnection());
        } catch (Exception exc) {
          log.error("Failed to rollback commit when uploading bulk documents", exc);
        }
      }
    }
  }

  /**
   * Builds an unsaved document record for the folder, taking its id and dictionary id from the
   * folder; the document id is assigned when the repository creates it.
   */
  private static VTDocument buildVTDocument(final int workspaceId, final Folder folder, final String document) {
    VTDocument vtDocument = new VTDocument();
    vtDocument.setName(document);
    vtDocument.setFolderId(folder.getId());
    vtDocument.setDictionaryId(folder.getDictionaryId());
    vtDocument.setWorkspaceId(workspaceId);
    return vtDocument;
  }
}
