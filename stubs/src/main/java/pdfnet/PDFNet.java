package pdfnet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Stand-in for the PDFNet SDK, which no registry here serves: renders a file's printable text on
 * one PDF page, and, as a licence stand-in must, grants no licensed feature.
 */
public class PDFNet {
  public static void convertToPdf(String input, String output) throws IOException {
    String text = Files.readString(Paths.get(input), StandardCharsets.ISO_8859_1);
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
        content.setLeading(12);
        content.newLineAtOffset(50, 750);
        for (String line : text.split("\r?\n")) {
          content.showText(line.replaceAll("[^\\x20-\\x7e]", ""));
          content.newLine();
        }
        content.endText();
      }
      doc.save(output);
    }
  }

  public static boolean hasLicenseFor(String feature) {
    return false;
  }
}
