/*
 * Unchecked exception carrying a numeric message ID: the message-and-cause constructor sets it to
 * 8, while the other two take it from the caller.
 */
package com.pelrara.sync.TSS.DBInt;

/**
 * The Update Exception class thrown by Update functions.
 */
public final class UpdateException extends RuntimeException {
  private static final long serialVersionUID = -5502900603332400421L;

  private final int messageId;

  public UpdateException(String message, Throwable cause) {
    super(message, cause);
    messageId = 8;
  }

  public UpdateException(int _messageId, String message) {
    super(message);
    messageId = _messageId;
  }

  public UpdateException(int _messageId) {
    super();
    messageId = _messageId;
  }

  /**
   * @return the message ID
   */
  public int getMessageID() {
    return messageId;
  }

}
