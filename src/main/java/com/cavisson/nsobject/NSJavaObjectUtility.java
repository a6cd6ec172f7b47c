/*
 * Turns a request body holding a serialized Java object into XML written by XMLEncoder. The
 * conversion number given to the constructor is not kept; only the one passed to
 * getObjectBasedType is checked.
 */
package com.cavisson.nsobject;

import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;

/**
 * Converts a request body holding a Java object. The ints name the conversion; the only one is
 * 2, a serialized Java object to XML.
 */
public class NSJavaObjectUtility {

  public static final int SERIALIZED_OBJECT_TO_XML = 2;

  /**
   * The conversion argument is ignored here, so each call must pass its own.
   */
  public NSJavaObjectUtility(int conversion) {
  }

  /**
   * Returns the XML of the one serialized object in body, or null, with the reason put into
   * reason, when the body can't be read as an object.
   */
  public byte[] getObjectBasedType(int conversion, byte[] body, StringBuffer reason) {
    if (conversion != SERIALIZED_OBJECT_TO_XML) {
      reason.append("Unknown conversion " + conversion);
      return null;
    }
    // Only the first object in the stream is read, and any bytes after it are ignored. Any
    // exception, including a class that can't be found, lands in reason.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
      Object object = in.readObject();
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      XMLEncoder encoder = new XMLEncoder(xml);
      encoder.writeObject(object);
      // XMLEncoder writes its output on close, so the stream must be closed before toByteArray or
      // the XML would be empty.
      encoder.close();
      return xml.toByteArray();
    } catch (Exception e) {
      reason.append(e.toString());
      return null;
    }
  }
}
