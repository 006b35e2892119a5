package landavio.stamr.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import landavio.util.Base64;

/**
 * singleton class to manage connection to HTTP proxies.
 */
public class ProxyManager
{
	private char[] m_pwd;
	private String m_uid;
	private static ProxyManager m_instance=null;
	private String m_httpProxy;
	private int m_httpProxyPort;
	private String m_socksProxy;
	private int m_socksProxyPort;

	// public API
	/**
	 * Get the singleton instance
	 */
	public static ProxyManager getInstance()
	{
		// Created lazily on the first call. Every later call returns the same instance, so proxy
		// settings and captured credentials are shared across the whole process.
		if(m_instance == null)
			m_instance=new ProxyManager();
		return m_instance;
	}

	/**
	 * Sets up the appropriate system properties for
	 * connecting to an (optional) HTTP proxy and (optional) SOCKS
	 * proxy.
	 *
	 * @param httpProxy  String hostname or IP address of the
	 *                   HTTP proxy, or null if a direct connection
	 *                   is being used.
	 * @param socksProxy String hostname or IP address of the
	 *                   SOCKS proxy, or null if the HTTP proxy
	 *                   is being used for all destination protocols.
	 */
	public void initProxies(String httpProxy, int httpProxyPort,
	                        String socksProxy, int socksPort)
	{
		// always include HTTP proxy info, regardless of whether we will
		// be using the HTTP proxy or the socks proxy.
		if(null != httpProxy)
		{
			m_httpProxy=httpProxy;
			m_httpProxyPort=httpProxyPort;

			m_socksProxy=socksProxy; // keep separate 
			m_socksProxyPort=socksPort; // in case we might need

			// the HTTP proxy for some destinations, the SOCKS
			// for others

			System.getProperties().put("http.proxyHost", httpProxy);
			// These are JVM system properties, so they apply to every URL connection the process
			// opens after this call, not only to connections made through this class.
			System.getProperties().put("http.proxyPort",
			                           Integer.toString(httpProxyPort));
			// Replaces the process-wide default Authenticator. The JDK calls it for credentials
			// when a proxy sends an authentication challenge.
			Authenticator.setDefault(new InteractiveAuthenticator());
		}
		// This does not depend on the HTTP branch above. A SOCKS proxy is configured even when
		// httpProxy is null.
		if(null != socksProxy)
		{
			System.getProperties().put("socksProxyHost", socksProxy);
			System.getProperties().put("socksProxyPort",
			                           Integer.toString(socksPort));
		}
	}

	private String getHttpProxyHost()
	{
		return m_httpProxy;
	}

	private int getHttpProxyPort()
	{
		return m_httpProxyPort;
	}

	public boolean usingHttpProxy()
	{
		// Needs both a host and a nonzero port. A port of 0 counts as no HTTP proxy.
		if(null != m_httpProxy && 0 != m_httpProxyPort)
			return true;
		else return false;
	}

	/**
	 * Produce the CONNECT request which will ask the HTTP
	 * proxy to open a connection for us.
	 */
	public String formatHTTPProxyConnect(InetSocketAddress addr)
	{
		InetSocketAddress proxy=new InetSocketAddress(m_httpProxy,
		                                              m_httpProxyPort);
		StringBuffer sb=new StringBuffer();
		sb.append("CONNECT ");
		sb.append(addr.getHostName());
		sb.append(":");
		sb.append(addr.getPort());
		sb.append(" HTTP/1.1\r\n");
		sb.append("User-Agent: Java/1.4.1_02\r\n");
		sb.append("Host: ");
		sb.append(addr.getHostName());
		sb.append("\r\n");
		sb.append("Proxy-Connection: keep-alive");
		sb.append("\r\n");

		// m_uid and m_pwd are set only after InteractiveAuthenticator has returned credentials
		// that were not canceled.
		if(null != m_pwd)
		{
			sb.append("Proxy-Authorization: Basic ");
			String authStr=""+m_uid+":"+(new String(m_pwd));
			// Basic scheme: the Base64 of "uid:password", using the platform default charset. For
			// example, "a:b" becomes "YTpi".
			sb.append(Base64.encode(authStr.getBytes()));
			sb.append("\r\n");
		}

		sb.append("Content-Length: 0");
		sb.append("\r\n");
		// The blank line after the last header ends the request, so the proxy can answer the
		// CONNECT.
		sb.append("\r\n"); // empty line signifies we're done.

		return sb.toString();
	}

	// internal classes:

	class InteractiveAuthenticator extends Authenticator
	{
		protected PasswordAuthentication getPasswordAuthentication()
		{
			// The dialog is modal, so show() blocks this thread until ok() or cancel() hides it.
			CredsDialog cd=new CredsDialog();
			cd.show();
			cd.dispose();
			// Cancel or closing the window returns "anonymous" credentials and leaves the stored
			// m_uid and m_pwd unchanged.
			if(cd.isCanceled())
				return new PasswordAuthentication("anonymous",
				                                  "anonymous".toCharArray());
			m_uid=cd.getUID();
			m_pwd=cd.getPWD().toCharArray();
			return new PasswordAuthentication(
					cd.getUID(), cd.getPWD().toCharArray());
		}
	}

	class CredsDialog extends JDialog
	{
		// instance variables
		private JButton m_okButton;
		private JButton m_cancelButton;
		private JTextField m_uidTF;
		private JPasswordField m_pwdTF;
		private boolean m_canceled;

		public CredsDialog()
		{
			// Uses no owner frame and modal set to true, so the caller blocks until the dialog is
			// hidden.
			super((Frame)null, "Enter HTTP Proxy credentials", true);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					// Closing the window counts as Cancel.
					cancel();
				}
			});

			JPanel panel = new JPanel(new BorderLayout());
			JPanel bottomPanel = new JPanel();

			m_okButton = new JButton("OK");
			m_okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						ok();
					}
				}
			);
			m_cancelButton = new JButton("Cancel");
			m_cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					cancel();
				}
			}
			);
			bottomPanel.add(m_okButton);
			bottomPanel.add(m_cancelButton);

			// center panel
			JPanel centerPanel=new JPanel();
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets (5, 5, 5, 5);
			GridBagLayout bag = new GridBagLayout();
			centerPanel.setLayout(bag);

			JLabel uidLabel=new JLabel("Username:");
			c.gridx=0;
			c.gridy=0;
			c.fill=GridBagConstraints.NONE;
			bag.setConstraints(uidLabel, c);
			centerPanel.add(uidLabel);

			JLabel pwdLabel=new JLabel("Password:");
			c.gridx=0;
			c.gridy=1;
			c.fill=GridBagConstraints.NONE;
			bag.setConstraints(pwdLabel, c);
			centerPanel.add(pwdLabel);

			m_uidTF=new JTextField(30);
			c.weightx=100.0;
			c.gridx=1;
			c.gridy=0;
			c.fill=GridBagConstraints.HORIZONTAL;
			bag.setConstraints(m_uidTF, c);
			centerPanel.add(m_uidTF);

			m_pwdTF=new JPasswordField(30);
			c.gridx=1;
			c.gridy=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			bag.setConstraints(m_pwdTF, c);
			centerPanel.add(m_pwdTF);

			panel.add(centerPanel, BorderLayout.CENTER);
			panel.add(bottomPanel, BorderLayout.SOUTH);
			setContentPane(panel);

			pack();
			// This fixed 250x200 size replaces the size computed by pack().
			setSize(250, 200);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the dialog on the screen. On a 1024x768 screen the 250x200 dialog is placed
			// at (387, 284).
			setLocation((int)(d.getWidth()/2) - getWidth()/2,
			            (int)(d.getHeight()/2) - getHeight()/2);
			// dialog is not visible yet
		}

		private void ok()
		{
			m_canceled=false;
			setVisible(false);
		}

		private void cancel()
		{
			m_canceled=true;
			setVisible(false);
		}

		// public API:
		boolean isCanceled()
		{
			return m_canceled;
		}

		String getUID()
		{
			return m_uidTF.getText();
		}

		String getPWD()
		{
			return new String(m_pwdTF.getPassword());
		}
	}
}
