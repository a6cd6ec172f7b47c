/*
 * Writes all formatter logging to the PrintStream it is given, one line per call, formatted by the
 * shared log method. The two context arguments of every method are accepted but never written.
 */
package com.cavisson.netstorm.gui.java.client.common;

import java.io.PrintStream;

/**
 * Writes the formatter's log: one line a call (level, class, method and message) to the
 * PrintStream it is given, and a stack trace after the line of stackTraceLog.
 */
public class ScriptLog {

  private PrintStream out;

  public ScriptLog(PrintStream out) {
    this.out = out;
  }

  /**
   * A call from init writes a line such as "DEBUG AMF3Deserializer.init: Method called. Packet
   * bytes = 40".
   */
  public void debugLog(String className, String methodName, String context1, String context2, String message) {
    log("DEBUG", className, methodName, message);
  }

  public void errorLog(String className, String methodName, String context1, String context2, String message) {
    log("ERROR", className, methodName, message);
  }

  public void stackTraceLog(String className, String methodName, String context1, String context2, String message, Exception e) {
    log("EXCEPTION", className, methodName, message);
    e.printStackTrace(out);
  }

  private void log(String level, String className, String methodName, String message) {
    out.println(level + " " + className + "." + methodName + ": " + message);
  }
}
