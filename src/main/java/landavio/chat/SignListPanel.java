/*
 * Shows a list of conversation turns and lets the user mark a contiguous, inclusive range of them
 * with two draggable sliders. The list and the sliders have no layout manager, so setBounds places
 * them. Each slider sits on a cell border picked by a cursor index. While a slider is dragged it
 * moves freely within limits and its cursor is recomputed from its position. On release it snaps
 * back onto a cell border. The cell renderer reads the same two cursors to paint turns inside the
 * range white and the others pale blue. getFirstTurn and getLastTurn hand the chosen range to
 * callers.
 */
package landavio.chat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import landavio.im.SignatureBlock;
import landavio.im.Turn;

public class SignListPanel extends JPanel 
          implements MouseMotionListener, MouseListener {
	/**
	 * Background for turns that fall outside the range between the cursors.
	 */
	static Color s_disabledTextColor = new Color(178, 216, 255);
	public static int HEIGHT = 7;
	public static int BAR_THICKNESS = 3;
	public static int HANDLE_WIDTH = 5;	
	
	public JList m_list;
	public SignSlider m_topSlider;
	public SignSlider m_bottomSlider;
	/**
	 * Index of the first turn in the range, inclusive; starts at 0.
	 */
	private int m_topCursor;
	/**
	 * Index of the last turn in the range, inclusive; kept at or after m_topCursor by the drag
	 * limits.
	 */
	private int m_bottomCursor;	
	private Point m_dragStartPoint;  
    /**
     * Same array the list model is built from, so cursor values index it directly.
     */
    private Turn[] m_turns;
    private boolean m_useSliders;
  private ChatFrame m_chatFrame;
  
	
	public SignListPanel(ChatFrame chatFrame, Turn[] turns) {
		this(chatFrame, turns, true);
	}
	
	/**
	 * When useSliders is false no sliders are created and nothing changes the cursors, so the
	 * range stays the whole list.
	 */
	public SignListPanel(ChatFrame chatFrame, Turn[] turns, boolean useSliders) {
      m_chatFrame = chatFrame;
      m_turns = turns;
      m_useSliders = useSliders;
		m_list = new JList(turns);
		m_list.setOpaque(false);
		// With no layout manager, the children get their positions and sizes only from the
		// setBounds override below.
		setLayout(null);  // no layout manager
		if (useSliders) {
		  m_topSlider = new SignSlider();
		  m_bottomSlider = new SignSlider();
		  m_topSlider.addMouseMotionListener(this);
		  m_bottomSlider.addMouseMotionListener(this);
		  m_topSlider.addMouseListener(this);
		  m_bottomSlider.addMouseListener(this);
		  add(m_topSlider);
		  add(m_bottomSlider);
		}
		m_list.setCellRenderer(new TurnCellRenderer());
		m_topCursor = 0;
		// Starting at the last index puts every turn inside the range at first.
		m_bottomCursor = m_list.getModel().getSize() - 1; 
		add(m_list);
		setAutoscrolls(true);
	}
    
    
	public void paint(Graphics g) {
	  super.paint(g);
	}

	
    /**
     * Cell positions depend on the list's width, because wrapped text changes row heights, so both
     * sliders are re-seated on their cursor's cell border after every resize.
     */
    public void setBounds(int x, int y, int width, int height) {
    	super.setBounds(x, y, width, height);
    	
    	// adjust sub components
    	Insets insets = getInsets();
    	m_list.setBounds(insets.left, insets.top, width - (insets.left + insets.right), height - (insets.top + insets.bottom));
    	if (m_useSliders) {
    	  setSliderToListIndex(m_topSlider, m_topCursor);
    	  setSliderToListIndex(m_bottomSlider, m_bottomCursor);
    	}
    }
    
	/**
	 * Reports the list's full preferred size plus the border insets, so an enclosing scroll pane
	 * can scroll over every turn.
	 */
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		Dimension cd = m_list.getPreferredSize();
		return new Dimension(cd.width + insets.left + insets.right, 
		                      cd.height + insets.top + insets.bottom);
	}

	
	/**
	 * The top slider is centred on the cell's top edge and the bottom slider on its bottom edge.
	 * Example: a cell at y=40 with height 30 and a slider height of 7 puts the top slider at
	 * 40-3=37 and the bottom slider at 40+30-3=67, both shifted by the list's offset.
	 */
	private void setSliderToListIndex(SignSlider slider, int index) {
		// reposition slider onto the top or bottom border of the cell
		
		Rectangle itemBounds = m_list.getCellBounds(index, index);
		// A null result means the index has no cell, and the slider is left where it is.
		if (itemBounds == null)
		  return;   // no cell using the specified index.  sigh.
		   
		// take upper left corner of cell.  by convention
		// this will be the top border of the slider
		Point toLoc = translateFromListPoint(new Point(itemBounds.x, itemBounds.y));
		
		// reset y coord.  top slider is above
		if (slider == m_topSlider) {
		  toLoc.y -= slider.getHeight() / 2;
		} else {
		  toLoc.y += itemBounds.height - slider.getHeight() / 2;
		}

		// snap to box on left
		toLoc.x = 0;
		// The slider spans the panel's full width and keeps its own fixed height.
		slider.setBounds(toLoc.x, toLoc.y, getWidth(), slider.getHeight());
	}
  
	/**
	 * Converts list coordinates to panel coordinates by adding the list's offset, which here
	 * equals the insets; the passed point is changed and returned.
	 */
	private Point translateFromListPoint(Point p) {
		Point listLoc = m_list.getLocation();
		p.translate(listLoc.x, listLoc.y);
		return p; 
	}

	/**
	 * Inverse of translateFromListPoint; also changes the passed point in place.
	 */
	private Point translateToListPoint(Point p) {
		Point listLoc = m_list.getLocation();
		p.translate(-1 * listLoc.x, -1 * listLoc.y);
		return p; 	
		}

	/**
	 * Builds the inclusive run first..last; for example, first=2 and last=4 give [2, 3, 4].
	 */
	private void selectItems(int first, int last) {
		int[] indices = new int[last - first + 1];
		for (int i = 0; i < indices.length; ++i) {
		  indices[i] = first + i;
		}
		m_list.setSelectedIndices(indices);
	}
	
	public Turn getFirstTurn() {
	  return m_turns[m_topCursor];	
	}
	
	public Turn getLastTurn() {
	  return m_turns[m_bottomCursor];	
	}
	
	/**
	 * Moves the dragged slider vertically and keeps at least one slider height between the two
	 * sliders. It then clamps the slider to the list area and updates that slider's cursor at
	 * once, so the highlighting follows the drag on repaint.
	 */
	public void mouseDragged(MouseEvent e) {
		//
		// Make sure new top less than new botomm, 
		// and that both are within list box boundaries
		//  
		Point mousePoint = e.getPoint();
		JComponent src = (JComponent)e.getSource();
						
		// caution.  mouse point is relative to slider.
		// therefore, first normalize with slider coordinates
		Point loc = src.getLocation();
		loc.translate(mousePoint.x, mousePoint.y);
		// Pinning x to 0 lets the slider move only up and down.
		loc.x = 0;
		
		if (src == m_topSlider) {
		    Point bottomLoc = m_bottomSlider.getLocation();
		    // Example: with the bottom slider at y=100 and height 7, the top slider cannot go
		    // below y=93.
		    if (loc.y >= bottomLoc.y - m_bottomSlider.getHeight()) {
		      loc.y = bottomLoc.y - m_bottomSlider.getHeight();
		    }
		} else {
		    Point topLoc = m_topSlider.getLocation();
		    // Mirror limit: the bottom slider stays at least one top-slider height below the top
		    // slider.
		    if (loc.y <= topLoc.y + m_topSlider.getHeight()) {
		      loc.y = topLoc.y + m_topSlider.getHeight();
		    }
		}	
		
		//
		// make sure slider remains within the bounds of
		// the list.  once it passes the 0, or size-1 item,
		// keep the boundary values.
		//
		Rectangle listLoc = m_list.getBounds();
		if (loc.y < listLoc.y) {
		  loc.y = listLoc.y;
		}
		else if (loc.y >= listLoc.y + listLoc.height - 1) {
		  loc.y = listLoc.y + listLoc.height - 1;
		} 
		src.setLocation(loc);
		// Lets an enclosing scroll pane follow the slider when it is dragged past the visible
		// edge.
		scrollRectToVisible(src.getBounds());
		
		// update the range cursor belonging to the dragged slider
		loc = translateToListPoint(loc);
		int index = listPointToListIndex((SignSlider)src, loc);
		if (src == m_topSlider) {
		  m_topCursor = index;
		} else {
		  m_bottomCursor = index;
		}
		repaint();
	}
	
	public void mouseMoved(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {
	}
	
	/**
	 * locationToIndex gives the nearest cell. A top slider past the middle of that cell moves to
	 * the next cell, but not beyond the last one. A bottom slider above the middle moves to the
	 * previous cell, but not below 0. Example: cell 3 spans y 60 to 90 with its middle at 75; a
	 * top slider at y=80 gives 4, and a bottom slider at y=70 gives 2.
	 */
	private int listPointToListIndex(SignSlider slider,  Point p) {
		// round to the nearest begin/end line
		// for top slider, if they drag to cell middle,
		// scoot it down cell
		int index = m_list.locationToIndex(p);
		
		if (slider == m_topSlider) {
		  Rectangle itemBounds = m_list.getCellBounds(index, index);
		  if (p.y > itemBounds.y + (itemBounds.height / 2)
		      && index < m_list.getModel().getSize() - 1) {
		    index++;
		  }
		} else {
		  // bottom : don't permit over shoot Size-1
		  index = Math.min(index, m_list.getModel().getSize() - 1);
		  Rectangle itemBounds = m_list.getCellBounds(index, index);
		  if (p.y < itemBounds.y + (itemBounds.height / 2) && index > 0) {
		    index--;
		  }
		}
		return index;
		
	}
	
	/**
	 * Recomputes the cursor from the slider's final position and snaps the slider exactly onto
	 * that cell's border.
	 */
	public void mouseReleased(MouseEvent e) {
		SignSlider slider = (SignSlider)e.getSource();
		m_dragStartPoint = null;
     
		// round to the nearest begin/end line
		// for top slider, if they drag to cell middle,
		// scoot it down cell
		Point upLoc = slider.getLocation();  
		upLoc = translateToListPoint(upLoc);
		int index = listPointToListIndex(slider, upLoc);
		if (slider == m_topSlider) {
		  m_topCursor = index;
		} else {
		  m_bottomCursor = index;
		}
		setSliderToListIndex(slider, index);
		repaint();
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	/**
	 * One text area is reused for every cell; each call resets its text, colours and size before
	 * it is painted for that row.
	 */
	class TurnCellRenderer extends JTextArea implements ListCellRenderer {
	  	  
	  public TurnCellRenderer() {
		super();
		setLineWrap(true);
		setWrapStyleWord(true);
	    setOpaque(true);
	    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	  }
 
	  public void paintComponent(Graphics g) {
		super.paintComponent(g);
	  }
	  
	  public Component getListCellRendererComponent(JList list,
	  	                                            Object value,   
	                                                int index,      
	                                                boolean isSelected,    
	                                                boolean cellHasFocus   
	  ) {
		try {
		  // turns between the two cursors are highlighted
		  boolean highlighted = index >= SignListPanel.this.m_topCursor && index <= SignListPanel.this.m_bottomCursor;
	      setText(formatTurn((Turn)value));
	      setBackground(highlighted ? Color.white : s_disabledTextColor);
	      setForeground(highlighted ? Color.black : Color.gray);
	      
	      list.getSize();
	      
	      // size the text area so the position of the last character
	      // gives the height needed for the wrapped text
	      setSize(400, 400);   
	      Rectangle lastCharRect = modelToView(getDocument().getLength() - 1);
	      Dimension prefDim = new Dimension(getWidth(), lastCharRect.y + lastCharRect.height);
	      setMaximumSize(prefDim);
	      setPreferredSize(prefDim);
	      setMinimumSize(prefDim);
	      setSize(prefDim);
	      return this;
		} catch (Exception e) {
		  e.printStackTrace();	
		  return null;
	    } 
      }
   
     
	  /**
	   * The requesting principal always gets "Signature Requested". For others, status values 1 to
	   * 5 each append a label, and any other status appends nothing after the prefix.
	   */
	  private void formatSignatureTurn(Turn t, StringBuffer sb) {
        SignatureBlock sigBlock = m_chatFrame.getMessageContainer().getSignatureBlock(t);
	    String pid = t.getSender();
	    if (sigBlock.isRequestor(pid)) {
	    	sb.append("Signature Requested");
	    } else {
	    	switch(sigBlock.getStatus(pid)) {
	    	case 1:
	    	  sb.append("Has Signed");
	    	  break;
	    	case 2:
	    	  sb.append("Declined to Sign");
	    	  break;
	    	case 3:
	    	  sb.append("Signature Invalid");
	    	  break;
	    	case 4:
	    	  sb.append("Left Without Signing");
	    	  break;
	    	case 5:
	    	  sb.append("Hasn't Signed Yet");
	    	  break;
	    	}
	    }
	  }
	  
	  private void formatAttachmentTurn(Turn t, StringBuffer sb) {
	    sb.append("Attached File: ");
	    sb.append(t.getFileName());
	  }
	  
	  
	  /**
	   * Produces "[id] name (time): body". The body is chosen in this order: plain text, then
	   * attachment disposition, then signature, then a default that still shows the text.
	   */
	  private String formatTurn(Turn t) {
        // [turnId] principal_name (time): message
        String principal = m_chatFrame.getDisplayName(t.getSender());
      
        // turn id
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append(Integer.toString(t.getTurnId()));
        sb.append("] ");
      
        // principal
        sb.append(principal);
        sb.append(" (");
       
        // add time
        GregorianCalendar gc = new GregorianCalendar();
        // The timestamp is read as milliseconds since the epoch, as the Date constructor expects.
        gc.setTime(new Date(t.getTimestamp()));
        sb.append(TPMessageRendererBase.formatTime(gc));
        sb.append(")");
        sb.append(": ");
      
        // get message
        if (t.getContentType().equals("text/plain")) {
            sb.append(t.getText());
        } else if ("attachment".equals(t.getDisposition())) {
     	  formatAttachmentTurn(t, sb);
     	} else if (t.isSignature()) {
     		formatSignatureTurn(t, sb);
     	} else { 
          sb.append("Default Text Turn: " + t.getText());
        }
        return sb.toString();
      
      }
    }
  }
