/*
 * Keeps an ordered list of animation frames, each either a loaded image or a file path with its
 * own delay. While disabled is true, every add and clear call returns false and leaves the list as
 * it is. getIcon and getIconCount let code in the package read frames by index.
 */
package TelneTo;

import java.awt.Image;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * A class for setting up TelneTo icon animations.
 * This can be used with the TelneToIcon class to create
 * animated icons.
 */
public class IconAnimation {

	Vector icons = new Vector();

	boolean disabled = false;

	static class AnimationIcon{

		public static final int TYPE_IMAGE = 1;
		public static final int TYPE_FILE= 0;

		public String filePath;
		public Image image;
		public int type;

		// Delay between frames
		public int delay;

		AnimationIcon(){
			this.filePath = "";
			this.type = 1;
			// Image frames keep this -1, since only the file branch of addIcon sets a delay.
			this.delay = -1;
		}

	}

	public boolean clearIcons(){
		if(this.disabled) return false;
		this.icons.clear();
		return true;
	}

	public boolean addIcon(Image img){
		if(this.disabled) return false;
		AnimationIcon ai = new AnimationIcon();
		ai.type = AnimationIcon.TYPE_IMAGE;
		ai.image = img;
		this.icons.add(ai);
		return true;
	}

	public boolean addIcon(ImageIcon icon){
		return addIcon(icon.getImage());
	}

	public boolean addIcon(String filePath, int filetype){
		return addIcon(filePath, filetype, 0);
	}

	public boolean addIcon(String filePath, int filetype, int delay){
		if(this.disabled) return false;
		AnimationIcon ai = new AnimationIcon();
		// Java-supported files load into an Image at once and drop the delay; any other type, such
		// as ICO, is stored as a path with its delay.
		if(filetype == ImageFileType.JAVA_SUPPORTED){
			ImageIcon ii = new ImageIcon(filePath);
			Image img = ii.getImage();
			ai.image = img;
			ai.type = AnimationIcon.TYPE_IMAGE;
			this.icons.add(ai);
		}else{
			ai.filePath = filePath;
			ai.type = AnimationIcon.TYPE_FILE;

			// Delay between frames
			ai.delay = delay;
			this.icons.add(ai);
		}
		return true;
	}

	AnimationIcon getIcon(int i){
		// Throws for an index outside 0 to getIconCount() minus 1.
		return (AnimationIcon)this.icons.get(i);
	}

	int getIconCount(){
		return this.icons.size();
	}

}
