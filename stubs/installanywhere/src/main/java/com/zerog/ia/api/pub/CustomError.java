/*
 * Stand-in for the installer host's log service: messages and errors (with a severity) are
 * collected, given a description and written to the install log as one entry by log().
 */
package com.zerog.ia.api.pub;

public interface CustomError {

    void appendError(String message, int severity);

    void appendMessage(String message);

    void setLogDescription(String description);

    void log();
}
