/*
 * Converts each argument in turn: derives a PDF path beside the source by swapping its extension,
 * runs a ConverterTask on the pair, and prints the PDF path, or the task's error string when it
 * set one.
 */
import java.io.File;

import core.shared.ConverterTask;
import core.shared.DocReference;

import org.apache.commons.io.FilenameUtils;

/** Converts each file named on the command line to a PDF beside it, as the server would. */
public class Convert {
  public static void main(String[] args) {
    for (String arg : args) {
      String source = new File(arg).getAbsolutePath();
      String pdf = FilenameUtils.removeExtension(source) + ".pdf";
      ConverterTask task = new ConverterTask(new DocReference(source, pdf));
      task.run();
      System.out.println(task.m_error_string == null ? pdf : task.m_error_string);
    }
  }
}
