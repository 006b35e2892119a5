/*
 * Paints a green bracket: solid handles at the left and right ends joined by a thin centred bar.
 * getHeight and getBounds always report HEIGHT, so the panel's slider placement uses 7 whatever
 * size was set. Example: the bar starts at (7-3)/2 = 2 and covers rows 2 to 4.
 */
package landavio.chat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Component used in the chat UI for rendering sign sliders
 * used in requesting signatures.
 */

public class SignSlider extends JPanel {
		
	public static int HEIGHT = 7;
	public static int BAR_THICKNESS = 3;
	public static int HANDLE_WIDTH = 5;	

	public SignSlider() {
		setOpaque(false);
		setForeground(Color.green);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setAutoscrolls(true);
	}
	
	
	public void paint(Graphics g) {
	  super.paint(g);
	  g.setColor(Color.green);
	  Rectangle bounds = getBounds();
	  
	  // draw green double brackets
	  g.fillRect(0, 0, 
	             HANDLE_WIDTH, bounds.height);
	  g.fillRect(0 + bounds.width - HANDLE_WIDTH, 0, 
	             HANDLE_WIDTH, bounds.height);
	  g.fillRect(0 + HANDLE_WIDTH, 0 + (HEIGHT - BAR_THICKNESS) / 2, 
	             bounds.width - (2 * HANDLE_WIDTH), BAR_THICKNESS);
	}
	
	public int getHeight() {
	  return HEIGHT;	
	}
	
	public Rectangle getBounds() {
	  Rectangle d = super.getBounds();
	  d.height = HEIGHT;
	  return d;
	}
  
}
