/*
 * Stand-in for the installer host's console streams: what custom code prints to out appears on
 * the console the installer runs in.
 */
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public final class IASys {

    public static final PrintStream out = System.out;

    private IASys() {
    }
}
