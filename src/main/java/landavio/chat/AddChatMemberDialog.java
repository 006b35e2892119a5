/*
 * A non-modal dialog that lists watch list entries and lets the user pick one or more to invite
 * into the chat frame that owns it. The Add button stays disabled until the list has a selection.
 * Add or a double-click passes the selected entries to the frame's doInvite and hides the dialog,
 * while Cancel or closing the window just hides it.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements a dialog which allows adding a member to the chat activity
 *
 */
public class AddChatMemberDialog extends JDialog implements ActionListener, ListSelectionListener
{
    private JButton m_inviteButton;
    private JButton m_cancelButton;
    private JList m_list;
    private boolean m_canceled;
    private ChatFrame m_chatFrame;

    public AddChatMemberDialog(ChatFrame frame, WatchListEntry[] watchlist)
    {
        super(frame, "Add Chat Members", false);    // no modal

        m_chatFrame = frame;

        setResizable(true);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                // Set only on the window-close path; the Cancel button hides the dialog without
                // setting this flag.
                m_canceled = true;
                setVisible(false);
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Add the member list in
        m_list = new JList(watchlist);
        m_list.addListSelectionListener(this);
        JScrollPane sp = new JScrollPane(m_list);
        sp.setViewportBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // String constraints name the BorderLayout regions: the list fills the centre and the
        // buttons sit at the bottom.
        panel.add("Center", sp);

        // Add a doubleclick handler on the list
        m_list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click invites whatever is selected at that moment, the same as pressing
                // Add.
                if (e.getClickCount() == 2)
                    invite();
            }
        });

        // Button panel on the bottom
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(1, 2, 5, 5));

        m_inviteButton = new JButton("Add");
        // Starts disabled because nothing is selected yet; valueChanged enables it.
        m_inviteButton.setEnabled(false);
        m_cancelButton = new JButton("Cancel");

        m_inviteButton.addActionListener(this);
        m_cancelButton.addActionListener(this);

        buttonPanel.add(m_inviteButton);
        buttonPanel.add(m_cancelButton);
        panel.add("South", buttonPanel);

        setContentPane(panel);
        pack();
    }

    //Listen to the buttons
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        if (src == m_inviteButton) {
            invite();
        } else {
            // Any source other than Add is the Cancel button, since only those two buttons
            // register this listener.
            setVisible(false);
        }
    }

    /**
     * Invites the selected members
     */
    private void invite()
    {
        WatchListEntry[] members = getMembers();

        // With no selection nothing happens and the dialog stays open.
        if (members.length > 0) {
            m_chatFrame.doInvite(members);
            setVisible(false);
        }
    }

    public WatchListEntry[] getMembers()
    {
        Object objs[] = m_list.getSelectedValues();

        // Copies the untyped selection into a typed array; an empty selection gives an empty
        // array.
        WatchListEntry[] members = new WatchListEntry[objs.length];
        for (int i = 0; i < members.length; i++)
            members[i] = (WatchListEntry)objs[i];

        return members;
    }

    /**
     * Return true if the dialog was canceled.
     */
    public boolean isCanceled()
    {
        return m_canceled;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        Object objs[] = m_list.getSelectedValues();

        m_inviteButton.setEnabled(objs.length > 0);
    }
}
