/*
 * Walks the packet in stream order: the header count, then each header's name, flag, skipped
 * length and one value, then the message count and each message's target, response, skipped length
 * and one value. readValue picks the work by marker byte and recurses into objects and arrays.
 * open, close and leaf append lines to the shared xml buffer and move depth, which sets the
 * indent. A subclass hooks in through readOtherValue for extra markers and resetReferences before
 * each header or message value.
 */
package com.AMF0;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an AMF0 packet, from just past its 2-byte version, and writes it as XML: one element a
 * value naming its type, header, message, member and class names as attributes, one indent step
 * a depth. A truncated packet or an unknown marker throws an IOException.
 */
public class AMFDeserializer {

  protected DataInputStream in;
  protected StringBuffer xml = new StringBuffer();
  protected int depth = 1; //depth of the next element; the packet is at the first level

  public AMFDeserializer(DataInputStream in) {
    this.in = in;
  }

  /**
   * The buffer returned is the field itself; the caller reads the result from it, and a second
   * call would read on in the stream and append to it.
   */
  public StringBuffer getXMLData() throws IOException {
    open("packet", null, "");
    int headerCount = in.readUnsignedShort();
    for (int i = 0; i < headerCount; i++) {
      String name = readUTF8(in.readUnsignedShort());
      boolean mustUnderstand = in.readUnsignedByte() != 0;
      // Header and message lengths are skipped because values are read by their markers alone, so
      // any length, even -1 as the tests send, is accepted.
      in.readInt(); //header length
      open("header", name, attribute("mustUnderstand", mustUnderstand));
      resetReferences();
      readValue(null);
      close("header");
    }
    int messageCount = in.readUnsignedShort();
    for (int i = 0; i < messageCount; i++) {
      String target = readUTF8(in.readUnsignedShort());
      String response = readUTF8(in.readUnsignedShort());
      in.readInt(); //message length
      open("message", null, attribute("target", target) + attribute("response", response));
      resetReferences();
      readValue(null);
      close("message");
    }
    close("packet");
    return xml;
  }

  /**
   * Reads one AMF0 value; name, when not null, is the member name that holds it.
   */
  protected void readValue(String name) throws IOException {
    int marker = in.readUnsignedByte();
    switch (marker) {
      case 0: leaf("number", name, "", String.valueOf(in.readDouble())); break;
      case 1: leaf("boolean", name, "", String.valueOf(in.readUnsignedByte() != 0)); break;
      case 2: leaf("string", name, "", readUTF8(in.readUnsignedShort())); break;
      case 3: open("object", name, ""); readMembers(); close("object"); break;
      case 5: leaf("null", name, "", null); break;
      case 6: leaf("undefined", name, "", null); break;
      // The index is written as it stands and is never resolved to the earlier value.
      case 7: leaf("reference", name, attribute("index", in.readUnsignedShort()), null); break;
      // The ECMA array count is read and dropped; its members end like an object's, at an empty
      // name followed by marker 9.
      case 8: in.readInt(); open("ecmaArray", name, ""); readMembers(); close("ecmaArray"); break;
      case 10:
        int count = in.readInt();
        open("array", name, "");
        for (int i = 0; i < count; i++) {
          readValue(null);
        }
        close("array");
        break;
      case 11:
        // Any fraction of the millisecond count is dropped by the cast; the time zone that follows
        // is a signed short.
        long millis = (long) in.readDouble();
        leaf("date", name, attribute("timezone", in.readShort()), String.valueOf(millis));
        break;
      // This long string form differs from marker 2 only in its 32-bit length prefix.
      case 12: leaf("string", name, "", readUTF8(in.readInt())); break;
      case 15: leaf("xml", name, "", readUTF8(in.readInt())); break;
      case 16: open("object", name, attribute("class", readUTF8(in.readUnsignedShort()))); readMembers(); close("object"); break;
      default: readOtherValue(marker, name);
    }
  }

  /**
   * Reads the value of a marker that AMF0 does not know.
   */
  protected void readOtherValue(int marker, String name) throws IOException {
    throw new IOException("Unknown AMF0 marker " + marker);
  }

  /**
   * Called before each header and message value: reference tables start again there.
   */
  protected void resetReferences() {
  }

  //name/value pairs up to an empty name and the object end marker
  private void readMembers() throws IOException {
    // An empty name ends the loop, so a member with an empty name can't be read as a member.
    for (String name = readUTF8(in.readUnsignedShort()); !name.equals(""); name = readUTF8(in.readUnsignedShort())) {
      readValue(name);
    }
    int marker = in.readUnsignedByte();
    if (marker != 9) {
      throw new IOException("Unknown AMF0 marker " + marker + " in place of the object end");
    }
  }

  protected String readUTF8(int length) throws IOException {
    byte[] bytes = new byte[length];
    // readFully either fills the whole array or throws an EOFException, which is how a truncated
    // packet ends the parse.
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  protected void open(String tag, String name, String attributes) {
    // attribute returns "" for a null name, so array items and top-level values carry no name
    // attribute.
    line("<" + tag + attribute("name", name) + attributes + ">");
    depth++;
  }

  protected void close(String tag) {
    depth--;
    line("</" + tag + ">");
  }

  //an element with text, or an empty one when text is null
  protected void leaf(String tag, String name, String attributes, String text) {
    // With depth 3, leaf("string", "id", "", "u7") appends "    <string name=\"id\">u7</string>".
    line("<" + tag + attribute("name", name) + attributes + (text == null ? "/>" : ">" + escape(text) + "</" + tag + ">"));
  }

  protected String attribute(String key, Object value) {
    // String.valueOf lets booleans, ints and shorts be passed directly; a null value leaves the
    // attribute out entirely.
    return value == null ? "" : " " + key + "=\"" + escape(String.valueOf(value)) + "\"";
  }

  private void line(String text) {
    // A newline goes before every line but the first, so the buffer never ends with a newline.
    if (xml.length() > 0) {
      xml.append("\n");
    }
    // Depth 1 gives no indent and depth 3 gives four spaces; depth must stay at least 1 here.
    xml.append("  ".repeat(depth - 1)).append(text);
  }

  private String escape(String text) {
    // The ampersand is replaced first so the ampersands of the entities added after it are not
    // escaped again, e.g. "a&b <d>" becomes "a&amp;b &lt;d&gt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
