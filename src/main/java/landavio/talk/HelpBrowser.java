package landavio.talk;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A simple HTML viewer for the support pages. It shows itself, with the given window icon, at
 * the given URL, and follows the links clicked in it.
 */
public class HelpBrowser extends JFrame implements HyperlinkListener
{
	private JEditorPane m_pane;

	public HelpBrowser(Image icon, String url)
	{
		super("Help");
		setIconImage(icon);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		m_pane = new JEditorPane();
		m_pane.setEditable(false);
		m_pane.addHyperlinkListener(this);
		getContentPane().add(new JScrollPane(m_pane));
		showPage(url);

		setSize(new Dimension(640, 480));
		SSIMUtility.centerWindow(this);
		setVisible(true);
	}

	private void showPage(String url)
	{
		try
		{
			m_pane.setPage(url);
			setTitle("Help - " + url);
		}
		catch (IOException e)
		{
			m_pane.setContentType("text/plain");
			m_pane.setText("The help page " + url + " could not be opened:\n" + e);
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			showPage(e.getURL() == null ? e.getDescription() : e.getURL().toString());
	}
}
