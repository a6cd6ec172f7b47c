/*
 * Drives formatReqBody the same way the example does: a fresh formatter over a temporary script
 * directory with dump/flow already made, a POST header with the given content type, and the page
 * name "page". Each test checks the returned script text and the files the formatter writes: the
 * raw dump, included bodies and uploads, the AMF .xml and .amf dumps, and the log. AMF packets are
 * built byte by byte with the DataOutputStream helpers below.
 */
package welviZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cavisson.netstorm.gui.java.client.common.ScriptLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through formatReqBody, as the example joins the formatter. Run with
 * -Dfile.encoding=ISO-8859-1; the pom runs the byte-keeping jobs under UTF-8 too.
 */
public class HttpRequsetBodyFormatterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File scriptDir;
  /**
   * Collects all ScriptLog output so the AMF error test can search it.
   */
  private ByteArrayOutputStream log = new ByteArrayOutputStream();
  private HttpRequsetBodyFormatter formatter;

  @Before
  public void setUp() {
    scriptDir = folder.getRoot();
    new File(scriptDir, "dump/flow").mkdirs();
    // Script type "c" with a limit of 1000 keeps every small body in this class inline unless a
    // test makes its own formatter.
    formatter = formatter("c", 1000);
  }

  private HttpRequsetBodyFormatter formatter(String scriptType, double inlineLimit) {
    return new HttpRequsetBodyFormatter(new ScriptLog(new PrintStream(log, true)), scriptDir.getPath(), "flow", scriptType, inlineLimit);
  }

  private String format(String contentType, byte[] body) {
    // The header ends with an empty line, and the trailing arguments match the ones the example
    // passes.
    return formatter.formatReqBody("POST /p HTTP/1.1\r\nHost: h\r\nContent-Type: " + contentType + "\r\n\r\n", body, "page", 1, 0, true).toString();
  }

  private String format(String contentType, String body) {
    // getBytes uses the default charset, which is why the class runs under ISO-8859-1, where each
    // char becomes exactly one byte.
    return format(contentType, body.getBytes());
  }

  //the one file under scriptDir/http_request_body that the include string names
  private byte[] included(String text, String include) throws IOException {
    // The file name runs from the end of the include string to the next double quote; the path is
    // resolved from scriptDir.
    int start = text.indexOf(include) + include.length();
    return Files.readAllBytes(new File(scriptDir, text.substring(start, text.indexOf('"', start))).toPath());
  }

  @Test
  public void plainTextBelowLimitIsInlineWithRawDump() throws IOException {
    // The raw body is also dumped as page_main_url.body under dump/flow/http_request_body.
    assertEquals("        BODY_BEGIN,\n            \"hello world\",\n        BODY_END", format("text/plain", "hello world"));
    assertEquals("hello world", new String(Files.readAllBytes(new File(scriptDir, "dump/flow/http_request_body/page_main_url.body").toPath())));
  }

  @Test
  public void bodyAtLimitGoesToIncludedFile() throws IOException {
    // "hello world" is 11 bytes, so a limit of 11 already counts as too long and sends the body to
    // an include file.
    formatter = formatter("c", 11);
    String text = format("text/plain", "hello world");
    assertTrue(text, text.contains("\"$CAVINCLUDE$=http_request_body/page_url_0_1_"));
    assertEquals("hello world", new String(included(text, "$CAVINCLUDE$=")));
  }

  @Test
  public void nameValueModeSplitsFormBodiesUnlessStartingWithEscapeChar() {
    formatter.setEnableDisableNameValuePair(true);
    // Form values are decoded ("+" to space, %22 to a quote), and a quote inside a value is
    // escaped with a backslash.
    assertEquals("        ITEMDATA,\n"
        + "            \"Name=user name\", \"Value=J Doe\",\n"
        + "            \"Name=msg\", \"Value=say \\\"hi\\\"\",\n"
        + "        ITEMDATA_END",
        format("application/x-www-form-urlencoded", "user+name=J+Doe&msg=say+%22hi%22"));
    // The JSON body is not split into pairs, and its quotes are kept unescaped inside BODY_BEGIN.
    assertTrue(format("application/json", "{\"a\":1}").contains("BODY_BEGIN,\n            \"{\"a\":1}\","));
    // Pairs are split in a text/plain body too, and "flag" with no "=" gets an empty value.
    assertTrue(format("text/plain", "a=1&flag").contains("\"Name=a\", \"Value=1\",\n            \"Name=flag\", \"Value=\",\n"));
  }

  @Test
  public void multipartWritesPartsWithHeadersAndUploadedFileInclude() throws IOException {
    // The uploaded file is created under http_request_body before formatting, and the expected
    // part names it by include.
    new File(scriptDir, "http_request_body").mkdir();
    new File(scriptDir, "http_request_body/pic.png").createNewFile();
    String body = "--XyZ\r\nContent-Disposition: form-data; name=\"comment\"\r\nUser-Agent: Mozilla\r\n\r\nnice one\r\nfrom me\r\n"
        + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pic.png\"\r\nContent-Type: image/png\r\n\r\n\r\n"
        + "--XyZ--\r\n";
    // The expected text shows the part's User-Agent header dropped, the part body keeping its
    // inner CRLF, and each boundary written as a comment.
    assertEquals("        MULTIPART_BODY_BEGIN,\n"
        + "            MULTIPART_BOUNDARY,\n"
        + "            //--XyZ\n"
        + "                \"HEADER=Content-Disposition: form-data; name=\\\"comment\\\"\",\n"
        + "                BODY_BEGIN,\n"
        + "                    \"nice one\r\nfrom me\",\n"
        + "                BODY_END,\n"
        + "            MULTIPART_BOUNDARY,\n"
        + "            //--XyZ\n"
        + "                \"HEADER=Content-Disposition: form-data; name=\\\"file\\\"; filename=\\\"pic.png\\\"\",\n"
        + "                \"HEADER=Content-Type: image/png\",\n"
        + "                BODY_BEGIN,\n"
        + "                    \"$CAVINCLUDE_NOPARAM$=http_request_body/pic.png\",\n"
        + "                BODY_END,\n"
        + "        MULTIPART_BODY_END",
        format("multipart/form-data; boundary=XyZ", body));
  }

  @Test
  public void multipartBinaryUploadsAreWrittenByteForByte() throws IOException {
    // Both uploads hold zero, high, CR and LF bytes, which must come back unchanged from their
    // include files.
    byte[] first = {0, 1, (byte) 0xff, '\n', 't', 'e', 'x', 't', 0, 0};
    byte[] second = {2, (byte) 0xfe, '\r', '\n', '\r', '\n', 'x'};
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write("--XyZ\r\nContent-Disposition: form-data; name=\"a\"; filename=\"a.bin\"\r\n\r\n".getBytes());
    body.write(first);
    body.write("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"b\"; filename=\"b.bin\"\r\n\r\n".getBytes());
    body.write(second);
    body.write("\r\n--XyZ--\r\n".getBytes());
    String text = format("multipart/form-data; boundary=XyZ", body.toByteArray());
    assertArrayEquals(first, included(text, "$CAVINCLUDE_NOPARAM$="));
    // Searching from the last MULTIPART_BOUNDARY finds the second part's include in place of the
    // first.
    assertArrayEquals(second, included(text.substring(text.lastIndexOf("MULTIPART_BOUNDARY")), "$CAVINCLUDE_NOPARAM$="));
  }

  @Test
  public void binaryBodyIsWrittenByteForByte() throws IOException {
    byte[] body = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, 0, (byte) 0xff};
    // Bytes that aren't text must be written to the include file exactly as received.
    String text = format("application/octet-stream", body);
    assertArrayEquals(body, included(text, "$CAVINCLUDE_NOPARAM$="));
  }

  @Test
  public void serializedJavaObjectBecomesIndentedXml() throws IOException {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("tags", new ArrayList<String>(Arrays.asList("red")));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(map);
    String text = format("application/x-java-serialized-object", bytes.toByteArray());
    // The XML is inline; lines after the first get a 12-space offset before XMLEncoder's own
    // indent, which is why the object line starts with 13 spaces.
    assertTrue(text, text.startsWith("        BODY_BEGIN,\n            \"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"));
    assertTrue(text, text.contains("\n             <object class=\"java.util.HashMap\">\n"));
    assertTrue(text, text.contains("<string>tags</string>") && text.contains("<string>red</string>"));
    assertTrue(text, text.endsWith("\n            </java>\",\n        BODY_END"));
    // The raw dump holds the serialized bytes, not the XML.
    assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(new File(scriptDir, "dump/flow/http_request_body/page_main_url.body").toPath()));
  }

  @Test
  public void emptyMultipartBodyGivesEmptyText() {
    // A body of only a space and CRLF gives no text at all, not an empty multipart block.
    assertEquals("", format("multipart/form-data; boundary=XyZ", " \r\n"));
  }

  @Test
  public void missingDumpFolderStillGivesFormattedText() {
    // Both folders are empty, since setUp only created them, so both deletes succeed.
    new File(scriptDir, "dump/flow").delete();
    new File(scriptDir, "dump").delete();
    assertEquals("        BODY_BEGIN,\n            \"hi\",\n        BODY_END", format("text/plain", "hi"));
  }

  @Test
  public void bodyThatOnlyStartsLikeJavaObjectFallsBackToBinaryFile() throws IOException {
    byte[] body = {(byte) 0xac, (byte) 0xed, 0, 5, 'x'};
    // A body the object reader can't read falls back to a binary include with its bytes unchanged.
    assertArrayEquals(body, included(format("application/octet-stream", body), "$CAVINCLUDE_NOPARAM$="));
  }

  //AMF packets: version, then header count and message count with their values

  private ByteArrayOutputStream packet = new ByteArrayOutputStream();
  /**
   * JUnit makes a new instance per test, so each test starts with an empty packet.
   */
  private DataOutputStream out = new DataOutputStream(packet);

  private void utf(String text) throws IOException {
    // The 2-byte length counts UTF-8 bytes, matching how readUTF8 reads them.
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  private void u29(int n) throws IOException {
    // Masking to 29 bits turns a negative number into its 29-bit two's complement, so -5 becomes
    // 0x1FFFFFFB.
    n &= 0x1FFFFFFF;
    // Four bytes are needed from 0x200000 up: three 7-bit groups with the high bit set, then a
    // full 8-bit byte, mirroring readU29; 300 gives 0x82 0x2C.
    if (n >= 0x200000) {
      out.write(n >> 22 | 0x80); out.write(n >> 15 & 0x7F | 0x80); out.write(n >> 8 & 0x7F | 0x80); out.write(n & 0xFF);
      return;
    }
    if (n >= 0x4000) out.write(n >> 14 | 0x80);
    if (n >= 0x80) out.write(n >> 7 & 0x7F | 0x80);
    out.write(n & 0x7F);
  }

  private void amf3String(String text) throws IOException {
    // The length is counted in chars and writeBytes keeps only each char's low byte, so only ASCII
    // text comes out right.
    u29(text.length() << 1 | 1);
    out.writeBytes(text);
  }

  private String dump(String suffix) throws IOException {
    // Returns the first file with the suffix, or null if there is none; listFiles gives no order,
    // so each suffix should match one file.
    for (File file : new File(scriptDir, "dump/flow/http_request_body").listFiles()) {
      if (file.getName().endsWith(suffix)) return new String(Files.readAllBytes(file.toPath()));
    }
    return null;
  }

  @Test
  public void amf0PacketBecomesXmlWithDumps() throws IOException {
    // Version 0, where amf3Packet writes 3, followed by one header whose length of -1 the reader
    // skips.
    out.writeShort(0);
    out.writeShort(1); utf("auth"); out.write(0); out.writeInt(-1);
    out.write(3); utf("user"); out.write(2); utf("bob"); utf(""); out.write(9);
    out.writeShort(1); utf("UserService.getUser"); utf("/1"); out.writeInt(-1);
    // A strict array of seven values, each written with its AMF0 marker.
    out.write(10); out.writeInt(7);
    out.write(0); out.writeDouble(42);
    out.write(2); utf("a&b \"c\" <d>");
    out.write(1); out.write(1);
    out.write(5);
    // An ECMA array whose member k holds a reference with index 0, which the output keeps as a
    // reference element.
    out.write(8); out.writeInt(1); utf("k"); out.write(7); out.writeShort(0); utf(""); out.write(9);
    // A typed object with its class name, then the member id holding a long string of 2 bytes.
    out.write(16); utf("com.example.User"); utf("id"); out.write(12); out.writeInt(2); out.writeBytes("u7"); utf(""); out.write(9);
    out.write(11); out.writeDouble(1700000000000.0); out.writeShort(0);
    String xml = "<packet>\n"
        + "  <header name=\"auth\" mustUnderstand=\"false\">\n"
        + "    <object>\n      <string name=\"user\">bob</string>\n    </object>\n"
        + "  </header>\n"
        + "  <message target=\"UserService.getUser\" response=\"/1\">\n"
        + "    <array>\n"
        + "      <number>42.0</number>\n"
        + "      <string>a&amp;b &quot;c&quot; &lt;d&gt;</string>\n"
        + "      <boolean>true</boolean>\n"
        + "      <null/>\n"
        + "      <ecmaArray>\n        <reference name=\"k\" index=\"0\"/>\n      </ecmaArray>\n"
        + "      <object class=\"com.example.User\">\n        <string name=\"id\">u7</string>\n      </object>\n"
        + "      <date timezone=\"0\">1700000000000</date>\n"
        + "    </array>\n"
        + "  </message>\n"
        + "</packet>";
    assertEquals("        BODY_BEGIN,\n            \"" + xml + "\",\n        BODY_END", format("application/x-amf", packet.toByteArray()));
    assertEquals(xml, dump(".xml"));
    // The .amf dump holds the packet's bytes unchanged.
    assertEquals(new String(packet.toByteArray()), dump(".amf"));
  }

  //a message holding a strict array with one AMF3 value
  private void amf3Packet() throws IOException {
    out.writeShort(3);
    out.writeShort(0);
    out.writeShort(1); utf("ItemService.save"); utf("/2"); out.writeInt(-1);
    // Marker 0x11 is 17, so the array's only value is read as AMF3.
    out.write(10); out.writeInt(1); out.write(0x11);
    // An inline AMF3 array of 9 dense values; the byte 1 is an empty inline string that ends its
    // named part.
    out.write(9); u29(9 << 1 | 1); out.write(1);
    // Raw 35 means inline traits with 2 sealed members; the class name and the two member names
    // fill string indexes 0 to 2.
    out.write(10); u29(2 << 4 | 3); amf3String("com.example.Item"); amf3String("name"); amf3String("qty");
    // "hello" takes string index 3; -5 travels as 0x1FFFFFFB and is read back as -5.
    out.write(6); amf3String("hello"); out.write(4); u29(-5);
    // Traits by reference to entry 0, the name by string reference 3 ("hello"), and qty 300 as two
    // bytes.
    out.write(10); u29(0 << 2 | 1); out.write(6); u29(3 << 1); out.write(4); u29(300);
    // A string by reference shows its text again rather than a reference element.
    out.write(6); u29(3 << 1);
    out.write(5); out.writeDouble(2.5);
    // u29(7) gives info 3, inline externalizable traits for ArrayCollection, holding an array with
    // count 1, an empty named part and a null.
    out.write(10); u29(7); amf3String("flex.messaging.io.ArrayCollection"); out.write(9); u29(1 << 1 | 1); out.write(1); out.write(1);
    // u29(11) gives info 5, an anonymous dynamic object: empty class name, then color=red, then an
    // empty key.
    out.write(10); u29(11); out.write(1); amf3String("color"); out.write(6); amf3String("red"); out.write(1);
    out.write(12); u29(2 << 1 | 1); out.writeBytes("hi");
    out.write(8); u29(1); out.writeDouble(1000.0);
    // A date by reference with index 7 becomes a reference element.
    out.write(8); u29(7 << 1);
  }

  @Test
  public void amf3PacketBecomesXmlAndLongXmlGoesToIncludedFile() throws IOException {
    amf3Packet();
    String xml = "<packet>\n"
        + "  <message target=\"ItemService.save\" response=\"/2\">\n"
        + "    <array>\n"
        + "      <array>\n"
        + "        <object class=\"com.example.Item\">\n"
        + "          <string name=\"name\">hello</string>\n          <integer name=\"qty\">-5</integer>\n"
        + "        </object>\n"
        + "        <object class=\"com.example.Item\">\n"
        + "          <string name=\"name\">hello</string>\n          <integer name=\"qty\">300</integer>\n"
        + "        </object>\n"
        + "        <string>hello</string>\n"
        + "        <number>2.5</number>\n"
        + "        <object class=\"flex.messaging.io.ArrayCollection\">\n"
        + "          <array>\n            <null/>\n          </array>\n"
        + "        </object>\n"
        + "        <object>\n          <string name=\"color\">red</string>\n        </object>\n"
        + "        <byteArray>aGk=</byteArray>\n"
        + "        <date>1000</date>\n"
        + "        <reference index=\"7\"/>\n"
        + "      </array>\n"
        + "    </array>\n"
        + "  </message>\n"
        + "</packet>";
    assertEquals("        BODY_BEGIN,\n            \"" + xml + "\",\n        BODY_END", format("application/x-amf", packet.toByteArray()));
    // A limit one below the XML's length moves it to an include file, which holds the XML rather
    // than the raw packet.
    formatter = formatter("c", xml.length() - 1);
    String text = format("application/x-amf", packet.toByteArray());
    assertEquals(xml, new String(included(text, "$CAVINCLUDE$=")));
  }

  @Test
  public void cutOffOrUnknownAmfPacketKeepsRawTextAndLogsError() throws IOException {
    amf3Packet();
    // Dropping the last 6 bytes makes the reader hit end of stream partway through; the raw bytes
    // are kept as text and init's error is logged.
    byte[] body = Arrays.copyOf(packet.toByteArray(), packet.size() - 6);
    assertEquals("        BODY_BEGIN,\n            \"" + new String(body) + "\",\n        BODY_END", format("application/x-amf", body));
    assertTrue(log.toString().contains("ERROR AMF3Deserializer.init: "));
    // A short packet whose one message value has marker 4, which the AMF0 reader does not know.
    body = new byte[] {0, 0, 0, 0, 0, 1, 0, 1, 't', 0, 1, '/', 0, 0, 0, 1, 4};
    assertTrue(format("application/x-amf", body).contains("\"" + new String(body) + "\","));
    assertTrue(log.toString().contains("java.io.IOException: Unknown AMF0 marker 4"));
  }
}
