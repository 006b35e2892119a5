package landavio.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class StackUtils {
	/**
	 * Returns a <code>String</code> representation of a
	 * <code>Throwable</code>. This calls
	 * <code>Throwable.printStackTrace()</code> to generate
	 * the trace into a byte stream and then
	 * returns that byte stream as a trimmed <code>String</code>.
	 * If the stack dump fails, <code>toString()</code> of
	 * the <code>Throwable</code> is returned as a fallback.
	 *
	 * @param t A <code>Throwable</code>
	 * @return a <code>String</code> representation.
	 */
	public static String stackToString(Throwable t) {
		return new String(stackToBytes(t)).trim();
	}

	/**
	 * Returns a <code>byte[]</code> representation of a
	 * <code>Throwable</code>. This calls
	 * <code>Throwable.printStackTrace()</code> to print the
	 * text of the exceptions stack into a byte stream and
	 * returns the byte stream.
	 * If the stack dump fails, <code>toString()</code> of
	 * the <code>Throwable</code> is returned as a fallback.
	 *
	 * @param t A <code>Throwable</code>
	 * @return A <code>byte[]</code> representation.
	 */
	public static byte[] stackToBytes(Throwable t) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			t.printStackTrace(pw);
			// PrintWriter buffers its output, so without this flush the byte stream can come back
			// empty.
			pw.flush();
			return baos.toByteArray();
		} catch (Exception ex) {
			// Bytes are encoded here and decoded in stackToString with the platform default
			// charset.
			return t.toString().getBytes();
		}
	}

	/**
	 * Returns a <code>String[]</code> representation of a
	 * <code>Throwable</code>, one element per line, using
	 * <code>StackGrabber</code> and the
	 * <code>Throwable</code>s <code>printStackTrace()</code>.
	 *
	 * @param t a <code>Throwable</code>
	 *
	 * @return a <code>String[]</code> representation of the stack.
	 */

	public static String[] stackToStringArray(Throwable t) {
		StackGrabber grabber = new StackGrabber();
		t.printStackTrace(grabber);
		return grabber.getStack();
	}

	/**
	 * Maps the current state of the stack, and returns it as a
	 * <code>String[]</code> with each element holding a line of
	 * the trace, without the first line.
	 * This is just a convenience method to provide access
	 * to the current stack without resorting to a Throwable.
	 *
	 * @return An array of strings, each of which represents
	 *         a line in the stack trace
	 */
	public static String[] currentStack() {
		return currentStack(1);
	}


	public static String currentStackString() {
		String[] current = currentStack();
		// Lines are joined with the platform separator, or "\r\n" if the property is unset.
		String sep = System.getProperty("line.separator", "\r\n");
		StringBuffer ret = new StringBuffer();
		// Assumes the stack holds at least one line.
		ret.append(current[0]);
		for (int i=1; i<current.length; i++)
			ret.append(sep + current[i]);
		return ret.toString();
	}

	/**
	 * Maps the current state of the stack, and returns it as a
	 * <code>String[]</code> with each element holding a line of
	 * the trace.<br>
	 * This is just a convenience method to provide access
	 * to the current stack without resorting to a Throwable.
	 * The first <code>callsAway</code> lines of the trace are dropped.
	 *
	 * @param callsAway The number of leading lines of the trace to filter out
	 * @return An array of strings, each of which represents
	 *         a line in the stack trace.
	 */
	public static String[] currentStack(int callsAway) {
		// callsAway must lie between 0 and the number of lines; a larger value makes the array
		// size negative and throws.
		String thisStack[] = stackToStringArray(new Throwable().fillInStackTrace());
		String ret[] = new String[thisStack.length - callsAway];
		System.arraycopy(thisStack, callsAway, ret, 0, thisStack.length - callsAway);
		return ret;
	}

	/**
	 * Returns the line at the given index of the array
	 * returned by currentStack().
	 */
	public static String methodSignature(int callsFromHere) {
		// The index counts from the array returned by currentStack(), which includes the frames of
		// these helper methods themselves.
		return currentStack()[callsFromHere];
	}

	public static String methodSignature() {
		// Lines 0 to 2 are currentStack(), methodSignature(int) and this method, so 3 is the caller.
		return methodSignature(3);
	}

	/**
	 * Runs a short chain of nested calls so the printed stack shows several frames.
	 */
	public static void main(String args[]) {
		startStackDump();
	}

	private static void startStackDump() {
		dumpStackChain();
	}

	private static void dumpStackChain() {
		printCurrentStack();
	}

	private static void printCurrentStack() {
		String stack[] = currentStack();
		System.out.println("About to print stack");
		for (int i=0; i<stack.length; i++) {
			System.out.println(stack[i]);
		}
		System.out.println("Done with stack");
	}
}
