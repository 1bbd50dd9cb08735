/*
 * Part of the stand-in for the installer host (see Installer): the installer's wizard window.
 * Each shown custom panel fills the window above the Cancel (the exit button), Previous and Next buttons; the
 * installer's run waits while the user works on the panel (Swing's event thread calls the panel).
 */
package installstub;

import com.zerog.ia.api.pub.CustomCodePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class Window extends Ui {

    private interface Choice {
        Nav make() throws InstallAbort;
    }

    private final BlockingQueue<Object> choices = new LinkedBlockingQueue<>();
    private JFrame frame;
    private JPanel holder;
    private JButton previous;
    private JButton next;
    private JButton exit;
    private CustomCodePanel current;

    Window(Host host) {
        super(host);
        onEdt(this::build);
    }

    private void build() {
        frame = new JFrame(host.substitute("$INSTALLER_TITLE$"));
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                choices.add(Nav.EXIT);
            }
        });
        holder = new JPanel(new BorderLayout());
        holder.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        holder.setPreferredSize(new Dimension(430, 330));
        exit = new JButton("Cancel");
        previous = new JButton("Previous");
        next = new JButton("Next");
        exit.addActionListener(e -> choose(() -> Nav.EXIT));
        previous.addActionListener(e -> choose(() -> goBackFrom(current)));
        next.addActionListener(e -> choose(() -> continueFrom(current)));
        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        left.add(exit);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.add(previous);
        right.add(next);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);
        frame.getContentPane().add(holder, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setLocationRelativeTo(null);
    }

    /** Runs on the event thread: the panel's answer goes to the waiting installer run. */
    private void choose(Choice choice) {
        if (current == null) {
            return;
        }
        try {
            Nav nav = choice.make();
            if (nav != null) {
                enableButtons(false, false, false);
                choices.add(nav);
            }
        } catch (InstallAbort a) {
            choices.add(a);
        }
    }

    @Override
    Nav show(CustomCodePanel panel, boolean canGoBack, boolean last) throws InstallAbort {
        Object[] result = new Object[1];
        onEdt(() -> {
            enableButtons(true, canGoBack, true);
            next.setText(last ? "Done" : "Next");
            try {
                if (setup(panel)) {
                    holder.removeAll();
                    holder.add(panel, BorderLayout.CENTER);
                    current = panel;
                    frame.validate();
                    frame.repaint();
                    frame.setVisible(true);
                    displayed(panel);
                    result[0] = Boolean.TRUE;
                }
            } catch (InstallAbort a) {
                result[0] = a;
            }
        });
        if (result[0] instanceof InstallAbort) {
            throw (InstallAbort) result[0];
        }
        if (result[0] == null) {
            return Nav.SKIP;
        }
        Object choice;
        try {
            choice = choices.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Nav.EXIT;
        }
        if (choice instanceof InstallAbort) {
            throw (InstallAbort) choice;
        }
        return (Nav) choice;
    }

    private void enableButtons(boolean nextOn, boolean previousOn, boolean exitOn) {
        setNextButtonEnabled(nextOn);
        setPreviousButtonEnabled(previousOn);
        setExitButtonEnabled(exitOn);
    }

    @Override
    void close() {
        onEdt(() -> frame.dispose());
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- GUIAccess

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public void setExitButtonEnabled(boolean enabled) {
        super.setExitButtonEnabled(enabled);
        exit.setEnabled(enabled);
    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {
        super.setNextButtonEnabled(enabled);
        next.setEnabled(enabled);
    }

    @Override
    public void setPreviousButtonEnabled(boolean enabled) {
        super.setPreviousButtonEnabled(enabled);
        previous.setEnabled(enabled);
    }
}
