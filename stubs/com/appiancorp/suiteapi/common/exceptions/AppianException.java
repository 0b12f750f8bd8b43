// Stand-in for Appian's plug-in SDK: a failure with an error code, whose message names the code.
package com.appiancorp.suiteapi.common.exceptions;

public class AppianException extends Exception {
  private final ErrorCode errorCode;

  /**
   * @param errorCode what went wrong
   */
  public AppianException(ErrorCode errorCode) {
    this(errorCode, (String) null);
  }

  /**
   * @param errorCode what went wrong
   * @param message more about it
   */
  public AppianException(ErrorCode errorCode, String message) {
    super(message == null ? errorCode.name() : errorCode + ": " + message);
    this.errorCode = errorCode;
  }

  /**
   * @param errorCode what went wrong
   * @param cause the failure behind it
   */
  public AppianException(ErrorCode errorCode, Throwable cause) {
    super(errorCode + ": " + cause, cause);
    this.errorCode = errorCode;
  }

  /**
   * @return the error code
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
