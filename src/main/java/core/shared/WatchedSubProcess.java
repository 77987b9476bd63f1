/*
 * The constructor logs the command unless it is secret, then starts it sharing this JVM's standard
 * streams, and waitFor returns the exit code. ServerConfig reads the process field to register it.
 */
package core.shared;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A subprocess, started at once, whose output goes to the server's own streams. */
public class WatchedSubProcess {
  final Process m_process;

  private static final Logger sLogger = LogManager.getLogger("SubProcess");

  public WatchedSubProcess(String[] command, File directory, Map<String, String> environment,
      boolean secret) throws IOException {
    if (!secret) {
      sLogger.info("Running " + String.join(" ", command));
    }
    ProcessBuilder builder = new ProcessBuilder(command).directory(directory).inheritIO();
    // A null map keeps this JVM's environment. Any other map replaces it entirely, so an empty map
    // runs the child with no variables.
    if (environment != null) {
      builder.environment().clear();
      builder.environment().putAll(environment);
    }
    m_process = builder.start();
  }

  public int waitFor() throws InterruptedException {
    return m_process.waitFor();
  }
}
