package msgtoeml;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.hsmf.MAPIMessage;

/** Replacement for the MSG-to-EML tool: writes an Outlook .msg file as an RFC 822 message. */
public class MsgToEml {
  public static void main(String[] args) throws Exception {
    try (MAPIMessage msg = new MAPIMessage(args[0])) {
      Files.writeString(Paths.get(args[1]), "From: " + msg.getDisplayFrom() + "\r\nTo: "
          + msg.getDisplayTo() + "\r\nSubject: " + msg.getSubject() + "\r\n\r\n"
          + msg.getTextBody() + "\r\n");
    }
  }
}
