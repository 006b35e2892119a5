/*
 * Stores every option as a String, converting values with toString on entry, and answers null for
 * keys that were never set.
 */
package landavio.talk;

import java.util.Hashtable;

/** Maintains a hashtable of all pre/set options for the user.
 *  The default options are defined in loadDefaultOptions().
 */
	public class OptionsTable
	{
		Hashtable options = new Hashtable();
		ProfileNode node;
		String root;
		String path;
		String file_name;
		
		public OptionsTable() 
		{}
				
		public OptionsTable(ProfileNode node)
		{
			this.node = node;
		}
		
		public void setProfileNode(ProfileNode node)
		{
			this.node = node;
		}
		
		public String getOption(String key)
		{
			// An absent key gives null, the same as no value at all. The cast holds because
			// setOption only stores strings.
			if (options.containsKey(key))
				return (String) options.get(key);
			return null;
		}
		
		public void setOption(String key, Object value)
		{
			// A null key is ignored, while a null value throws a NullPointerException from
			// toString. An existing key is overwritten.
			if (key != null)
				options.put(key, value.toString());
		}
		
		public Hashtable getOptionsTable()
		{
			// Returns the live table, so changes made through it bypass setOption's String
			// conversion.
			return options;
		}
		
		public void loadDefaultOptions()
		{
			// Overwrites the current values for these keys and leaves other keys untouched. Each
			// notification key maps to a value equal to its own name.
			setOption("audio_notification", "true");
			setOption("generic", "generic");
			setOption("connect", "connect");
			setOption("disconnect", "disconnect");
			setOption("startup", "startup");
			setOption("shutdown", "shutdown");					
			setOption("user_online", "user_online");
			setOption("user_offline", "user_offline");
			setOption("roster_altered", "roster_altered");
			setOption("roster_replaced", "roster_replaced");
			setOption("roster_click", "roster_click");
			setOption("user_status_change", "user_status_change");
			setOption("message_new", "message_new");
			setOption("message_reply", "message_reply");
			setOption("debug", "false");
			setOption("auto_update", "true");
			setOption("roster_name", "nickname");
			setOption("auto_focus", "false");
			setOption("roster_visible", "true");
			
			setOption("view_offline_users", "false");
			setOption("view_tooltips", "true");
			setOption("sounds_jar_path", "sounds.jar");
			
			setOption("window_location_x", "0");
			setOption("window_location_y", "0");
			setOption("window_size_x", "118");
			setOption("window_size_y", "300");
		}
			
	
		public static void main(String[] args)
		{
			
		}
	}
