package landavio.util;

import java.io.PrintStream;

/**
 * A PrintStream which does nothing more than accepting and caching
 * each line given to it, so that a stack trace printed into it
 * can be read back line by line.
 */

class StackGrabber extends PrintStream {
	String[] _theLines = null;
	int _cursor = 0;

	public StackGrabber() {
		super(new NullOutputStream());

		_theLines = new String[15];
	}

	/**
	 * Caches the given line, doubling the buffer when it is full.
	 */

	public void println(String aString) {
		// The buffer grows from 15 lines to 30, then 60, and so on. Only these println overloads
		// are cached; anything else written goes to the NullOutputStream.
		if (_cursor == _theLines.length) {
			String[] newLines = new String[_theLines.length * 2];
			System.arraycopy(_theLines, 0, newLines, 0, _theLines.length);
			_theLines = newLines;
		}

		_theLines[_cursor++] = aString;
	}

	public void println(byte[] bytes) {
		println(new String(bytes));
	}

	public void println(char[] chars) {
		println(new String(chars));
	}

	/**
	 * printStackTrace prints every line through here; only the String
	 * lines (the frames) are cached, as the Throwable's own line was
	 * never captured.
	 */

	public void println(Object anObject) {
		if (anObject instanceof String)
			println((String) anObject);
	}

	/**
	 * Returns the lines cached so far.
	 */

	public String[] getStack() {
		// The copy holds exactly the cached lines, with no null tail.
		String[] ret = new String[_cursor];

		System.arraycopy(_theLines, 0, ret, 0, _cursor);

		return ret;
	}
}
