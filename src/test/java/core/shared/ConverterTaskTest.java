/*
 * Runs ConverterTask end to end on sources written into a class-wide temporary folder, then checks
 * the task's error string and the PDF's text read back with PDFBox. Properties a test sets are
 * cleared after it, and catalina.base points into the folder before any test runs.
 */
package core.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTaskTest {
  @ClassRule
  public static TemporaryFolder sTemp = new TemporaryFolder();

  @BeforeClass
  public static void setCatalinaBase() throws Exception {
    System.setProperty("catalina.base", sTemp.newFolder("base").getPath());
  }

  @After
  public void clearSettings() {
    System.clearProperty("lt.converter");
    System.clearProperty("libreoffice.binary");
  }

  /**
   * TemporaryFolder.newFile throws if the name already exists, so each test must use source names
   * of its own.
   */
  private static File write(String name, String content) throws Exception {
    File file = sTemp.newFile(name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  private static String convert(String name, String content, File pdf) throws Exception {
    return convert(write(name, content), pdf).m_error_string;
  }

  private static ConverterTask convert(File source, File pdf) {
    ConverterTask task = new ConverterTask(new DocReference(source.getPath(), pdf.getPath()));
    task.run();
    return task;
  }

  private static String pdfText(File pdf) throws Exception {
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      return new PDFTextStripper().getText(doc);
    }
  }

  @Test
  public void convertsTextWithPDFNet() throws Exception {
    // The out folder does not exist beforehand, so success here requires the task to create the
    // PDF's parent directory.
    File pdf = new File(sTemp.getRoot(), "out/note.pdf");
    assertNull(convert("note.txt", "first line\nsecond line\n", pdf));
    String text = pdfText(pdf);
    assertTrue(text, text.contains("first line") && text.contains("second line"));
  }

  @Test
  public void convertsTifWithLeadToolsAndRemovesTempFiles() throws Exception {
    File pdf = new File(sTemp.getRoot(), "scan.pdf");
    assertNull(convert("scan.tif", "scanned line\n", pdf));
    assertTrue(pdfText(pdf).contains("scanned line"));
    // The space in the names checks that such paths convert. The next line expects a restricted
    // folder under the temporary root to exist and be empty after both conversions.
    assertNull(convert("my scan.tif", "text", new File(sTemp.getRoot(), "my scan.pdf")));
    assertEquals(0, new File(sTemp.getRoot(), "restricted").list().length);
  }

  @Test
  public void reportsFailedLeadToolsConverter() throws Exception {
    // A missing jar makes the launched converter fail, and the test expects exit code 1 in the
    // error string and no PDF left behind.
    System.setProperty("lt.converter", "missing.jar");
    File pdf = new File(sTemp.getRoot(), "failed.pdf");
    assertEquals("Convert task exception: LT conversion failed, exit code = 1",
        convert("failed.tif", "text", pdf));
    assertFalse(pdf.exists());
  }

  @Test
  public void leavesExistingPdfAsItWas() throws Exception {
    // The target PDF already exists here, and the test expects the conversion to succeed yet leave
    // its content as "old".
    File pdf = write("old.pdf", "old");
    assertNull(convert("new.tif", "new", pdf));
    assertEquals("old", Files.readString(pdf.toPath()));
  }

  @Test
  public void convertsMsgThroughEml() throws Exception {
    File pdf = new File(sTemp.getRoot(), "mail.pdf");
    // The sample MSG is found relative to the working directory, and the test expects the
    // intermediate mail.eml to be written beside the PDF.
    assertNull(convert(new File("src/test/resources/mail.msg"), pdf).m_error_string);
    assertTrue(new File(sTemp.getRoot(), "mail.eml").exists());
    assertTrue(pdfText(pdf).contains("Quarterly report"));
    assertNull(convert(new File("src/test/resources/mail.msg"), new File(sTemp.getRoot(), "my mail.pdf"))
        .m_error_string);
  }

  @Test
  public void checksLibreOfficeBinaryAndOfficeLicense() throws Exception {
    File pdf = new File(sTemp.getRoot(), "doc.pdf");
    // A binary that cannot be found should give the not-available message. An existing empty file
    // then passes that check and fails on the office license instead.
    System.setProperty("libreoffice.binary", "no-such-office");
    assertEquals("Convert task exception: LibreOffice conversion is not available on this server.",
        convert("missing.docx", "text", pdf));
    System.setProperty("libreoffice.binary", write("soffice", "").getPath());
    assertEquals("Convert task exception: The license does not grant the office feature.",
        convert("unlicensed.docx", "text", pdf));
  }
}
