package leadtools;

import pdfnet.PDFNet;

/**
 * Stand-in for the LeadTools converter, a commercial SDK that no registry here serves: writes the
 * PDF of its first argument to its second, and exits non-zero when that fails. The licence string
 * and the runtime folder that follow are not used.
 */
public class Converter {
  public static void main(String[] args) throws Exception {
    PDFNet.convertToPdf(args[0], args[1]);
  }
}
