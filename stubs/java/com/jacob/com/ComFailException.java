/*
 * Stand-in for JACOB's ComFailException: a COM call that failed.
 */
package com.jacob.com;

/**
 * Thrown where COM reports a failure.
 */
public class ComFailException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed.
   */
  public ComFailException(String message) {
    super(message);
  }
}
