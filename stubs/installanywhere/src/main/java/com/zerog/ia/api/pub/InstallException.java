/*
 * Stand-in for the installer host's exception that custom actions may throw from install and
 * uninstall.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;
}
