/*
 * Formats one recorded request body from the command line. It builds the formatter over SCRIPT_DIR
 * with its log going to formatter.log there, reads the header file as text and the body file as
 * bytes, and prints the script text the formatter returns.
 */
import com.cavisson.netstorm.gui.java.client.common.ScriptLog;
import welviZo.HttpRequsetBodyFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The caller's part: formats one recorded request body for the main URL of a page named after
 * the body file, and prints the script text.
 * Run after the build as
 * java -Dfile.encoding=ISO-8859-1 -cp target/classes example/FormatBody.java
 *      SCRIPT_DIR SCRIPT_TYPE INLINE_LIMIT HEADER_FILE BODY_FILE [ESCAPE_CHARS]
 * A sixth argument turns name/value pairs on; an empty one keeps the default escape characters.
 */
public class FormatBody {

  private static final String FLOW = "flow";

  public static void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.err.println("usage: FormatBody SCRIPT_DIR SCRIPT_TYPE INLINE_LIMIT HEADER_FILE BODY_FILE [ESCAPE_CHARS]");
      System.exit(2);
    }
    //the formatter makes only the last folder of dump/<flow>/http_request_body
    new File(args[0], "dump/" + FLOW).mkdirs();
    // The stream flushes on every println, so log lines are already in the file if formatting
    // throws before the stream is closed.
    try (PrintStream log = new PrintStream(new FileOutputStream(new File(args[0], "formatter.log")), true)) {
      HttpRequsetBodyFormatter formatter =
          new HttpRequsetBodyFormatter(new ScriptLog(log), args[0], FLOW, args[1], Double.parseDouble(args[2]));
      if (args.length > 5) {
        formatter.setEnableDisableNameValuePair(true);
        formatter.setnameValueEscapeChars(args[5]);
      }
      // The header is decoded with the default charset; with ISO-8859-1 each byte becomes exactly
      // one char.
      String header = new String(Files.readAllBytes(Paths.get(args[3])));
      byte[] body = Files.readAllBytes(Paths.get(args[4]));
      // Only the last extension is cut: "cart.body" gives "cart", "a.b.body" gives "a.b", and a
      // name with no dot is kept whole.
      String pageName = new File(args[4]).getName().replaceFirst("\\.[^.]*$", "");
      System.out.println(formatter.formatReqBody(header, body, pageName, 1, 0, true));
    }
  }
}
