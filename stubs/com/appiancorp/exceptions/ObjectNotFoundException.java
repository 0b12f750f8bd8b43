// Stand-in for Appian's plug-in SDK: thrown when a requested object does not exist.
package com.appiancorp.exceptions;

public class ObjectNotFoundException extends Exception {
  /**
   * @param message what was not found
   */
  public ObjectNotFoundException(String message) {
    super(message);
  }
}
