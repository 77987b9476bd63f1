/*
 * Converts one document to PDF on a worker thread, choosing a converter by file type: an external
 * LT converter jar, LibreOffice, or the PDFNet path through TypeOperation.Convert. For PDFNet, MSG
 * files are first turned into EML by a separate jar unless the office license is used. The LT and
 * LibreOffice paths copy the source into a restricted folder, run a watched subprocess on that
 * copy, move the resulting PDF to the document's local PDF path and delete the temporaries. run
 * never throws; failures are recorded in m_error_string for callers to read once the task ends.
 */
package core.shared;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterTask implements Runnable {
  private static final String baseDir = System.getProperty("catalina.base");
  /**
   * Wrapper script used on non-Windows hosts; it receives the LibreOffice binary, the input copy
   * and the output directory.
   */
  private static final String LIBRECONV_PATH = Paths.get(ServerConfig.getBinDir(),"libre","libre_restricted.sh").toString();
  /**
   * Sibling of the servlet container's base directory, where the temporary copies for LT and
   * LibreOffice conversions are created.
   */
  private static final String RESTRICTED_FOLDER = String.format("%s/%s",baseDir,"../restricted");
  /**
   * Static, so one lock is shared by every ConverterTask in the JVM, not held per instance.
   */
  private static final Object libreMutex= new Object();
  private static final String ltstr = "LT_SECRET_PLACEHOLDER";
  private final DocReference m_doc_ref;
  /**
   * Stays null after a successful run and holds the prefixed exception message after any failed
   * step.
   */
  public String m_error_string = null;

  private static final Logger sLogger = LogManager.getLogger("Conversion");

  public ConverterTask(DocReference doc_ref) {
    m_doc_ref = doc_ref;
  }

  @Override
  public void run() {
    try {
      String ext = m_doc_ref.fileType();
      // Creates the PDF's parent directory up front so each converter can write or move its result
      // there.
      m_doc_ref.localPDFFile().getParentFile().mkdirs();
      // LT wins over LibreOffice when the configuration enables both for an extension; any other
      // type falls through to PDFNet.
      if (ServerConfig.shouldUseLeadToolsForExt(ext)) {
        doLeadConvert();
      } else if(ServerConfig.shouldUseLibreOfficeForExt(ext)) {
        if(!isLibreOfficeAvailable()) {
          throw new Exception("LibreOffice conversion is not available on this server.");
        }
        sLogger.info("executing libre conversion");
        doLibreOfficeConvert();
      } else { // PDFNet, with MSG files first converted to EML
        if (m_doc_ref.isFileMsgExt() && !ServerConfig.useOfficeLicenseForConversion()) {
          doMsgToEMLConvert();
        }

        doPDFNetConvert();
      }
    } catch (Exception e) {
      m_error_string = "Convert task exception: " + e.getMessage();
      sLogger.fatal(m_error_string);
    }
  }

  /**
   * Runs the msgtoeml jar on the local file, writing to the document's EML path; a nonzero exit
   * code throws, so PDFNet is never reached.
   */
  private void doMsgToEMLConvert() throws Exception {
    // MSG conversion to EML
    File input = m_doc_ref.localFile();
    File output_file = new File(m_doc_ref.getEMLLocalPath());
    sLogger.info("Starting MSG conversion from " + input + " to " + output_file);
    String[] msgConvCmd = {"java","-jar",Paths.get(ServerConfig.getBinDir(),"msgtoeml-1.0.jar").toString(),input.toString(),output_file.toString()};
    WatchedSubProcess watchedProc = new WatchedSubProcess(msgConvCmd, null, null, false);
    ServerConfig.registerSubProcess(watchedProc);
    int exitCode = watchedProc.waitFor();
    if (exitCode != 0) {
      throw new Exception("MSG conversion failed, exit code = " + exitCode);
    }
    sLogger.info("Done conversion: " + output_file);
  }

  private void doPDFNetConvert() throws Exception {
    String logString = m_doc_ref.localPath() + " to " + m_doc_ref.localPDFPath();
    sLogger.info("Starting PDFNet conversion from " + logString);

    TypeOperation.Convert convert_op = new TypeOperation.Convert(m_doc_ref);
    convert_op.doOperation();

    sLogger.info("Done conversion: " + logString);
  }

  /**
   * createTempFile uses the random string as prefix and the source name as suffix, so the original
   * extension survives for the converter. The caller owns the returned file and must delete it.
   */
  private File copyFileToRestrictedTemp(File sourcePath) throws Exception {
    Path restrictedDir = Paths.get(RESTRICTED_FOLDER);
    if(!Files.exists(restrictedDir)) {
      Files.createDirectories(restrictedDir);
    }
    String rando = Util.randomString(12);
    File tempInput = File.createTempFile(rando, sourcePath.getName(), new File(restrictedDir.toString()));
    tempInput.getParentFile().mkdirs(); // just in case...

    // The stream is closed on both paths; on a failed copy the partial file is deleted before the
    // exception is rethrown.
    FileOutputStream fStream = new FileOutputStream(tempInput);
    try {
      FileUtils.copyFile(sourcePath, fStream);
      fStream.close();
      return tempInput;
    } catch (Exception e) {
      fStream.close();
      tempInput.delete();
      sLogger.error("Exception on restricted copy: " + e);
      throw e;
    }
  }

  private void doLeadConvert() throws Exception {
    File source_path = m_doc_ref.localFile();
    File temp_input = copyFileToRestrictedTemp(source_path);
    // Swaps the temp copy's extension for .pdf in the same folder, e.g. restricted/Xy12report.docx
    // becomes restricted/Xy12report.pdf.
    File output_file = new File(FilenameUtils.removeExtension(temp_input.toString()) + ".pdf");
    String[] command = {"java", "-jar",
        ServerConfig.getLtConverterBinary(),
        temp_input.toString(),
        output_file.toString(),
        ltstr,
        Paths.get(ServerConfig.getBinDir(), "leadtools").toString()};
    File final_dest = m_doc_ref.localPDFFile();
    try {
      WatchedSubProcess watchedProc = new WatchedSubProcess(command, null, null, true);
      ServerConfig.registerSubProcess(watchedProc);
      int exitCode = watchedProc.waitFor();
      if (exitCode != 0) {
        throw new Exception("LT conversion failed, exit code = " + exitCode);
      }
      sLogger.info("Saving converted " + output_file + " to " + final_dest);
      FileUtils.moveFile(output_file, final_dest);
    } catch (FileExistsException e) { // destination already exists
      output_file.delete();
      sLogger.info("File exists - " + final_dest);
    } finally { // delete temporary files
      if (output_file.exists() && !output_file.delete()) {
        sLogger.error("Failed to delete file " + output_file);
      }
      if (temp_input.exists() && !temp_input.delete()) {
        sLogger.error("Failed to delete file " + temp_input);
      }
    }
  }

  /**
   * Returns true if the configured value exists as a path, or, on non-Windows, if it exists under
   * any PATH entry, e.g. "soffice" found in /usr/bin. Null or blank configuration returns false.
   */
  private boolean isLibreOfficeAvailable() {
    String libreBin = ServerConfig.getLibreOfficeBinary();
    if(libreBin == null || libreBin.isBlank()) {
      sLogger.info("LibreOffice binary not configured");
      return false;
    }

    if(Files.exists(Paths.get(libreBin)))
      return true;

    // PATH lookup only on non-Windows systems
    if(!Util.isWindows()) {
      String pathInfo = System.getenv("PATH");
      String[] paths = pathInfo.split(":");
      for(String path : paths) {
        if(Files.exists(Paths.get(path,libreBin)))
          return true;
      }
    }

    sLogger.info("LibreOffice binary not found");
    return false;
  }

  /**
   * The office permission check runs before anything is copied, so a denied conversion leaves no
   * temporary files behind.
   */
  private void doLibreOfficeConvert() throws Exception {
    // Check permission for office conversion
    TypeOperation.Permission perm = new TypeOperation.Permission("office");
    perm.doOperation();

    File source_path = m_doc_ref.localFile();
    // Create temp input path
    File temp_input = copyFileToRestrictedTemp(source_path);
    File output_file = new File(FilenameUtils.removeExtension(temp_input.toString()) + ".pdf");

    sLogger.info("Starting Libre conversion from " + source_path + " to " + output_file);
    String[] command;
    // On Windows LibreOffice is called directly with --outdir set to the temp folder, so it writes
    // the input's base name with .pdf there, matching output_file.
    if (Util.isWindows()) {
      command = new String[] {ServerConfig.getLibreOfficeBinary(), "--headless", "--convert-to", "pdf",
          temp_input.toString(), "--outdir", temp_input.getParent()};
    } else {
      command = new String[] {
          LIBRECONV_PATH,ServerConfig.getLibreOfficeBinary(), temp_input.toString(), temp_input.getParent()};
    }
    File final_dest = m_doc_ref.localPDFFile();

    // Only one LibreOffice conversion runs at a time
    synchronized (libreMutex) {
      try {
        WatchedSubProcess watchedProc = new WatchedSubProcess(command, null, null, false);
        ServerConfig.registerSubProcess(watchedProc);
        int exitCode = watchedProc.waitFor();
        if (exitCode != 0) {
          throw new Exception("Libre conversion failed, exit code = " + exitCode);
        }
        sLogger.info("Saving converted " + output_file + " to " + final_dest);
        FileUtils.moveFile(output_file, final_dest);
      } catch (FileExistsException e) { // destination already exists
        output_file.delete();
        sLogger.info("File exists - " + final_dest);
      } finally { // delete temporary files
        if (output_file.exists() && !output_file.delete()) {
          sLogger.error("Failed to delete file " + output_file);
        }
        if (temp_input.exists() && !temp_input.delete()) {
          sLogger.error("Failed to delete file " + temp_input);
        }
      }
    }
    sLogger.info("Done conversion: " + final_dest);
  }
}
