/*
 * Shows a window for creating a chat group or editing an existing one, with a name field and one
 * check box per eligible contact. The constructor reads every contact node from the client model's
 * map, builds the check boxes, then calls createGUI to lay out the frame and wire Save and Cancel.
 * Save turns the ticked boxes into a list of ids. For a new group it creates a cluster through the
 * controller. For an existing group it sends only the joins and drops that differ from the
 * membership read at open time, then renames the group if its name changed. The controller and
 * Talk references are static, so each new dialog replaces them for all instances.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DialogChatGroup extends JFrame{

   private static String s_clusterParentId;
   /**
    * Parent id passed to addCluster when a new group is saved; editing an existing group does not
    * use it.
    */
   private String _clusterParentId;
   private static SSIMController s_app;
   private JPanel panel;
   private JPanel listpanel;
   private JTextField dataField;

   private static Talk s_talk;
   JScrollPane pane;
   JPanel bpanel;
   JPanel centerPanel;
   ButtonGroup group;
   GridBagConstraints c;
   /**
    * Ids of the ticked contacts, cleared and rebuilt on each Save press.
    */
   ArrayList pids;

   /**
    * Null means the dialog creates a new group; otherwise this is the group being edited, and Save
    * uses its id and name.
    */
   TreeTableNode chatGroupNode;
   /**
    * Member ids of the edited group as read when the dialog opened, or null for a new group. Save
    * compares the ticked boxes against this snapshot, so it does not see membership changes made
    * elsewhere after opening.
    */
   Collection gmembers;
   Vector _members;
   JFrame parent = this;

   /**
    * Group name at open time; Save renames the group only when the field text differs from it.
    */
   String chatname;

   public DialogChatGroup(String clusterParentId, SSIMController app, TreeTableNode chatGroup) throws HeadlessException{


      chatGroupNode = chatGroup;
      _clusterParentId = clusterParentId;
      s_app = app;
      s_talk = s_app.getTalk();

      // Every contact node the client model holds; the loop below filters them before making check
      // boxes.
      Collection data = s_app.getClientModel().getMapUL().values();
      _members = new Vector();

      System.out.println("mapUL: " + data);

      Iterator iterator = data.iterator();

      group = new ButtonGroup();
      panel = new JPanel();
      bpanel = new JPanel();
      centerPanel = new JPanel();

      JLabel gname = new JLabel("Name: ");
      dataField = new JTextField();
      gmembers = null;
      // A new group starts with the placeholder name Untitled; an existing one shows its current
      // name and loads its member ids.
      if(chatGroup == null){
        dataField.setEditable(true);
        dataField.setText("Untitled");
     }else{

        gmembers = s_talk.getChatGroupMembersToCollection(chatGroup);
        chatname = chatGroupNode.getName();

        dataField.setEditable(true);
        dataField.setText(chatGroupNode.getName());
     
     }

      centerPanel.add(gname);
      centerPanel.add(dataField);

      pane = new JScrollPane();
      pids = new ArrayList();
      setSize(new Dimension(350,350));
      setLocation(s_app.getView().getLocation());

      dataField.setPreferredSize(new Dimension(200,25));
      bpanel.setPreferredSize(new Dimension(300,40));
      panel.setPreferredSize(new Dimension(300,300));
      Dimension d1 = new Dimension(300,250);    
      pane.getViewport().setPreferredSize(d1);
      pane.getViewport().setOpaque(false);
      
      group = new ButtonGroup();
      int i = 0;

      // one check box per contact, pre-selected if already in the group
      while (iterator.hasNext()) {
         TreeTableNode n = (TreeTableNode)iterator.next();
         boolean check = false;
         // Leaves out the user's own node, chat-group nodes and contacts in the PENDING state, so
         // none of these can be picked.
         if (!n.isSelf() && !n.isChatNode() && !n.getState().equals("PENDING")) {

            JCheckBox box = new JCheckBox();
            box.setOpaque(false);
            box.setText(n.getName());
            box.setPreferredSize(new Dimension(150,22));

            String id = n.getStamerId();

            if (gmembers != null) {
               check = gmembers.contains(id);
            }
            
            box.setSelected(check);
            // The box name carries the contact's id, which Save reads back with getName to build
            // the member list.
            box.setName(id);

            _members.add(box);
            i += 1;
         }
      }

      int size;
      i = 0;

      Iterator it = _members.iterator();
      size = _members.size();

      // GridLayout gives every row an equal share of the height, so at least 10 rows keep a short
      // list from stretching into a few tall rows. With 0 columns the column count is derived: 3
      // contacts give 10 rows, 1 column and 3 filled cells.
      if ( size < 10 ) {
          size = 10;
      }

      GridLayout g = new GridLayout( size, 0 );


      listpanel = new JPanel(g);
      listpanel.setOpaque(true);
      listpanel.setBackground(Color.white);

      while (it.hasNext()) {
         listpanel.add((JCheckBox) it.next());
      }

      createGUI();

   }

   public void createGUI(){

      JButton bSave = new JButton("Save");
      // Enter while Save has focus clicks the button, which runs the same action listener as a
      // mouse click.
      bSave.addKeyListener(
                      new KeyAdapter() {
                         public void keyPressed(KeyEvent e) {
                            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                               bSave.doClick();
                            }
                         }
      });
      bSave.addActionListener(
                new ActionListener(){

                public void actionPerformed(ActionEvent e){
                   String newchatname = dataField.getText();

                   int count = listpanel.getComponentCount();
                   pids.clear();
                   // Membership is updated for every new group, but for an existing group only
                   // when at least one contact box exists. An edit with no boxes still reaches the
                   // rename below.
                   if(count!=0 || chatGroupNode == null){
                       for(int i=0;count>i;i++){
                          JCheckBox j = (JCheckBox)listpanel.getComponent(i);
                          j.setOpaque(true);
                          j.setBackground(Color.white);
                          if(j.isSelected())pids.add ( j.getName() );
                       }
                       if(chatGroupNode == null){
                          // A taken name shows a warning and returns before dispose, so the window
                          // stays open for the user to change the name.
                          if(s_app.chatNameExists(newchatname)){
                               JOptionPane.showMessageDialog(parent,
                                 "A group with the name " + newchatname + " already exists, please choose a differnt name.",
                                 "Duplicate Chat Group Name",
                                 JOptionPane.WARNING_MESSAGE);
                               return;
                          }else{

                               System.out.println( "Adding to chatgroup: " + newchatname + " PIDS: " + pids);
                               s_app.addCluster(newchatname,_clusterParentId,pids);
                          }
                       }else{
                           System.out.println( "Updating chatgroupID: " + chatGroupNode.getStamerId() + " PIDS: " + pids);
                           // ticked contacts not in the group yet join it, unticked members leave it
                           String cid = chatGroupNode.getStamerId();
                           // Only newly ticked ids are sent as joins. For example, members {a, b}
                           // with b and c ticked sends [c] here, and the loop below drops a.
                           ArrayList added = new ArrayList(pids);
                           if (gmembers != null) added.removeAll(gmembers);
                           s_talk.addToCluster(cid, added);
                           // Every box that was a member at open and is now unticked is dropped.
                           // The drop is sent as an XML element that carries the id, with
                           // andRemove set to false.
                           for (int i = 0; gmembers != null && count > i; i++) {
                              String id = listpanel.getComponent(i).getName();
                              if (gmembers.contains(id) && !pids.contains(id))
                                 s_talk.dropFromCluster(cid, "<drop-principal id=\"" + id + "\" andRemove=\"false\"/>");
                           }
                           s_app.getView().refreshTree();
                       }


                   }

                   // Rename runs only for an existing group whose name field differs from the name
                   // it opened with, on the server and in the tree.
                   if (chatGroupNode!=null && !newchatname.equals(chatname)) {
                      s_app.renameCluster(chatGroupNode.getStamerId(),newchatname);
                   }


                      // Reached after a create, an update or a rename alike; only the
                      // duplicate-name case returns earlier.
                      dispose();

                }
             });

      JButton bCancel = new JButton("Cancel");
      bCancel.addActionListener(
                 new ActionListener(){
                       public void actionPerformed(ActionEvent e){
                          dispose();
                       }
                 });



      // The list panel goes into the scroll pane's viewport only here, after the constructor has
      // filled it.
      listpanel.setBorder(new EmptyBorder(4, 2, 2, 2));
      pane.getViewport().add(listpanel);
      pane.setOpaque(false);
      pane.setVisible(true);
      panel.setOpaque(false);
      panel.setVisible(true);
      panel.setLayout(new BorderLayout());

      // Contacts go north, the name row in the centre, and the buttons south.
      panel.add(pane,"North");
      panel.add(centerPanel,"Center");
      bpanel.add(bSave);
      bpanel.add(bCancel);

      panel.add(bpanel,"South");
      getContentPane().add(panel);

      setVisible(true);
   }
}
