/*
 * Lets the user name a new group under a chosen parent group, or rename an existing one, and
 * passes the result to the controller. The constructor fixes the mode flags, sizes and listeners,
 * then createGUI lays out the fields and fills the parent combo from the client model's cluster
 * map before the dialog is shown. In add mode, the chosen parent's direct children are checked
 * case-insensitively for the name before addCluster is called. In rename mode, renameCluster
 * receives the id given to the constructor. A successful add or rename and the Cancel button all
 * end by disposing the dialog.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * This dialog lets you add a cluster.   Either a top level cluster or a sub-cluster.
 * It is also used to rename an existing cluster.
 */
public class DialogGroup
   extends JDialog
{

    //owner of the message boxes shown by this dialog
    JDialog     parent        = this;
    /**
     * strTitle is the window title, cName the initial field text, and c_ID the id of the group the
     * dialog was opened for, which may be null.
     */
    String      strTitle, cName, c_ID;
    /**
     * isRename selects rename mode and wins over isSub, which only preselects the opened group as
     * parent.
     */
    boolean     isRename, isSub;
    Dimension   szWindow, szOther, szLabel, szText, szButton, szCombo;
    /**
     * Cluster id to TreeTableNode, filled in createGUI; its values, in key order, become the combo
     * items.
     */
    TreeMap     grps;

    //to hold all
    final JPanel pnlNorth, pnlSouth;

    // all the elements in the dialog.

    private JLabel          label;
    private final JTextField
                            grpName;
    private final JButton   btnAdd;
    private final JButton   btnCancel;

    private SSIMController
                             application;
    /**
     * Holds TreeTableNode items; the selection is the parent under which a new group is added.
     */
    private final JComboBox cmbGroupList;
    ActionListener          add;
    WindowListener
                            WLcloseWindow;
    ActionListener          cancel;

  /**
   * Constructor for the DialogGroup object
   */
  public DialogGroup(SSIMController app, String name, String cid,
      boolean rename, boolean isAddSub)
  {
      // All three must be set before createGUI runs, since it reads them to choose the title,
      // button text and preselection.
      c_ID = cid; isRename = rename; isSub = isAddSub;

      if (isRename) { strTitle = new String("Rename a Group"); }
      else { strTitle = new String("Add a Group"); }

      szWindow  = new Dimension(300, 150);
      szOther    = new Dimension(100,  22);
      szLabel    = new Dimension(100,  22);
      szText     = new Dimension(150,  22);
      szButton   = new Dimension(100, 22);
      pnlNorth = new JPanel(new GridBagLayout());
      pnlSouth = new JPanel(new GridBagLayout());

      cmbGroupList = new JComboBox();
      szCombo    = new Dimension(150,  23);
      label = new JLabel();

      // A null name leaves the field empty, so Add rejects it until something is typed.
      if (name == null) cName = ""; else cName = name;
      grpName = new JTextField(cName);
      btnAdd = new JButton();
      if (isRename) btnAdd.setText("Rename"); else btnAdd.setText("Add");
      btnCancel = new JButton("Cancel");
      //end vars
      application = null; //the controller
      this.application = app;

      add = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Only all-whitespace input counts as empty, but the untrimmed text is passed on, so "
            // Work " is sent with its spaces.
            if (grpName.getText().trim().length() == 0) {
               // Message type 2 is JOptionPane.WARNING_MESSAGE.
               JOptionPane.showMessageDialog(parent, "Please provide a name for the desired group.", "Input Error", 2);
            }
            else {
               String groupName = grpName.getText();
               String CID;
               if (!isRename) {
                  // Only the selected parent's direct children are compared. For example, "work"
                  // is refused if that parent already has "Work", but the same name under another
                  // parent is accepted.
                  TreeTableNode obj = (TreeTableNode)cmbGroupList.getSelectedItem();
                  CID = obj.getStamerId();

                  Enumeration match = obj.children();
                  boolean matched = false;
                  TreeTableNode n;
                  while(match.hasMoreElements()) {
                    n = (TreeTableNode)match.nextElement();

                    if ((n.getName()).equalsIgnoreCase(groupName)) {
                      matched = true;
                      break;
                    }
                  }
                  if (!matched) {
                    // The dialog closes only after a successful add; on a duplicate it stays open
                    // so the name can be edited.
                    application.addCluster(groupName, CID,null);
                    cancel();
                  }
                  else { JOptionPane.showMessageDialog(parent, "The group \"" + groupName + "\" already exists, \nPlease choose a different name.", "Name Already Exists", JOptionPane.WARNING_MESSAGE); }
               }
               else {
                 // Renaming does no duplicate check and uses the id given to the constructor.
                 application.renameCluster(cid, groupName);
                 cancel();
               }
            }
         }
      };
      cancel = new ActionListener()
      {
         public void actionPerformed(ActionEvent e) 
         {
           cancel();
         }
      };

      // createGUI needs application already set, because it reads the cluster map. The dialog is
      // made visible only after layout.
      this.createGUI();
      this.setVisible(true);
   }


   /**
   * Builds and lays out the components of the dialog.
   */
    public void createGUI()
    {
    this.setSize(szWindow);
    this.setTitle(strTitle);
    this.setResizable(false);

      GridBagConstraints c = new GridBagConstraints();
       c.anchor = GridBagConstraints.CENTER;
       c.fill = GridBagConstraints.BOTH;

      Color background_color = Color.white;
      Color foreground_color = Color.blue;
      ((JPanel)getContentPane()).setOpaque(true);
      ((JPanel)getContentPane()).setBackground(background_color);
      ((JPanel)getContentPane()).setForeground(background_color);

      pnlNorth.setBorder(new EmptyBorder(3,3,3,3));
      pnlSouth.setBorder(new EmptyBorder(0,3,3,3));
      pnlNorth.setOpaque(false);
      pnlSouth.setOpaque(false);

      JTextArea pane = new JTextArea("NOTE:  You can add users to this group by " +
                                     "either drag and dropping them from " +
                                     "your WatchList or by right-clicking on a user " +
                                     "and selecting \"Move\" or \"Copy\".");
      pane.setOpaque(false);
      pane.setLineWrap(true);
      pane.setEditable(false);
      pane.setWrapStyleWord(true);
      pane.setPreferredSize(new Dimension(150,70));
      pane.setMargin(new Insets(3, 5, 3, 3));

      // The name and parent rows fill the centre, and the buttons sit along the bottom.
      getContentPane().add(pnlNorth, BorderLayout.CENTER);
      getContentPane().add(pnlSouth, BorderLayout.SOUTH);

      ///////////////////GROUP NAME////////////////////////////////////////////////////
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets (1, 1, 1, 1); //margins
      label = new JLabel("Group name: ");
      label.setPreferredSize(szLabel);
      // Zero weight keeps the label at its preferred width, while weight 1.0 in the next cell
      // gives the field all the extra space.
      c.gridx = 0; c.gridy = 0; c.weightx = 0.0;
      pnlNorth.add(label, c);


      grpName.setPreferredSize(szText);
      // Enter in the name field runs the same add or rename handler as clicking the button.
      grpName.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          if( e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            btnAdd.doClick();
          }
        }
      });

      grpName.setBorder(new LineBorder(Color.darkGray, 1));
      c.gridx = 1; c.weightx = 1.0;
      pnlNorth.add(grpName, c);

      ///////////////////CMB BOX///////////////////////////////////////////////////////
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets (1, 1, 1, 1); //margins
      label = new JLabel("Parent group: ");
      label.setPreferredSize(szLabel);
      // Because c is reused, this EAST anchor also applies to every component added after it.
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0; c.gridy = 1; c.weightx = 0.0;
      pnlNorth.add(label, c);


      cmbGroupList.setPreferredSize(szCombo);
      grps = application.getClientModel().getMapOfAllClusters();
      Iterator it = grps.values().iterator();
      while(it.hasNext()) {
        TreeTableNode node = (TreeTableNode)it.next();
        cmbGroupList.addItem(node);
      }

      cmbGroupList.setEditable(false);
      cmbGroupList.setBorder(new EmptyBorder(0,0,0,0));
      c.gridx = 1; c.weightx = 1.0;
      // Rename shows the group's current parent and locks the combo, since renaming never moves a
      // group; a sub-group add starts with the opened group as parent. If c_ID is null or not in
      // the map, the combo keeps its default selection.
      if (c_ID != null) {
        Object obj = grps.get(c_ID);
        if (obj != null) {
         TreeTableNode cluster = (TreeTableNode) obj;
         TreeTableNode parent = cluster.getParent();
         if (isRename) {
          cmbGroupList.setSelectedItem(parent);
          cmbGroupList.setEnabled(false);
         }
         else if (isSub) {
          cmbGroupList.setSelectedItem(cluster);
          cmbGroupList.setEnabled(true);
         }
        }
      }
      pnlNorth.add(cmbGroupList, c);

      ///////////////////BTN///////////////////////////////////////////////////////////
      c.fill = GridBagConstraints.HORIZONTAL;
      // pnlSouth has its own grid, so the leftover gridy from the combo row still places both
      // buttons on a single row there.
      c.weightx = 1.0;
      btnAdd.setPreferredSize(szButton);
      // Alt+A triggers Add or Rename, and Alt+D triggers Cancel.
      btnAdd.setMnemonic('a');
      btnAdd.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          if( e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            btnAdd.doClick();
          }
        }
      });

      btnAdd.addActionListener(add);
      c.gridx = 0;
      pnlSouth.add(btnAdd, c);

      btnCancel.setPreferredSize(szButton);
      btnCancel.setMnemonic('d');
      btnCancel.addActionListener(cancel);
      c.gridx = 1;
      pnlSouth.add(btnCancel, c);

    // pack resizes the window to the components' preferred sizes, replacing the szWindow size set
    // earlier.
    pack();
    SSIMUtility.centerWindow(this);

    this.addWindowListener(WLcloseWindow);
  }

    /** Cancel and free up Dialog */
    void cancel(){
        this.dispose();
    }

    
}
