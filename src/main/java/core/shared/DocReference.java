/*
 * Holds a source path and a PDF path, fixed at construction, and derives everything else from
 * them: File objects, the lower-cased source extension, whether that extension is msg, and an EML
 * path made by swapping the PDF path's extension.
 */
package core.shared;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/** One document to convert: its source file and the PDF to write. */
public class DocReference {
  private final String m_local_path;
  private final String m_pdf_path;

  public DocReference(String local_path, String pdf_path) {
    m_local_path = local_path;
    m_pdf_path = pdf_path;
  }

  public String localPath() {
    return m_local_path;
  }

  public File localFile() {
    return new File(m_local_path);
  }

  public String localPDFPath() {
    return m_pdf_path;
  }

  public File localPDFFile() {
    return new File(m_pdf_path);
  }

  public String fileType() {
    return FilenameUtils.getExtension(m_local_path).toLowerCase();
  }

  public boolean isFileMsgExt() {
    return fileType().equals("msg");
  }

  public String getEMLLocalPath() {
    return FilenameUtils.removeExtension(m_pdf_path) + ".eml";
  }
}
