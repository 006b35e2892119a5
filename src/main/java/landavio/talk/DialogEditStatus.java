/*
 * Shows a dialog for editing the user's saved status messages and for choosing the current status.
 * The constructor copies the client model's status strings into a JTree whose hidden root has one
 * editable child per message. It then selects the row matching the current status and calls
 * CreateDataEntryPanel to build the buttons. All four buttons and the deferred removal of emptied
 * entries go through actionPerformed, which tells them apart by source or by event type. Saving,
 * by button or by double-click, writes the tree's children back into the client model's list
 * through saveList and may set the chosen message as the status.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;


class DialogEditStatus extends JDialog implements ActionListener {
	
	
	private JPanel topPanel;
	private JTree listbox;  
	/**
	 * Strings shown when the tree was built. New appends to this vector and removal deletes from
	 * it, but in-place edits change only the tree nodes, and saveList reads the tree rather than
	 * this vector.
	 */
	private Vector listData; 
	private Vector nonEditList;	
	private JButton addButton;	
	private JButton saveButton;
	private JButton cancelButton;
	private JButton removeButton;
	private JTextField dataField;
	private JScrollPane scrollPane;   
	private SSIMController s_controller;    
	/**
	 * The list object obtained from the client model; saveList clears and refills this same object
	 * before passing it to updateStatusList.
	 */
	private List s_list;
	private DefaultTreeModel model;
	
  Dimension buttonSize;	
	
	public DialogEditStatus(SSIMController controller, String status)  { 

    setTitle("Status Messages");
	  setSize(320,290);
		
    getPreferredSize();
    getSize();
    buttonSize = new Dimension(85,25);

    getLocation();
	  SSIMUtility.centerWindow(this); 
		topPanel = new JPanel ();
		topPanel.setLayout ( new BorderLayout () );
		
    getContentPane().add(topPanel);
    
    s_controller = controller;
    
    s_list = s_controller.getClientModel().getStatusList();
		
		listData = new Vector();
	  nonEditList = new Vector();
			
    Iterator l = s_list.iterator();	
						
		while(l.hasNext())
		{
		  Object obj = l.next();
		  
		  String s = (String)obj;
		  
		  if ( s == null )
		    s = "";
		  else
			  s = s.toString();
			  
			nonEditList.add(s);	
			listData.add(s);					
		}
						
		// Position of the current status among the messages, which equals its row because the root
		// is hidden; -1 when the status is not in the list.
		int index = listData.indexOf(status);
		
		listbox = new JTree (listData);
		
		listbox.setEditable( true );
		listbox.setSize(200,200);
		listbox.setSelectionRow(index);
    
    // Selecting a row enables Remove and Save. Clearing the selection disables only Remove, so
    // Save stays enabled once it has been enabled.
    listbox.addTreeSelectionListener (new TreeSelectionListener() { 

			public void valueChanged(TreeSelectionEvent e) {
				int count = listbox.getSelectionCount();
        if ( count > 0)
        {
          removeButton.setEnabled(true); 
          saveButton.setEnabled(true); 
        }
     	  else
     	  {
     	    removeButton.setEnabled(false);
     	  }
		  }
    });		
		
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)listbox.getCellRenderer();
		model = (DefaultTreeModel)listbox.getModel();
		
		// a status edited down to an empty string is removed
		model.addTreeModelListener(new TreeModelListener(){

		  // Only the first changed child is checked. The removal is posted with invokeLater, so it
		  // runs after the current model notification finishes rather than changing the tree from
		  // inside its own listener.
		  public void treeNodesChanged(TreeModelEvent e) {
        
        	Object []o = e.getChildren();
    		
        	if (o != null && o.length > 0 ) {
		   		
        		DefaultMutableTreeNode node = (DefaultMutableTreeNode)o[0];
		  	
        		String name = node.toString();
		  		
        		if (name.length() < 1 ) {
		  		  
        			SwingUtilities.invokeLater(new RemoveEmptyNodeEvent(DialogEditStatus.this,node));   
		  		
        		} 
       		}
        } 
       
        public void treeNodesInserted(TreeModelEvent e) { }
    
        public void treeNodesRemoved(TreeModelEvent e) { }
    
        public void treeStructureChanged(TreeModelEvent e) { } 
    });
	  
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		
		listbox.putClientProperty("JTree.lineStyle", "None");
			
		listbox.setShowsRootHandles(false);
		listbox.setEditable(true);
		
		listbox.addMouseListener(
		    new MouseAdapter(){
		        public void mouseClicked(MouseEvent e) {
		        
		          // A double-click picks the selected message: it becomes both the profile's and
		          // the controller's status, the list is saved, and the dialog closes.
		          if(e.getClickCount() == 2) {
		          
		            TreePath path = listbox.getSelectionPath();
		             
		            if ( path != null )
		            {
		        	    MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
	  		      
	  		          s_controller.getClientModel().getProfileNode().setStatus( node.toString() );
                s_controller.setStatus( node.toString() );
	  		          
	  		          saveList(); 
		        	    
		        	    dispose();	 
		            }
		      	}    
		        }
		    });
		    
	  scrollPane = new JScrollPane();
		
		listbox.setBorder(new EmptyBorder(4, 4, 4, 4));
		scrollPane.setBorder(new EmptyBorder(4, 4, 4, 4));
		scrollPane.getViewport().add(listbox);  
    topPanel.add(scrollPane, BorderLayout.CENTER);
    
    CreateDataEntryPanel();		
	}	
  
  public void updateStatusList()
  {
    s_controller.getClientModel().setStatusList( s_controller.getClientModel().getStatusList() );
  }
  
  //----------------------- Data Entry Panel (Lower Panel)-------------------------------
  private void CreateDataEntryPanel() 
  {
		// New and Remove stack in a column at the right, and Save and Cancel sit side by side
		// along the bottom. One constraints object is reused, so Save and Cancel inherit the
		// insets and south anchor set for the right-hand buttons.
		JPanel dataPanel = new JPanel();
		dataPanel.setLayout ( new GridBagLayout() );
		
		JPanel rightPanel = new JPanel( new GridBagLayout() );
		rightPanel.setSize(200,200);
		    
		topPanel.add(rightPanel,BorderLayout.LINE_END);
		topPanel.add(dataPanel,BorderLayout.SOUTH);
		
		GridBagConstraints c = new GridBagConstraints();
			
    addButton = new JButton ("New");
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.SOUTH;
    addButton.setPreferredSize( buttonSize );
    rightPanel.add(addButton,c);
    addButton.addActionListener (this);
		
		removeButton = new JButton ("Remove");
		c.gridy = 1;
		c.gridx = 0;
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.SOUTH;
	  removeButton.setPreferredSize( buttonSize );
		rightPanel.add(removeButton,c);
		removeButton.addActionListener (this);									      
    
    // Remove starts disabled when the initial selection found no row.
    if(listbox.getSelectionCount()==0){
    	removeButton.setEnabled(false);    
    }

		saveButton = new JButton("Save");
		c.gridy = 0;
		c.gridx = 0;
	    saveButton.setPreferredSize( buttonSize );
	    dataPanel.add(saveButton,c);
	    saveButton.addActionListener (this);
		
		cancelButton = new JButton("Cancel");
		c.gridy = 0;
		c.gridx = 1;
	    cancelButton.setPreferredSize( buttonSize );
	    dataPanel.add(cancelButton,c);
	    cancelButton.addActionListener (this);
	}
		
  public void valueChanged(ListSelectionEvent event) 
  { 
    System.out.println("inside value changed");

    if (event.getSource() == listbox && !event.getValueIsAdjusting()) {
        String stringValue = 
            (String)listbox.getSelectionPath().getLastPathComponent();

        if (stringValue != null) {
            dataField.setText(stringValue);

        }
    }

  } 
  
  /**
   * An ActionEvent that is also a Runnable. When posted through invokeLater, its run method hands
   * the event itself to the dialog's actionPerformed, which recognises it by type and command and
   * removes the node it carries.
   */
  class RemoveEmptyNodeEvent extends ActionEvent implements Runnable {
    
    DefaultMutableTreeNode m_node;
    
    static final String COMMAND = "removenode";
    
    RemoveEmptyNodeEvent(Object source, DefaultMutableTreeNode node) {
      super(source, 1002, COMMAND);
      m_node = node;
    } 
    DefaultMutableTreeNode getNode() {
      return m_node;
    } 
    public void run() {
    	DialogEditStatus.this.actionPerformed(this);
    } 
  } 
    
  public void actionPerformed(ActionEvent event) 
  {    
    if(event.getSource() == addButton) {
      
      // stopEditing commits any edit in progress before the new row is added.
      listbox.stopEditing();
      Collections.sort(listData);
  	  listData.addElement("New status");
			    	  	
	  	DefaultMutableTreeNode node = new DefaultMutableTreeNode( listData.lastElement() );
      
      MutableTreeNode root = (MutableTreeNode)model.getRoot();
      
      // The new node is appended after the last child. With the root hidden, its row equals the
      // old child count, so with four messages it lands at index and row 4, and editing starts
      // there.
      int row = root.getChildCount();
      
      model.insertNodeInto(node, root, row);
      model.reload();

	    TreePath p = listbox.getPathForRow( row );
      
      listbox.startEditingAtPath(p);
      listbox.setSelectionRow(row);
      listbox.makeVisible(p);
      listbox.revalidate();
      listbox.repaint();
      
      scrollPane.revalidate();
      scrollPane.repaint();
    } 
    
	  // Deferred removals return from this branch, so they never reach the button checks below.
	  if ( event instanceof RemoveEmptyNodeEvent)
    {
    
      String s = event.getActionCommand();
      
      if ( s != null && s.equals(RemoveEmptyNodeEvent.COMMAND) ) 
      {
        DefaultMutableTreeNode node = ((RemoveEmptyNodeEvent)event).getNode();
        
        listData.removeElement( node.toString() );
      
        model.removeNodeFromParent(node);
      
        scrollPane.revalidate();
        scrollPane.repaint();
      } 
    
      return;
    }
    
    if(event.getSource() == removeButton) 
    {
      TreePath path = listbox.getSelectionPath();
      
      if ( path != null )
      {
        MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
             
        System.out.println("removing ... "+node); 
                      
        // removeElement drops only the first equal string from the vector, while
        // removeNodeFromParent removes the selected node itself.
        listData.removeElement( node.toString() );
        
        System.out.println("new list after remove : "+listData.toString());
  		  
  		  model.removeNodeFromParent(node);
        
        scrollPane.revalidate();
        scrollPane.repaint();
      }
		
	}
      
	if(event.getSource() == saveButton) 
	{    
    // Commits an open edit first, so the typed text is in the node read below and in what saveList
    // stores.
    listbox.stopEditing();
	  TreePath path = listbox.getSelectionPath();
    	// With no selection the current status is left unchanged, but the list is still saved and
    	// the dialog still closes.
    	if( path != null )
    	{    
    	  MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
    	  s_controller.setStatus( node.toString() );
    	}
		saveList();
    
		// Close out the status list
    dispose();
    
  }

	if(event.getSource() == cancelButton) 
    {
        //CANCEL CHANGES and close window   
        dispose ();
		
    }
  }
  
  /**
   * Commits any open edit, then replaces the list's contents with the text of each tree child in
   * display order and passes the list to the controller. Rows added with New or renamed in place
   * are saved as shown; listData plays no part here.
   */
  public void saveList()
  {    
    listbox.stopEditing();
    
                  // CLEAR THE CURRENT LIST BEFORE POPULATING
  	s_list.clear();
  	
    MutableTreeNode root = (MutableTreeNode)model.getRoot();
    
    int i = 0;
    
    Enumeration en = root.children();
    
    while ( en.hasMoreElements() )
    {
                  // GET THE NEW CONFIG ITEMS FROM THE LIST AND SAVE THEM    
      s_list.add(en.nextElement().toString());
      i++;

    }
    
    System.out.println("About to save..."+s_list.toString());

    s_controller.updateStatusList(s_list);
  
  }
  
  
}
