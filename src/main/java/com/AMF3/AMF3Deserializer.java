/*
 * Extends the AMF0 walk with AMF3 values, read by readAMF3Value and its helpers whenever an AMF0
 * marker 17 appears. The strings and traitsTable lists fill as inline strings and traits are read,
 * and resetReferences clears them before each header and message, so reference indexes count only
 * within one value. readInline handles the reference flag shared by the complex types. init runs
 * the whole parse and turns any failure into a false return, and getXmlData hands out the buffer.
 */
package com.AMF3;

import com.AMF0.AMFDeserializer;
import com.cavisson.netstorm.gui.java.client.common.ScriptLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Reads a version-3 AMF packet: the framing and AMF0 values of AMFDeserializer, where marker 17
 * makes the one value that follows AMF3. Strings sent by reference show their text again; other
 * values sent by reference are written as a reference element with the object table index.
 */
public class AMF3Deserializer extends AMFDeserializer {

  private static final String className = "AMF3Deserializer";

  //externalizable classes that hold one value
  private static final List<String> ONE_VALUE_CLASSES =
      Arrays.asList("flex.messaging.io.ArrayCollection", "flex.messaging.io.ObjectProxy");

  private ScriptLog scriptLog;
  private int length; //packet bytes left after the version
  /**
   * Holds every non-empty inline string in the order it was read; a string reference's index
   * points into this list.
   */
  private List<String> strings = new ArrayList<String>();
  /**
   * Holds every inline traits block in read order, so later objects can reuse one by index.
   */
  private List<Traits> traitsTable = new ArrayList<Traits>();

  /**
   * For anonymous objects className is ""; members are the sealed member names in the order their
   * values follow.
   */
  private static class Traits {
    String className;
    boolean externalizable;
    boolean dynamic;
    List<String> members = new ArrayList<String>();
  }

  public AMF3Deserializer(InputStream in, int level, int length, ScriptLog scriptLog) {
    super(new DataInputStream(in));
    // Starting depth at level makes every line of the output indented as if nested that deep.
    this.depth = level;
    this.length = length;
    this.scriptLog = scriptLog;
  }

  /**
   * Parses the whole packet. Returns false, with the cause logged, when it can't be read.
   */
  public boolean init() {
    scriptLog.debugLog(className, "init", "", "", "Method called. Packet bytes = " + length);
    try {
      getXMLData();
      return true;
    } catch (Exception e) {
      scriptLog.errorLog(className, "init", "", "", "Error in reading the AMF 3 packet: " + e);
      scriptLog.stackTraceLog(className, "init", "", "", "Exception in reading the AMF 3 packet.", e);
      return false;
    }
  }

  /**
   * Unlike getXMLData this only returns the buffer and doesn't parse, so it is meant to be called
   * after init.
   */
  public StringBuffer getXmlData() {
    return xml;
  }

  @Override
  protected void resetReferences() {
    strings.clear();
    traitsTable.clear();
  }

  @Override
  protected void readOtherValue(int marker, String name) throws IOException {
    // Only the one value after marker 17 is AMF3; the next value in the enclosing AMF0 array is
    // read as AMF0 again.
    if (marker == 17) {
      readAMF3Value(name);
    } else {
      super.readOtherValue(marker, name);
    }
  }

  private void readAMF3Value(String name) throws IOException {
    int marker = in.readUnsignedByte();
    switch (marker) {
      case 0: leaf("undefined", name, "", null); break;
      case 1: leaf("null", name, "", null); break;
      // The value is carried in the marker itself: 2 gives false and 3 gives true, with no byte
      // following.
      case 2: case 3: leaf("boolean", name, "", String.valueOf(marker == 3)); break;
      // The shifts sign-extend bit 28 of the 29-bit value: -5 arrives as 0x1FFFFFFB, shifting left
      // by 3 gives 0xFFFFFFD8, and the arithmetic right shift gives -5; 300 stays 300.
      case 4: leaf("integer", name, "", String.valueOf((readU29() << 3) >> 3)); break;
      case 5: leaf("number", name, "", String.valueOf(in.readDouble())); break;
      case 6: leaf("string", name, "", readAMF3String()); break;
      case 7: case 11:
        int xmlLength = readInline(name);
        if (xmlLength >= 0) {
          leaf("xml", name, "", readUTF8(xmlLength));
        }
        break;
      case 8:
        // A date carries no length, so the value left by readInline is dropped and only the inline
        // flag matters.
        if (readInline(name) >= 0) {
          leaf("date", name, "", String.valueOf((long) in.readDouble()));
        }
        break;
      case 9:
        // The count covers only the dense part; readPairs reads the named part first, up to an
        // empty key, and then count values follow without names.
        int count = readInline(name);
        if (count >= 0) {
          open("array", name, "");
          readPairs();
          for (int i = 0; i < count; i++) {
            readAMF3Value(null);
          }
          close("array");
        }
        break;
      case 10: readObject(name); break;
      case 12:
        int byteCount = readInline(name);
        if (byteCount >= 0) {
          byte[] bytes = new byte[byteCount];
          in.readFully(bytes);
          leaf("byteArray", name, "", Base64.getEncoder().encodeToString(bytes));
        }
        break;
      default: throw new IOException("Unknown AMF3 marker " + marker);
    }
  }

  private void readObject(String name) throws IOException {
    int info = readInline(name);
    if (info < 0) {
      return;
    }
    Traits traits;
    // After readInline drops the inline-object bit, bit 0 marks inline traits, bit 1
    // externalizable, bit 2 dynamic, and the bits above give the sealed member count. Raw U29 35
    // becomes info 17: inline traits, neither flag, 17 >> 3 = 2 members.
    if ((info & 1) == 0) { //traits by reference
      // An index past the table end throws IndexOutOfBoundsException, which init catches and logs.
      traits = traitsTable.get(info >> 1);
    } else {
      traits = new Traits();
      traits.externalizable = (info & 2) != 0;
      traits.dynamic = (info & 4) != 0;
      traits.className = readAMF3String();
      for (int i = 0; i < (info >> 3); i++) {
        traits.members.add(readAMF3String());
      }
      // The traits are stored only after their class and member names are read, so those names get
      // string table indexes ahead of any later strings.
      traitsTable.add(traits);
    }
    // An empty class name marks an anonymous object, which gets no class attribute.
    open("object", name, traits.className.equals("") ? "" : attribute("class", traits.className));
    if (traits.externalizable) {
      // Only the two classes listed can be read, because each is known to hold exactly one value,
      // read as AMF3 with no name.
      if (!ONE_VALUE_CLASSES.contains(traits.className)) {
        throw new IOException("Unknown externalizable class " + traits.className);
      }
      readAMF3Value(null);
    } else {
      for (String member : traits.members) {
        readAMF3Value(member);
      }
      if (traits.dynamic) {
        readPairs();
      }
    }
    close("object");
  }

  //name/value pairs up to an empty name
  private void readPairs() throws IOException {
    for (String key = readAMF3String(); !key.equals(""); key = readAMF3String()) {
      readAMF3Value(key);
    }
  }

  /**
   * Reads the U29 of a value kept in the object table. Returns it without its low bit, or -1 after
   * writing a reference element when the value is sent by reference.
   */
  private int readInline(String name) throws IOException {
    int ref = readU29();
    if ((ref & 1) == 0) {
      leaf("reference", name, attribute("index", ref >> 1), null);
      return -1;
    }
    // Raw 35 returns 17; for arrays, strings of XML and byte arrays the result is a count or byte
    // length.
    return ref >> 1;
  }

  private String readAMF3String() throws IOException {
    int ref = readU29();
    if ((ref & 1) == 0) {
      // An index past the list end throws, and init reports the failure.
      return strings.get(ref >> 1);
    }
    String text = readUTF8(ref >> 1);
    // Empty strings are never stored, so indexes count only non-empty strings.
    if (!text.equals("")) {
      strings.add(text);
    }
    return text;
  }

  //variable-length unsigned 29-bit integer: 7 bits in each of up to three bytes, then 8
  private int readU29() throws IOException {
    int value = 0;
    for (int i = 0; i < 3; i++) {
      int b = in.readUnsignedByte();
      value = (value << 7) | (b & 0x7F);
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    // The fourth byte gives all 8 of its bits. 300 arrives as 0x82 0x2C: the first byte has its
    // high bit set, so value becomes 2, then 2 << 7 | 44 = 300, and the clear high bit of 0x2C
    // ends the read.
    return (value << 8) | in.readUnsignedByte();
  }
}
