/*
 * Builds the popup menus for the contact tree. There are three kinds: the user's own status list
 * with an edit entry, a menu for one selected node, and a menu for a multiple selection. Every
 * item hands its work to the controller, the model or a dialog. The node and paths fields are read
 * inside the listeners when an item is clicked, not when the menu is built, so each click acts on
 * whatever the latest build, buildMultipleSelection or setSelectedPaths call stored.
 * createClusterMenus fills the move and copy submenus with one indented item per cluster, walking
 * the tree recursively.
 */
package landavio.talk;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreePath;

import landavio.chat.WatchListEntry;

public class BrowseItemMenu 
{
	
	SSIMController s_controller;
	SSIMView s_view;
	SSIMModel s_model;
	private ActionListener setStatus;
	private ActionListener editStatus;
	private ProfileNode profileNode;
	private Talk talk;
	/**
	 * Holds the status as it was when getStatusList last ran. The edit-list dialog is opened with
	 * this value.
	 */
	private String sts;
	/**
	 * Holds the node that the single-node menu acts on. It stays null until the view's tree
	 * exists, and build refreshes it.
	 */
	private TreeTableNode node;
	/**
	 * Each of these three item fields holds only the last item created. Earlier items live on in
	 * their menus.
	 */
	private JMenuItem statusMenuItem;
	private JMenuItem editListMenuItem;
	private JMenuItem itemMove;
	private JMenuItem itemCopy;
	private JPopupMenu popup;
	private TreeMap grps;
	private Collection vals;
	private Iterator valsIterator;
	/**
	 * Holds the selection used by the multi-selection listeners and the MULT_MOVE and MULT_COPY
	 * cluster items.
	 */
	private TreePath[] paths;
	
	public BrowseItemMenu(SSIMController controller)
	{				   	
		    this.s_controller = controller;
			s_model = s_controller.getClientModel();
			s_view = s_controller.getView();		
			// This may get called before the view has initialized its tree!
			if(s_view.getTree() != null)
				this.node = s_view.getTree().getNode();
		    profileNode = s_model.getProfileNode();
		    this.talk = s_controller.getTalk();
		    
	  	    // One listener serves every status item: the item's own label is the status string
	  	    // passed to the controller.
	  	    this.setStatus = new ActionListener()
  	    {
  	          public void actionPerformed(ActionEvent e) 
  	          {
  	              Object obj = e.getSource();
  	              JMenuItem i = (JMenuItem)obj;
  	              String newStatus = i.getText();
  	              s_controller.setStatus(newStatus);
  	          }
  	    };
	    this.editStatus = new ActionListener()
  	    {
  	          public void actionPerformed(ActionEvent e) 
  	          {
  	             DialogEditStatus dlgEdit = new DialogEditStatus(s_controller,sts);
  		         dlgEdit.setVisible(true);	  	              
  	          } 
  	    };
	}

   /**
    * Adds one item per entry in the profile's status list, followed by a separator and an Edit
    * list item. The entry equal to the current status is disabled, so it cannot be chosen again.
    * If the current status is null, every entry stays enabled. Each call also refreshes sts for
    * the edit dialog.
    */
   public void getStatusList(JMenu jmenu)
   {
   	  // Add an item for each status in the profile's status list.
  	  List s_list = s_model.getProfileNode().getStatusList();
	  Iterator l = s_list.iterator();
      sts = s_model.getProfileNode().getStatus();
   
     while( l.hasNext() ) 
     { 
     	Object obj = l.next();
        String str = (String)obj;      
        statusMenuItem = new JMenuItem(str);
        statusMenuItem.addActionListener(this.setStatus);
        if(sts != null)
        {
        	if(sts.equals(str)) statusMenuItem.setEnabled(false);
        }
        jmenu.add(statusMenuItem);
     } // End of while loop
     
     jmenu.addSeparator();
     editListMenuItem = new JMenuItem("Edit list...");
     editListMenuItem.setContentAreaFilled(true);
     editListMenuItem.setBorderPainted(false);
     editListMenuItem.setBorder(new LineBorder(Color.darkGray,1));
     editListMenuItem.addActionListener(this.editStatus);
     jmenu.add(editListMenuItem);
     jmenu.setAutoscrolls(true);
   } // End of getStatusList method
   

   
   /**
    * Does the same as the JMenu overload, but fills a popup menu instead. build uses this version
    * for the _self choice.
    */
   public void getStatusList(JPopupMenu jmenu)
   {
	  	  
  	  java.util.List s_list = s_model.getProfileNode().getStatusList();
	  Iterator l = s_list.iterator();
      sts = s_model.getProfileNode().getStatus();
   
     while( l.hasNext() ) 
     { 
     	Object obj = l.next();
        String str = (String)obj;      
        statusMenuItem = new JMenuItem(str);
        statusMenuItem.addActionListener(this.setStatus);
        if(sts != null)
        {
        	if(sts.equals(str)) statusMenuItem.setEnabled(false);
        }
        jmenu.add(statusMenuItem);
     } // End of while loop
     
     jmenu.addSeparator();
     editListMenuItem = new JMenuItem("Edit list...");
     editListMenuItem.setContentAreaFilled(true);
     editListMenuItem.setBorderPainted(false);
     editListMenuItem.setBorder(new LineBorder(Color.darkGray,1));
     editListMenuItem.addActionListener(this.editStatus);
     jmenu.add(editListMenuItem);
     jmenu.setAutoscrolls(true);
   
   } // End of getStatusList method

	/**
	 * @param selectedPaths
	 */
	public void setSelectedPaths(TreePath[] selectedPaths) 
	{
		paths = selectedPaths;
	}

	
	/**
	 * Stores the selection first, because each listener below reads paths when it is clicked. The
	 * IM and sticky-note items turn the selected paths into principal ids or watch-list entries
	 * through Talk. The move and copy submenus list every cluster under the tree root.
	 */
	public JPopupMenu buildMultipleSelection(TreePath[] selectedpaths)
	{
		paths = selectedpaths;
		JPopupMenu menu = new JPopupMenu();
		menu.setBorder(new LineBorder(Color.darkGray,1));
		menu.setForeground(Color.white);
		menu.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		menu.pack();
		
	    final JMenuItem menuSendChatMessage = new JMenuItem("IM",SSIMUtility.getImage("im_SM"));
	    SSIMUtility.adjustMenuItemIcon(menuSendChatMessage);
	    menuSendChatMessage.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {			        	
	    		String[] pids = talk.getPids(paths);
	    		s_controller.newChatMessage(null,pids);
	    	}
	       });
	       final JMenuItem menuSendMultSticky = new JMenuItem("Send Sticky Note",SSIMUtility.getImage("sticky_SM"));
	       SSIMUtility.adjustMenuItemIcon(menuSendMultSticky);
	       menuSendMultSticky.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) 
		    {
		    	WatchListEntry[] recips = talk.getWatList(paths,false);
		    	s_controller.sendStickyNote(recips);
		    }
	       });
	       
	       TreeTableNode root = s_model.getTreeRoot();
	       JMenu menuMove = new JMenu("Move to");
	       menuMove.setIcon(SSIMUtility.getImage("move"));
	       SSIMUtility.adjustMenuItemIcon(menuMove);
	       // No clicked node is passed here, so no cluster item is disabled or left out of the
	       // list.
	       createClusterMenus(menuMove, root,"MULT_MOVE",null);  
	       JMenu menuCopy = new JMenu("Copy to");
	       menuCopy.setIcon(SSIMUtility.getImage("copy"));
	       SSIMUtility.adjustMenuItemIcon(menuCopy);
	       createClusterMenus(menuCopy, root,"MULT_COPY",null); 
	       
	       final JMenuItem menuRemoveFromG = new JMenuItem("Remove from Group");
	       SSIMUtility.adjustMenuItemMargin(menuRemoveFromG);
	       menuRemoveFromG.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) 
		    {
		       // Both remove items pass the whole selection to the controller. They differ only in
		       // the boolean flag, which is false here and true for Delete from WatchList.
		       s_controller.removeMultPrincipals(paths,false);
		    }
	       });
	       
	       final JMenuItem menuRemoveFromW = new JMenuItem("Delete from WatchList",SSIMUtility.getImage("remove_all"));
	       SSIMUtility.adjustMenuItemIcon(menuRemoveFromW);
	       menuRemoveFromW.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) 
		    {
		       s_controller.removeMultPrincipals(paths,true);
		    }
	       });
	       

	       menu.add(menuSendChatMessage);
	       menu.add(menuSendMultSticky);
	       menu.addSeparator();
	       menu.add(menuMove);
	       menu.add(menuCopy);
	       menu.addSeparator();
	      	menu.add(menuRemoveFromG);
	      	menu.add(menuRemoveFromW);
		return menu;
	}
	
	/**
	 * Builds the popup menu for the node selected in the tree.
	 * @param choice "_self" for the status list, anything else for the node's actions
	 * @return the built menu
	 */
	public JPopupMenu build(String choice)
	{
		SSIMController app = this.s_controller;
		// The node is read from the tree again on every build. Listeners from an older menu will
		// therefore act on this newer node.
		node = s_view.getTree().getNode();
		JPopupMenu menu = new JPopupMenu();
		menu.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		menu.pack();
	    grps = s_model.getMapOfAllClusters();
		vals = grps.values();
  	    if(choice.equalsIgnoreCase("_self"))
  	    {
  				getStatusList(menu);
  	    }
  	    else 
	    {
			String name;
			// A chat node is labelled by its name. Any other node is labelled by its first name.
			if(node.isChatNode())
			  name = node.getName();
			else 
			  name = node.getFirstName();

			final JMenuItem menuSendMessage = new JMenuItem("IM "+ name,SSIMUtility.getImage("im_SM"));
			SSIMUtility.adjustMenuItemIcon(menuSendMessage);
			menuSendMessage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					s_controller.newChatMessage(node,null);                  
				}
            });
		    final JMenuItem menuSendSticky = new JMenuItem("Send "+ name +" a Sticky Note",SSIMUtility.getImage("sticky_SM"));
		    SSIMUtility.adjustMenuItemIcon(menuSendSticky);
			menuSendSticky.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                  	s_controller.sendStickyNote();                  
		      }
            });	    
		     
	        final JMenuItem menuViewProfile = new JMenuItem("View "+ name +"'s profile");
	        SSIMUtility.adjustMenuItemMargin(menuViewProfile);
	        final JCheckBoxMenuItem menuNotify = new JCheckBoxMenuItem("Notify Me When "+ name +" is Online");
	        SSIMUtility.adjustCheckBoxMenuItemMargin(menuNotify);
	        // The checkbox starts from the node's NOTIFY_ACTIVE flag. Toggling it goes to
	        // setSelectedValue.
	        menuNotify.setSelected(node.NOTIFY_ACTIVE);
			menuNotify.addItemListener(new ItemListener() { 
			   public void itemStateChanged(ItemEvent e) {
				 setSelectedValue(e);
			   }
			});
	        final JMenuItem menuSendEmail = new JMenuItem("Send "+ name+" an Email");
	        SSIMUtility.adjustMenuItemMargin(menuSendEmail);
	        menuSendEmail.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        s_controller.sendEmail(node);
		      }
	        });
	        // The label uses the parent's name, so the node must have a parent when the menu is
	        // built.
	        final JMenuItem menuRemoveMember = new JMenuItem("Remove "+ name+" from "+ node.getParent().getName());
	        SSIMUtility.adjustMenuItemMargin(menuRemoveMember);
	        menuRemoveMember.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        s_controller.removePrincipal(node,false);
		      }
	        });
	        final JMenuItem menuRemoveFromW = new JMenuItem("<html>Remove "+ name+" <i>from all groups</i></html>",SSIMUtility.getImage("remove_all"));
	        SSIMUtility.adjustMenuItemIcon(menuRemoveFromW);
	        menuRemoveFromW.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        new DialogRemovePrincipal(s_controller,node,true);
		      }
	        });
	        TreeTableNode root = s_model.getTreeRoot();
	        JMenu menuMove = new JMenu("Move "+ name+" to");
	        menuMove.setIcon(SSIMUtility.getImage("move"));
	        SSIMUtility.adjustMenuItemIcon(menuMove);
	        createClusterMenus(menuMove, root,"MOVE",node);
	        JMenu menuCopy = new JMenu("Copy "+ name+" to");
	        menuCopy.setIcon(SSIMUtility.getImage("copy"));
	        SSIMUtility.adjustMenuItemIcon(menuCopy);
	        createClusterMenus(menuCopy, root,"COPY",node);       
	        
	        // A chat node gets the group actions: message, sticky note, email, offline toggle,
	        // rename, modify, move, remove and add subgroup. A chat node gets no copy submenu.
	        if(node.isChatNode())
	        {
				String groupname = node.getName();
				TreeMap groupMap = s_model.getGroupListMap(node.getStamerId());
				// The child count is taken once, when the menu is built, and the remove listener
				// reuses it.
				final int  childcount = groupMap.size();
		        final JMenuItem menuRnmGrp = new JMenuItem("Rename "+ groupname);
		        SSIMUtility.adjustMenuItemMargin(menuRnmGrp);
		        menuRnmGrp.addActionListener(new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
			       	new DialogGroup(s_controller,node.getName(),node.getStamerId(),true,false);
			      }
		        });
		        final JMenuItem menuSubGrp = new JMenuItem("Add a Group...", SSIMUtility.getImage("add_group"));
		        SSIMUtility.adjustMenuItemIcon(menuSubGrp);
		        menuSubGrp.addActionListener(new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
		           	  new DialogGroup(s_controller,"",node.getStamerId(),false,true);
			      }
		        });
		        String stringRem;
				// An empty group map gives the Delete label and calls removeCluster with true. For
				// example, three entries give the Ungroup label and call removeCluster with false.
				if(childcount==0){stringRem = "Delete";}
				else {stringRem = "Ungroup";}
				final JMenuItem menuRmvGrp = new JMenuItem(stringRem+ " "+ groupname, SSIMUtility.getImage("ungroup"));
		        SSIMUtility.adjustMenuItemIcon(menuRmvGrp);
		        menuRmvGrp.addActionListener(new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
			      	  String id = node.getStamerId();
			        if(childcount==0)
			          s_controller.removeCluster(id,true);
					else
				      s_controller.removeCluster(id,false);
					s_view.refreshTree();
			      }
		        });
		        final JMenuItem menuEditChat = new JMenuItem("Modify "+ name);
		        SSIMUtility.adjustMenuItemMargin(menuEditChat);
		        menuEditChat.setSelected(node.NOTIFY_ACTIVE);
		        menuEditChat.addActionListener(new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
			      	new DialogChatGroup("0",s_controller,node);
			      }
		        }); 
				// The current offline visibility is captured now. Hide switches it off and View
				// switches it on, and in both cases the model's offline list is then updated.
				boolean showOff  = node.getShowOffline();
				String offOn;
				if(showOff){offOn = "Hide";}
				else {offOn = "View";}

				final JMenuItem viewOffline = new JMenuItem(offOn+ " Off-Line Contacts in "+ name);
				SSIMUtility.adjustMenuItemMargin(viewOffline);
		        viewOffline.addActionListener(new ActionListener() {
				  public void actionPerformed(ActionEvent e) {
					if(showOff)
					{
						node.setShowOffline(false);
						s_model.hideOfflineForCluster(node);
					}
					else 
					{
						node.setShowOffline(true);
						s_model.showOfflineForCluster(node);
					}	
					
					s_model.updateClusterToOffLineList();		
				  }
		        });		        	        
	        	// The IM item is added only when Talk returns a non-null member array for this
	        	// group.
	        	if( (talk.getChatGroupMembersToStringArray(node)!=null) ) {menu.add(menuSendMessage);}
		    	menu.add(menuSendSticky);
	        	menu.add(menuSendEmail);
		    	menu.addSeparator();
	        	menu.add(viewOffline);
	    		menu.addSeparator();
	    		menu.add(menuRnmGrp);
	    		menu.add(menuEditChat);
	    		menu.add(menuMove);
		    	menu.addSeparator();
		    	menu.add(menuRmvGrp);
	    		menu.addSeparator();
		    	menu.add(menuSubGrp);
			}
	        else
	        {	       
				// The state test ignores case. An OFF-LINE or PENDING contact gets the notify
				// checkbox instead of IM. Any other state gets IM unless the state text contains
				// DND.
				if( (node.getState().compareToIgnoreCase("OFF-LINE")==0)||(node.getState().compareToIgnoreCase("PENDING")==0) )
				  menu.add(menuNotify);
				else {						        
				  	if(node.getState().indexOf("DND") == -1)
			    	  menu.add(menuSendMessage);					  	 
					 }	         
				// This check is case-sensitive, unlike the one above, so only the exact text
				// PENDING hides the sticky-note item.
				if(!node.getState().equals("PENDING")){menu.add(menuSendSticky);}
				menu.add(menuSendEmail);
	
 				menu.addSeparator();
            	menu.add(menuMove);
    	    	menu.add(menuCopy);
		       
		    menu.addSeparator();
		    menu.add(menuRemoveMember);     
		    menu.add(menuRemoveFromW);
			}
		} // end of else  
	  	// The built menu is kept so that getPopUPMenu can return it later.
	  	this.setPopUp(menu);
		return menu;
	}	
	public void setPopUp(JPopupMenu menu)
	{
		this.popup = menu;
	}
	public JPopupMenu getPopUPMenu()
	{
		return this.popup;
	}
	
	

	/**
	 * Adds an item for each sub cluster of the given cluster, recursively.
		 * @param menu
		 * @param cluster
		 * @param type "MOVE", "COPY", "MULT_MOVE" or "MULT_COPY"
		 * @param clicked
		 */
	public void createClusterMenus(final JMenu menu, TreeTableNode cluster,final String type,final TreeTableNode clicked)
	{
		// Each item's listener captures its own target cluster, movecopynode. The type string then
		// picks the action: MOVE and COPY act on the clicked node, while MULT_MOVE and MULT_COPY
		// loop over the last component of every stored path. In every case a node that isSelf is
		// skipped.
		Collection cls = cluster.getSubClusters();
		Iterator clusters = cls.iterator();
	    while( clusters.hasNext() ) 
	    { 
		  TreeTableNode movecopynode = (TreeTableNode)clusters.next();
		  Collection kids = movecopynode.getSubClusters();
		  int size = kids.size();
		  String arm = "|- ";
          String elbow = "   ";
          String spacer = "   ";  
  	      int parentCount = movecopynode.getParentCount();
  	      
    	  ActionListener action = null;
          
          action = new ActionListener()
          	{
          			  		
  				 public void actionPerformed(ActionEvent e)
	  					{
	  						
							if(type.equals("MOVE"))
							{
								if(!clicked.isSelf())
	  							 s_controller.movePrincipal(clicked.getParent(),movecopynode,clicked);          
	  						}
							else if(type.equals("COPY"))
							{
								if(!clicked.isSelf())
	  							 s_controller.copyPrincipal(clicked.getParent(),movecopynode,clicked);          
	  						}	
							else if(type.equals("MULT_MOVE"))
							{
								int size = paths.length;
								
								for(int i = 0 ; size > i ; i++  )
								{
									Object obj = paths[i].getLastPathComponent();
									if(obj!=null)
									{
										TreeTableNode aNode = (TreeTableNode)obj;
										if(!aNode.isSelf())
										 s_controller.movePrincipal(aNode.getParent(),movecopynode,aNode);          
																							
									}
								}
							}						
							else if(type.equals("MULT_COPY"))
							{
								int size = paths.length;
								
								for(int i = 0 ; size > i ; i++  )
								{
									Object obj = paths[i].getLastPathComponent();
									if(obj!=null)
									{
										TreeTableNode aNode = (TreeTableNode)obj;
										if(!aNode.isSelf())
										 s_controller.copyPrincipal(aNode.getParent(),movecopynode,aNode);          
																							
									}
								}
							}							
	  					}			
          	};
	      TreeTableNode parent = movecopynode.getParent();
          itemMove = new JMenuItem();
          SSIMUtility.adjustMenuItemMargin(itemMove);
          String text = "";
          // Items are indented by parent count. A count of 0 or 1 gives no indent. A count of 2
          // adds only an elbow, which is 3 spaces. A count of 3 adds one spacer plus an elbow,
          // which is 6 spaces. In general, a count d of 2 or more gives 3*(d-1) spaces.
          int count = parentCount;
          // Indent the item by its depth in the tree.
          if ( parentCount != 0 ) 
          {
                 while ( (count - 1) >= 2 ) 
                 {
                  text += spacer;
                  count--;
                 }
                     
                 if ( parentCount != 1 ) 
                 {
                  text += elbow;
                 }
                     
          }
         
              text += ( movecopynode.getName());
          
		      itemMove.setText(text);
		      // The item's component name is set to the cluster's id.
		      itemMove.setName(movecopynode.getStamerId());
    		  itemMove.addActionListener(action);
    		  
    		TreeTableNode root = s_model.getTreeRoot();
    		// The cluster that already holds the clicked node is shown but disabled. The clicked
    		// node itself is not listed at all.
    		if(  (clicked!=null)&&(movecopynode == clicked.getParent()) ) 
    		{ 
    			itemMove.setEnabled(false); 
    		}
        	if(movecopynode != clicked) 
        	{	        				
				menu.add(itemMove);
				
    		} 	
	    	// The root is followed by a separator, and its children are not recursed into here.
	    	if(movecopynode == root) { menu.addSeparator(); }
    	
    		// Only clusters that have subclusters are descended into. Each level repeats the same
    		// type and clicked node.
    		if(size > 0)
    		{
	    		if(movecopynode != root)
	    	    {  				
    				createClusterMenus(menu,movecopynode,type,clicked);	    	 
    			}
    		}
    		}
    }
	
	/**
	 * @param evt
	 */
	public void setSelectedValue(ItemEvent evt)
	{
	    // Applies the checkbox state to every node the model matches to the clicked node's id, not
	    // only to the clicked node. Turning it on sets NOTIFY_ACTIVE and the notifyOn icon.
	    // Turning it off clears the flag and restores the icon named by each node's state. The
	    // tree table is refreshed afterwards.
	    JCheckBoxMenuItem amenu = (JCheckBoxMenuItem)evt.getItem();
	    String id = node.getStamerId();
  	    Collection children = s_model.getChildrenMatched(id);
	    Iterator itr = children.iterator();
	    if(amenu.isSelected())
   	    {			      
			while(itr.hasNext())
			{
			   TreeTableNode n = (TreeTableNode)itr.next();
			   n.NOTIFY_ACTIVE = true;
   	           n.setIcon(SSIMUtility.getImage("notifyOn"));
			}
   	    }
   	    else
   	    {
			while(itr.hasNext())
			{
			   TreeTableNode n2 = (TreeTableNode)itr.next();
		       n2.setIcon(SSIMUtility.getImage(n2.getState())); 
			   n2.NOTIFY_ACTIVE = false;
			}	        			
   		}
		s_view.updateTreeTableUI();	      
	}

}
