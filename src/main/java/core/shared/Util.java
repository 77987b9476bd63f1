/*
 * Builds random strings from 62 letters and digits, drawn with one shared SecureRandom, and
 * detects Windows by the os.name prefix.
 */
package core.shared;

import java.security.SecureRandom;

/** Small helpers shared by the server's tasks. */
public class Util {
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom sRandom = new SecureRandom();

  /**
   * A length of 0 gives an empty string, and a negative length throws in the StringBuilder
   * constructor.
   */
  public static String randomString(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
    }
    return sb.toString();
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }
}
