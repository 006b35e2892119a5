/*
 * Shows a read-only agreement text in a 400x300 frame centered on the screen, with an OK button
 * below it. The constructor normalises the text and content type, then calls init, which builds
 * the components and makes the frame visible at once. Pressing OK disposes the frame and then asks
 * the parent view to show its status change. Closing the window from its title bar only disposes
 * it.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Frame that shows an agreement text with an "OK" button.
 * 
 */
class AgreementWindow extends JFrame {
  private String agrmnt;
  private String type;
  private SSIMView s_view;
  
  /**
   * Plain text is wrapped in an HTML blockquote using the font from the common.font preference, or
   * Arial if that is not set, and the pane type becomes text/html. Any other type is passed
   * through unchanged. The text is inserted as it is, so markup characters in plain input are
   * rendered as HTML.
   */
  public AgreementWindow(SSIMView parent, String typ, String agree) {
   this.s_view = parent;
   String font = SSIM_Prefs.getProperty("common.font","Arial");
   if (typ.equals("text/plain")) {
   		this.type = "text/html";
   		this.agrmnt = new StringBuffer("<html><blockquote><font face=").append(font).append(" size=3").append(" >").append(agree).append("</font>")
   				.append("</blockquote></html>").toString();
   } else {
   	this.type = typ;
   	this.agrmnt	= agree; 
   }   
   init();
  }
  
  public void init() {
    setIconImage(SSIMUtility.getImage("title").getImage());
    setTitle("Welcome");
    Dimension size = new Dimension(200, 200);
    JPanel container = new JPanel(new BorderLayout());
    JEditorPane pn_agrmt = new JEditorPane();
    pn_agrmt.setEditable(false);
    pn_agrmt.setFocusable(false);
    pn_agrmt.setContentType(type);
    pn_agrmt.setText(agrmnt);
    pn_agrmt.setBorder(new LineBorder(Color.LIGHT_GRAY,1));
    JButton btn_agree = new JButton("OK");
    JPanel btnPanl = new JPanel();
    JPanel pnl_top = new JPanel(new BorderLayout());
    pnl_top.setBorder(new EmptyBorder(4,4,4,4));
    JCheckBox dshow = new JCheckBox("Dont show again.");
    dshow.setBorder(new EmptyBorder(2,2,2,2));

    //
    //Add the agreement pane and the button panel to a container

    pnl_top.add(pn_agrmt, BorderLayout.CENTER);
    // The order matters: the frame is disposed before the parent view is notified. The title-bar
    // close path in processWindowEvent skips that notification.
    btn_agree.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
		    AgreementWindow.this.dispose();
		    s_view.showChangeStatus();
      }
    });
    SSIMUtility.addEnterKeyListener(btn_agree);
    btnPanl.add(btn_agree);
    container.setBorder(new LineBorder(Color.lightGray,1));
    container.add(pnl_top, BorderLayout.CENTER);
    container.add(btnPanl, BorderLayout.SOUTH);

    //
    // Add all the main components
    getContentPane().add(container);

    //
    // Display this window centered.
    setSize(400, 300);
    // This must come after setSize, because centering reads the frame's current width and height.
    centerScreen();
    setVisible(true);
    validate();
    toFront();
  }

  /**
   * Handle the close event.
   *
   */
  protected void processWindowEvent(WindowEvent e) {
     if (e.getID() == WindowEvent.WINDOW_CLOSING)
       dispose();
  }

  /**
   * Centers the window on the screen.
   *
   */
  private void centerScreen() {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, a 1280x800 screen and the 400x300 frame give x = 440 and y = 250.
    int x = (int)((d.getWidth() - getWidth()) / 2);
    int y = (int)((d.getHeight() - getHeight()) / 2);
    setLocation(x, y);
  }
}
