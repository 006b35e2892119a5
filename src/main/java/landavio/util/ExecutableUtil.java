/*
 * Packs an array of Executables into at most a given number of ConcurrentExecutable groups,
 * dealing them out round robin; main runs eight test executables through several group sizes.
 */
package landavio.util;

import landavio.Executable;

public class ExecutableUtil
{
	private ExecutableUtil()
	{
	}

	public static Executable[] groupExecutables( Executable[] execs, int maxExecutables )
	{
		if( execs.length <= maxExecutables )
			return execs;

		ConcurrentExecutable[] ret = new ConcurrentExecutable[maxExecutables];
		// Example: 8 executables into 3 groups gives maxDist 3, and the loop places indices 0,3,6
		// / 1,4,7 / 2,5, so no group exceeds that size.
		int maxDist = (execs.length / maxExecutables) + 1;
		int pointer = 0;
		for( int i = 0; i < execs.length; i++ )
		{
			if( pointer == ret.length )
				pointer = 0;

			if( ret[pointer] == null )
			{
				ret[pointer] = new ConcurrentExecutable( maxDist );
			}

			ret[pointer++].add( execs[i] );
		}

		return ret;
	}

	public static void main( String[] args ) throws Exception
	{
		Executable[] execs = {new TestExec(), new TestExec(), new TestExec(), new TestExec(), new TestExec(), new TestExec(), new TestExec()
, new TestExec()};
		test( execs, 9 );
		test( execs, 8 );
		test( execs, 7 );
		test( execs, 3 );
		test( execs, 2 );
		test( execs, 1 );
	}

	static void test( Executable[] execs, int len ) throws Exception
	{
		System.out.println( "Test with groupings of " + len );
		Executable[] grouped = groupExecutables( execs, len );
		for( int i = 0; i < grouped.length; i++ )
		{
			System.out.println( "Execute outer " + i );
			grouped[i].execute();
		}
		System.out.println( "\n" );
	}
}
