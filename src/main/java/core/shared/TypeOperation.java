/*
 * Subclasses do their work in doOperation and report failure only by throwing. Convert passes a
 * chosen input path and the PDF path to PDFNet, and Permission throws unless the license grants
 * its feature.
 */
package core.shared;

import pdfnet.PDFNet;

/** An operation on a document, done with the PDFNet SDK. */
public abstract class TypeOperation {
  public abstract void doOperation() throws Exception;

  /** Converts a document to PDF at its localPDFPath(). */
  public static class Convert extends TypeOperation {
    private final DocReference m_doc_ref;

    public Convert(DocReference doc_ref) {
      m_doc_ref = doc_ref;
    }

    @Override
    public void doOperation() throws Exception {
      // An MSG file was first converted to EML, unless the office license converts it.
      String input = m_doc_ref.isFileMsgExt() && !ServerConfig.useOfficeLicenseForConversion()
          ? m_doc_ref.getEMLLocalPath() : m_doc_ref.localPath();
      // For an MSG with office.license.conversion unset, the input is the EML path beside the PDF,
      // so out/a.pdf gives out/a.eml, and that file is converted in place of the .msg.
      PDFNet.convertToPdf(input, m_doc_ref.localPDFPath());
    }
  }

  /** Fails unless the license grants a feature, such as "office". */
  public static class Permission extends TypeOperation {
    private final String m_feature;

    public Permission(String feature) {
      m_feature = feature;
    }

    @Override
    public void doOperation() throws Exception {
      if (!PDFNet.hasLicenseFor(m_feature)) {
        throw new Exception("The license does not grant the " + m_feature + " feature.");
      }
    }
  }
}
