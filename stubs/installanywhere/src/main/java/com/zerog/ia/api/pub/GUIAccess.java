/*
 * Stand-in for the installer host's wizard window service: its frame (parent of dialogs) and
 * its navigation buttons.
 */
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {

    Frame getFrame();

    void setExitButtonEnabled(boolean enabled);

    void setNextButtonEnabled(boolean enabled);

    void setPreviousButtonEnabled(boolean enabled);

    /** Goes back to the previous panel once the current panel call returns. */
    void goPrevious();
}
