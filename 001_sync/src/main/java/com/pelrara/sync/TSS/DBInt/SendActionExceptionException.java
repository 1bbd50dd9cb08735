/*
 * Unchecked exception that carries a numeric message ID and a flag saying whether it has already
 * been logged. Constructors without an explicit ID set it to 8, and constructors that take a cause
 * copy the flag from that cause when it implements IAlreadyLogged.
 */
package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.util.IAlreadyLogged;

/**
 * Send Action Exceptions that have a message ID
 */
public class SendActionExceptionException extends RuntimeException implements IAlreadyLogged {
  private static final long serialVersionUID = -4918898401163509938L;

  private final int messageId;
  /**
   * Starts false, so it stays false unless the caller passes true or a cause supplies its own
   * flag.
   */
  private boolean alreadyLogged = false;

  public SendActionExceptionException(String message, boolean _alreadyLogged) {
    super(message);
    messageId = 8;
    alreadyLogged = _alreadyLogged;
  }

  public SendActionExceptionException(String message) {
    super(message);
    messageId = 8;
  }

  public SendActionExceptionException(String message, Throwable cause) {
    super(message, cause);
    messageId = 8;
    // Causes that are null or do not implement IAlreadyLogged fail this check, so the flag stays
    // false.
    if (cause instanceof IAlreadyLogged) {
      alreadyLogged = ((IAlreadyLogged)cause).isAlreadyLogged();
    }
  }

  public SendActionExceptionException(int _messageId, String message) {
    super(message);
    messageId = _messageId;
  }

  public SendActionExceptionException(int _messageId, Throwable cause) {
    super(cause);
    messageId = _messageId;
    if (cause instanceof IAlreadyLogged) {
      alreadyLogged = ((IAlreadyLogged)cause).isAlreadyLogged();
    }
  }

  /**
   * @return the message ID
   */
  public int getMessageID() {
    return messageId;
  }

  /**
   * @param _alreadyLogged the alreadyLogged to set
   */
  public void setAlreadyLogged(boolean _alreadyLogged) {
    alreadyLogged = _alreadyLogged;
  }

  /**
   * @return the alreadyLogged
   */
  public boolean isAlreadyLogged() {
    return alreadyLogged;
  }
}
