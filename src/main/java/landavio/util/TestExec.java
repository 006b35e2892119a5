/*
 * An Executable whose execute prints a number taken from a shared counter when it was constructed.
 */
package landavio.util;

import landavio.Executable;

class TestExec implements Executable {
	String name;
	static int s_id = 0;

	public TestExec()
	{
		name = "" + s_id++;
	}
	public void execute() {
		System.out.println(name);
	}
}
