/*
 * Holds one problem; key() ignores its line, and toString() omits a line of 0 or less.
 */
package com.syrara.studio.ai.check;

/** A problem to correct, and the file it is in. */
public record Problem(String path, int line, String message) {

  String key() {
    return path + "\n" + message;
  }

  @Override
  public String toString() {
    return path + (line > 0 ? " line " + line : "") + ": " + message;
  }
}
