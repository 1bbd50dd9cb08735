/*
 * Part of the stand-in for the installer host (see Installer): how the installer presents the
 * custom panels (a window, the console, or not at all when silent) and its GUIAccess service.
 * A panel is set up with setupUI; when that returns true it is shown and the user's Next asks
 * okToContinue, Previous asks okToGoPrevious.
 */
package installstub;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

abstract class Ui implements GUIAccess {

    enum Nav { SKIP, NEXT, PREVIOUS, EXIT }

    final Host host;
    boolean nextEnabled = true;
    boolean previousEnabled = true;
    boolean exitEnabled = true;
    private boolean goPrevious;

    Ui(Host host) {
        this.host = host;
        host.gui = this;
    }

    /**
     * Sets the panel up and, if it is to be shown, shows it until the user moves on. Returns SKIP
     * for a panel that is not shown.
     */
    abstract Nav show(CustomCodePanel panel, boolean canGoBack, boolean last) throws InstallAbort;

    void close() {
    }

    /** The silent installer shows no panels. */
    static Ui silent(Host host) {
        return new Ui(host) {
            @Override
            Nav show(CustomCodePanel panel, boolean canGoBack, boolean last) {
                return Nav.SKIP;
            }
        };
    }

    boolean setup(CustomCodePanel panel) throws InstallAbort {
        try {
            return panel.setupUI(host);
        } catch (Throwable t) {
            return failed(panel, "setupUI", t, false);
        }
    }

    void displayed(CustomCodePanel panel) throws InstallAbort {
        try {
            panel.panelIsDisplayed();
        } catch (Throwable t) {
            failed(panel, "panelIsDisplayed", t, false);
        }
    }

    /** NEXT, PREVIOUS (the panel called goPrevious) or null to stay on the panel. */
    Nav continueFrom(CustomCodePanel panel) throws InstallAbort {
        goPrevious = false;
        boolean ok;
        try {
            ok = panel.okToContinue();
        } catch (Throwable t) {
            ok = failed(panel, "okToContinue", t, true);
        }
        return goPrevious ? Nav.PREVIOUS : ok ? Nav.NEXT : null;
    }

    /** PREVIOUS or null to stay on the panel. */
    Nav goBackFrom(CustomCodePanel panel) throws InstallAbort {
        try {
            return panel.okToGoPrevious() ? Nav.PREVIOUS : null;
        } catch (Throwable t) {
            return failed(panel, "okToGoPrevious", t, true) ? Nav.PREVIOUS : null;
        }
    }

    /** A failing custom code call is logged and answered as given; an abort ends the run. */
    boolean failed(Object code, String method, Throwable t, boolean answer) throws InstallAbort {
        if (t instanceof InstallAbort) {
            throw (InstallAbort) t;
        }
        host.log.add("ERROR", code.getClass().getName() + "." + method, stackTrace(t));
        return answer;
    }

    static String stackTrace(Throwable t) {
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString().trim();
    }

    // ---- GUIAccess

    @Override
    public Frame getFrame() {
        return null;
    }

    @Override
    public void setExitButtonEnabled(boolean enabled) {
        exitEnabled = enabled;
    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {
        nextEnabled = enabled;
    }

    @Override
    public void setPreviousButtonEnabled(boolean enabled) {
        previousEnabled = enabled;
    }

    @Override
    public void goPrevious() {
        goPrevious = true;
    }
}
