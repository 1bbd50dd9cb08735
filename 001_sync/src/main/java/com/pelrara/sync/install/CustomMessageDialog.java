package com.pelrara.sync.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This class creates a modal message dialog with an optional icon, a title, a message and up to
 * three buttons.  It is used by the custom installer panels.
 */
@SuppressWarnings("serial")
public class CustomMessageDialog extends JDialog implements ActionListener, WindowListener{
  
  private static final long serialVersionUID = 7155226427343699921L;
  
  public static final int DIALOG_CLOSED = -1;
  public static final int BUTTON_ONE = 1;
  public static final int BUTTON_TWO = 2;
  public static final int BUTTON_THREE = 3;    
  private final JButton button1 = new JButton();
  private final JButton button2 = new JButton();
  private final JButton button3 = new JButton();
  public int buttonSelected = -1;
  
  /**
   * Creates a new instance of CustomMessageDialog
   * @param parent  The parent frame (usually the Installer dialog)
   * @param title   The title of the dialog 
   * @param message  The text to display
   * @param numberButtons  The number of buttons to display at the bottom of the dialog
   * @param buttonText  The text of each button on the dialog
   * @param backgroundColor  The background color of the dialog
   * @param font   The font of the text displayed
   * @param size  The dimension size of the dialog (width, height)
   * @param icon The URL to the icon to display next to the title
   */
  
  public CustomMessageDialog(Frame parent, String title, String message, 
      int numberButtons, String[] buttonText,  Color backgroundColor, Font font, Dimension size, URL icon)
  {     
    // default start point
    this(parent, title, message, numberButtons, buttonText,  backgroundColor, font, size, new Dimension(50,50), icon);
  }
  
  /**
   * Creates a new instance of CustomMessageDialog and specifies starting location
   * @param parent  The parent frame (usually the Installer dialog)
   * @param title   The title of the dialog 
   * @param message  The text to display
   * @param numberButtons  The number of buttons to display at the bottom of the dialog
   * @param buttonText  The text of each button on the dialog
   * @param backgroundColor  The background color of the dialog
   * @param font   The font of the text displayed
   * @param size  The dimension size of the dialog (width, height)
   * @param startPoint  The dimension offset of the dialog on top of installation dialog
   * @param icon The URL to the icon to display next to the title
   */
  
  public CustomMessageDialog(Frame parent, String title, String message, 
      int numberButtons, String[] buttonText,  Color backgroundColor, Font font, Dimension size, 
      Dimension startPoint, URL icon)
  {          
    // create dialog as modal - block action elsewhere, until dialog is closed
    super(parent, parent.getTitle(), true );
    // The dialog is hidden rather than disposed, so buttonSelected can still be read after it
    // closes.
    this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        
    this.setResizable(false);    
    // With a null layout the BorderLayout constraints passed to add below are ignored; sizes and
    // locations decide the placement.
    this.setLayout(null);
    this.setSize(size);
    // Place the dialog relative to the parent
    Point p = parent.getLocation();
    // startPoint is an offset from the parent's top-left corner, for example a parent at (100,80)
    // with the default 50,50 gives (150,130).
    this.setLocation(p.x + startPoint.width, p.y + startPoint.height);    
    this.setBackground(backgroundColor);    
    this.addWindowListener(this);
    
    JPanel messagePanel = new JPanel();
    messagePanel.setLayout(null);
    messagePanel.setBackground(backgroundColor);  
    messagePanel.setSize(size.width, 40);
    messagePanel.setLocation(0,0);
    this.add(messagePanel);
    
    // Message Severity Icons
    
    if (icon != null)
    {
    	JLabel iconLabel = new JLabel(new ImageIcon(icon));
    	iconLabel.setLocation(15,0);
    	iconLabel.setSize(35, 35);
    	iconLabel.setBackground(backgroundColor);
    	iconLabel.setFocusable(false);
    	messagePanel.add(iconLabel);
    }
    
    // Message Title
    
    JTextArea messageTitle = new JTextArea();    
    messageTitle.setMargin(new Insets(10,10,0,10));
    messageTitle.setSize(size.width - 70, 40); 
    messageTitle.setLocation(70,0); 
    messageTitle.setFont(font.deriveFont(Font.BOLD));
    messageTitle.setBackground(backgroundColor);
    messageTitle.setEditable(false);
    messageTitle.setLineWrap(true);
    messageTitle.setWrapStyleWord(true);
    messageTitle.append(title);    
    messagePanel.add(messageTitle);    
    
    // Message Body
    
    JTextArea textArea = new JTextArea();
    textArea.setMargin(new Insets(10,10,0,10));
    // For a 500x350 dialog the body is 495x245, leaving room below it for the buttons.
    textArea.setSize(size.width-5, size.height-105);   
    textArea.setLocation(0,40);
    textArea.setFont(font);
    textArea.setBackground(backgroundColor);
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.append(message);    
    this.add(textArea, BorderLayout.CENTER);
    
    // Buttons
    
    GridLayout gridLayout = new GridLayout(1,0);
    gridLayout.setHgap(10);
    JPanel buttonPanel = new JPanel(gridLayout);
    buttonPanel.setBackground(backgroundColor);
    // Each button gets 96 pixels, so three buttons need a 288-pixel panel, centred by subtracting
    // half of that from the dialog's mid-width.
    buttonPanel.setSize(48*numberButtons*2, 25); 
    buttonPanel.setLocation(this.getWidth() / 2 - (48*numberButtons*2)/2, 40 + (size.height-100));
    buttonPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    this.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.getParent().setBackground(backgroundColor); 
    // Divides by numberButtons, so a zero button count throws ArithmeticException; buttonText must
    // hold at least numberButtons entries.
    int offset = size.width / numberButtons;

    button1.setText(buttonText[0]);    
    button1.setFont(font);
    // The GridLayout places the buttons itself, so these setLocation calls have no effect on where
    // they end up.
    button1.setLocation((offset-45)/2,5);
    button1.addActionListener(this);
    buttonPanel.add(button1);
 
    if (numberButtons > 1)
    {
      button2.setText(buttonText[1]);
      button2.setFont(font);
      button2.setLocation(button1.getX() + 3,5);
      button2.addActionListener(this);
      buttonPanel.add(button2);    
    }

    if (numberButtons > 2)
    {
      button3.setText(buttonText[2]);
      button3.setFont(font);
      button3.setLocation(button2.getX() + 3,5);
      button3.addActionListener(this);
      buttonPanel.add(button3);     
    }
  }
  public void actionPerformed(ActionEvent e) 
  { 
    Object action = e.getSource();
    if (action.equals(button1))
    {
      buttonSelected = BUTTON_ONE;
    }
    else if (action.equals(button2))
    {
      buttonSelected = BUTTON_TWO;
     }
    else if (action.equals(button3))
    {
      buttonSelected = BUTTON_THREE;
    }
    this.setVisible(false);    
  }

    public void windowActivated(WindowEvent e) {}
    /**
     * Closing from the title bar reports DIALOG_CLOSED, overriding any earlier button value.
     */
    public void windowClosed(WindowEvent e) {buttonSelected = -1;}
    public void windowClosing(WindowEvent e) {buttonSelected = -1;}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}  
}
