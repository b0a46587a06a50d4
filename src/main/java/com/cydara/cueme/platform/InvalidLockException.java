package com.cydara.cueme.platform;

/**
 * Thrown when a device call is made with a lock that is not the one currently granted.
 */
public class InvalidLockException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidLockException(String message) {

    super(message);
  }
}
