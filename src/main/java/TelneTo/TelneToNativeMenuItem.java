package TelneTo;

/**
 * A simple menu item class, similar to that of
 * JMenuItem, which enables us to know what
 * option has been selected and to track it.
 */
public class TelneToNativeMenuItem{

	/**
	 * The text our menu item references.
	 */
	private String text = "";
	
	/**
	 * Read by getEnabledStates when addIcon sends the menu to native code.
	 */
	boolean enabled = true;
	
	public TelneToNativeMenuItem(String s){
		this.text = s;
	}
	
	public String getText(){
		return this.text;
	}
	
	/**
	 * Designate whether we should enable.
	 * Like JMenuItem, this defaults to true
	 * on creation.
	 */
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
}
