package landavio.util;

import landavio.Executable;

/**
 * Holds a fixed number of Executables and runs them in order as one Executable.
 */
class ConcurrentExecutable implements Executable
{
	private Executable[] m_execs;
	private int m_nextSlot = 0;
	
	ConcurrentExecutable(int maxLen)
	{
		m_execs = new Executable[maxLen];
		m_nextSlot = 0;
	}
	
	/**
	 * Adding more than maxLen executables throws ArrayIndexOutOfBoundsException.
	 */
	void add(Executable ex) { m_execs[m_nextSlot++] = ex; }
	
	public void execute()
	{
		if (m_nextSlot == 0) return;
		
		// Runs on the caller's thread in add order; an exception skips the rest.
		for (int i = 0; i < m_nextSlot; i++)
		{
			m_execs[i].execute();
		}
	}
}
