/*
 * Each setting is read from a system property on every call, with a default, so a property changed
 * at runtime takes effect on the next call. A concurrent set tracks live subprocesses: registering
 * adds one and its exit removes it, even if it has already ended. A shutdown hook, installed when
 * the class is initialised, destroys any that are still left.
 */
package core.shared;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's settings, read from system properties with defaults, and the subprocesses that are
 * ended when the server's JVM exits.
 */
public class ServerConfig {
  private static final Set<Process> sSubProcesses = ConcurrentHashMap.newKeySet();

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> sSubProcesses.forEach(Process::destroy)));
  }

  public static String getBinDir() {
    return System.getProperty("bin.dir", "bin");
  }

  public static boolean shouldUseLeadToolsForExt(String ext) {
    return isListed("leadtools.exts", "tif,tiff", ext);
  }

  public static boolean shouldUseLibreOfficeForExt(String ext) {
    return isListed("libreoffice.exts", "doc,docx,odt,rtf,xls,xlsx,ods,ppt,pptx,odp", ext);
  }

  public static String getLtConverterBinary() {
    return System.getProperty("lt.converter", Paths.get(getBinDir(), "ltconverter.jar").toString());
  }

  public static String getLibreOfficeBinary() {
    return System.getProperty("libreoffice.binary", "soffice");
  }

  public static boolean useOfficeLicenseForConversion() {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case, so leaving
    // it unset gives false.
    return Boolean.getBoolean("office.license.conversion");
  }

  public static void registerSubProcess(WatchedSubProcess proc) {
    Process process = proc.m_process;
    sSubProcesses.add(process);
    process.onExit().thenRun(() -> sSubProcesses.remove(process));
  }

  /**
   * Entries match whole and exactly, so case and spaces count: with "tif, tiff" the entry " tiff"
   * never equals "tiff".
   */
  private static boolean isListed(String key, String defaults, String ext) {
    return Arrays.asList(System.getProperty(key, defaults).split(",")).contains(ext);
  }
}
