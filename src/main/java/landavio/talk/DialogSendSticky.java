/*
 * Composes a sticky note for one or more watch-list recipients in a small non-modal dialog and
 * hands the typed text to the ChatManager for sending. The constructor sets the title, loads the
 * corner image, builds and shows the components, then places the window next to its parent. Send
 * routes through actionPerformed to sendStickyNote, and closing the window disposes the dialog.
 */
package landavio.talk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import landavio.chat.ChatManager;
import landavio.chat.WatchListEntry;

public class DialogSendSticky extends JDialog implements ActionListener
{
  private JButton m_sendButton;
  private JTextArea m_msgText;
  private Frame m_parent;
  private boolean m_isCanceled;
  private WatchListEntry[] m_recips;
  private ChatManager m_manager;
  private Image m_cornerImage;

  public DialogSendSticky(Frame parent, ChatManager manager, WatchListEntry[] recips)
  {
    // recips must hold at least one entry because index 0 is read here. updateTitleBar replaces
    // this title at once with all the recipient names.
    super(parent, "Send Note To: " + recips[0].getFullName(), false);
    updateTitleBar(recips);
    m_parent = parent;
    m_manager = manager;
    m_recips = recips;
    // Turns on window events so processWindowEvent sees WINDOW_CLOSING even though no
    // WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try
    {
      // If the image resource is not found, getImageIcon returns null and getImage throws. The
      // catch below then prints the trace, and jbInit and the positioning are skipped.
      m_cornerImage = getImageIcon("images/stickie_corner.jpg").getImage();

      jbInit();

      ChatManager.positionWindowAdjacentTo(this, parent);
    } catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  private void updateTitleBar(WatchListEntry[] recips)
  {
    StringBuffer sb = new StringBuffer();
    // first starts false and becomes true after the first name, so the separator goes only between
    // names: recipients A and B give the title "A, B".
    boolean first = false;
    for (int i = 0; i < recips.length; i++)
    {
      if (first)
        sb.append(", ");
      sb.append(recips[i].getFullName());
      first = true;
    }
    this.setTitle(sb.toString());
  }

  //Component initialization
  private void jbInit() throws Exception
  {
    JPanel panel = new JPanel()
    {
      public void paintComponent(Graphics g)
      {
        // The image's top-left sits 50 pixels in from the right and bottom edges, so a 200 by 180
        // panel draws it at (150, 130). It is drawn before super.paintComponent, and because the
        // panel is made non-opaque below, the super call paints no background over it.
        int x = getWidth() - 50;
        int y = getHeight() - 50;
        g.drawImage(m_cornerImage, x, y, this);
        super.paintComponent(g);
      }
    };

    panel.setLayout(new BorderLayout());

    Container content = getContentPane();
    content.setLayout(new BorderLayout());
    setSize(new Dimension(225, 225));
    content.add(panel);

    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    Font font = new Font("Comic Sans MS", Font.PLAIN, 14);
    m_msgText = new JTextArea();
    m_msgText.setFont(font);
    m_msgText.setOpaque(false);
    m_msgText.setEditable(true);

    m_msgText.setBorder(new EmptyBorder(0, 0, 0, 0));
    m_msgText.setLineWrap(true);
    m_msgText.setWrapStyleWord(true);

    content.setBackground(Color.decode("#FFFFCC"));
    JScrollPane scrollPane = new JScrollPane(m_msgText);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    scrollPane.getViewport().setBackground(Color.decode("#FFFFCC"));
    scrollPane.setOpaque(false);
    panel.add(scrollPane, "Center");
    panel.setOpaque(false);

    m_sendButton = new JButton("Send");
    // Pressing Enter on the focused Send button clicks it, which fires actionPerformed just as a
    // mouse click does.
    m_sendButton.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          m_sendButton.doClick();
        }
      }
    });
    m_sendButton.addActionListener(this);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(m_sendButton);
    buttonPanel.setOpaque(false);
    panel.setOpaque(false);

    panel.add("South", buttonPanel);

    this.setResizable(true);
    this.setVisible(true);
  }

  //Overridden so the dialog is closed when the window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      cancel();
    }
    super.processWindowEvent(e);
  }

  //Close the dialog
  void cancel()
  {
    dispose();
  }

  /**
   * Any exception from sendStickyNote is shown as an error dialog carrying its message. This
   * method never disposes the dialog itself; it passes the dialog to sendStickyNote.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == m_sendButton)
    {
      try
      {
        m_manager.sendStickyNote(m_recips, m_msgText.getText(), this);
      } catch (Exception ex)
      {
        JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

    }
  }

  public ImageIcon getImageIcon(String path)
  {
    Class c = this.getClass();
    URL url = c.getResource(path);
    if (url != null)
    {
      return new ImageIcon(url);
    }
    return null;
  }
}
