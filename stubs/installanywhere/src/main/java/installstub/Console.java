/*
 * Part of the stand-in for the installer host (see Installer): the installer's console mode.
 * A shown custom panel is printed (its texts, and its entries numbered: text fields, check boxes,
 * radio buttons, lists); the user changes an entry by its number and moves on with Enter (Next),
 * "b" (Previous) or "q" (Cancel, the Exit button). Dialogs the panels open need a display and are not
 * available: a panel whose Next asks for the window to open one on stays, as after the dialog's OK.
 */
package installstub;

import com.zerog.ia.api.pub.CustomCodePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class Console extends Ui {

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private final PrintStream out = System.out;
    /** Set when the custom code asks for the window (the parent of a dialog); the console has none. */
    private boolean dialogAsked;

    Console(Host host) {
        super(host);
    }

    @Override
    Nav show(CustomCodePanel panel, boolean canGoBack, boolean last) throws InstallAbort {
        nextEnabled = true;
        exitEnabled = true;
        previousEnabled = canGoBack;
        if (!setup(panel)) {
            return Nav.SKIP;
        }
        displayed(panel);
        while (true) {
            List<Component> entries = new ArrayList<>();
            out.println();
            out.println("------------------------------------------------------------");
            print(panel, entries);
            out.println();
            StringBuilder prompt = new StringBuilder();
            if (nextEnabled) {
                prompt.append(last ? "Enter: done" : "Enter: next");
            }
            if (previousEnabled) {
                prompt.append(prompt.length() > 0 ? ", " : "").append("b: previous");
            }
            if (exitEnabled) {
                prompt.append(prompt.length() > 0 ? ", " : "").append("q: cancel");
            }
            if (!entries.isEmpty()) {
                prompt.append(", 1-").append(entries.size()).append(": change an entry");
            }
            out.print(prompt.append(" > "));
            out.flush();
            String line = read();
            if (line == null) {
                return Nav.EXIT;
            }
            Nav nav = null;
            if (line.isEmpty() && nextEnabled) {
                dialogAsked = false;
                nav = continueFrom(panel);
                if (dialogAsked) {
                    out.println("The panel's check opened a message window, which needs a display (-i gui)."
                            + " The panel stays: change an entry or cancel.");
                    nav = null;
                }
            } else if ("b".equalsIgnoreCase(line) && previousEnabled) {
                nav = goBackFrom(panel);
            } else if ("q".equalsIgnoreCase(line) && exitEnabled) {
                nav = Nav.EXIT;
            } else if (line.matches("\\d+") && Integer.parseInt(line) >= 1 && Integer.parseInt(line) <= entries.size()) {
                change(entries.get(Integer.parseInt(line) - 1));
            }
            if (nav != null) {
                return nav;
            }
        }
    }

    private String read() {
        try {
            String line = in.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Prints the texts of the panel in order and numbers its entries. */
    private void print(Component c, List<Component> entries) {
        if (!c.isVisible() || c instanceof JButton || c instanceof JScrollBar) {
            return;
        }
        if (c instanceof JTextArea) {
            String text = ((JTextArea) c).getText();
            if (!text.isEmpty()) {
                out.println(text);
            }
        } else if (c instanceof JLabel) {
            out.println(((JLabel) c).getText());
        } else if (c instanceof JTextField) {
            entries.add(c);
            out.println("[" + entries.size() + "] " + ((JTextField) c).getText());
        } else if (c instanceof JCheckBox || c instanceof JRadioButton) {
            AbstractButton b = (AbstractButton) c;
            entries.add(c);
            String mark = c instanceof JCheckBox ? (b.isSelected() ? "[x]" : "[ ]") : (b.isSelected() ? "(*)" : "( )");
            out.println("[" + entries.size() + "] " + mark + " " + b.getText());
        } else if (c instanceof JList) {
            JList<?> list = (JList<?>) c;
            entries.add(c);
            out.println("[" + entries.size() + "] select from:");
            for (int i = 0; i < list.getModel().getSize(); i++) {
                out.println("    " + (list.isSelectedIndex(i) ? "[x] " : "[ ] ") + (i + 1) + ". "
                        + list.getModel().getElementAt(i));
            }
        } else if (c instanceof JTree) {
            JTree tree = (JTree) c;
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                out.println("  ".repeat(path.getPathCount()) + path.getLastPathComponent());
            }
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                print(child, entries);
            }
        }
    }

    private void change(Component c) {
        if (c instanceof JTextField) {
            out.print("New value: ");
            out.flush();
            String value = read();
            if (value != null) {
                ((JTextField) c).setText(value);
            }
        } else if (c instanceof JCheckBox) {
            JCheckBox box = (JCheckBox) c;
            box.setSelected(!box.isSelected());
            fire(box);
        } else if (c instanceof JRadioButton) {
            ((JRadioButton) c).setSelected(true);
            fire((JRadioButton) c);
        } else if (c instanceof JList) {
            JList<?> list = (JList<?>) c;
            out.print("Numbers of the items to select, separated by commas: ");
            out.flush();
            String value = read();
            if (value == null) {
                return;
            }
            List<Integer> picked = new ArrayList<>();
            for (String n : value.split(",")) {
                if (n.trim().matches("\\d+") && Integer.parseInt(n.trim()) >= 1
                        && Integer.parseInt(n.trim()) <= list.getModel().getSize()) {
                    picked.add(Integer.parseInt(n.trim()) - 1);
                }
            }
            list.setSelectedIndices(picked.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public Frame getFrame() {
        dialogAsked = true;
        return null;
    }

    /** What a click does: the button's listeners hear of it. */
    private static void fire(AbstractButton b) {
        ActionEvent e = new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand());
        for (ActionListener l : b.getActionListeners()) {
            l.actionPerformed(e);
        }
    }
}
