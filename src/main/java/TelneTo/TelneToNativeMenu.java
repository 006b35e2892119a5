package TelneTo;

import java.util.Vector;

/**
 * Represents a native menu which is rendered by the OS.
 */
public class TelneToNativeMenu{
	
	/*
	 * The default menu item.
	 */
	TelneToNativeMenuItem defaultItem =
		null;
	
	/*
	 * Stores all our menu items.
	 */
	Vector items =
		new Vector();
	
	/*
	 * A convenience variable to denote
	 * a menu item separator.
	 */
	static Object SEPARATOR =
		new Object();
	
	/**
	 * Stores the native menu listeners.
	 */
	Vector listeners =
		new Vector();
	
	/**
	 * Creates a new instance of TelneToNativeMenu.
	 */
	public TelneToNativeMenu(){
		
	}
	
	/**
	 * Sets the default menu item.
	 */
	public void setDefaultMenuItem(TelneToNativeMenuItem item){
		this.defaultItem = item;
	}
	
	/*
	 * Returns the index of our default item.
	 * JNI makes this easier with integers...
	 */
	int indexOfDefaultItem(){
		
		for(int i=0; i<this.items.size(); i++){
			Object obj = this.items.get(i);
			if(obj instanceof TelneToNativeMenuItem){
				TelneToNativeMenuItem mi =
					(TelneToNativeMenuItem)obj;
				// TelneToNativeMenuItem does not override equals, so this matches the same instance.
				// The index counts separators, and the result is -1 when the default is null or
				// was never added.
				if(mi != null && mi.equals(this.defaultItem))
					return i;
			}
				
		}
		
		return -1;
		
	}
	
	/*
	 * Returns the item texts, with null
	 * for separators.
	 */
	String[] getTexts(){
		
		// One entry per item, separators included, so indexes line up with getEnabledStates and
		// indexOfDefaultItem.
		String[] texts =
			new String[this.items.size()];
		
		for(int i=0; i<texts.length; i++){
			Object obj = this.items.get(i);
			if(obj instanceof TelneToNativeMenuItem)
				texts[i] = ((TelneToNativeMenuItem)obj).getText();
			else
				texts[i] = null; // Separator
		}
		
		return texts;
		
	}
	
	boolean[] getEnabledStates(){
		
		boolean[] states =
			new boolean[this.items.size()];
		
		for(int i=0; i<states.length; i++){
			Object obj = this.items.get(i);
			if(obj instanceof TelneToNativeMenuItem)
				states[i] = ((TelneToNativeMenuItem)obj).enabled;
			else
				states[i] = false;
		}
		
		return states;
	}
	
	public void add(TelneToNativeMenuItem item){
		this.items.add(item);
	}
	
	public void add(String text){
		this.add(new TelneToNativeMenuItem(text));
	}
	
	public void addSeparator(){
		// Every separator is the same shared SEPARATOR instance.
		this.items.add(SEPARATOR);
	}
	
	/**
	 * Adds a listener to handle actions when
	 * they are selected.
	 */
	public void addListener(TelneToNativeMenuListener l){
		this.listeners.add(l);
	}
	
	/**
	 * Removes a menu listener, preventing notifications.
	 */
	public void removeListener(TelneToNativeMenuListener l){
		this.listeners.remove(l);
	}
	
	/*
	 * Dispatches an action command to
	 * any hooked native menu listeners.
	 * The index is 1-based.
	 */
	void dispatchAction(int index){
		
		// The index counts separators. An index of 0 or past the end throws
		// ArrayIndexOutOfBoundsException, and one that lands on a separator throws
		// ClassCastException.
		TelneToNativeMenuItem item = 
			(TelneToNativeMenuItem)(this.items.get(index - 1));
		
		// Listeners are called in the order they were added.
		for(int i=0; i< this.listeners.size(); i++){
			(
			(TelneToNativeMenuListener)(
				this.listeners.get(i)
			)).actionPerformed(item);
		}
		
	}//end of dispatchAction()
	
}
