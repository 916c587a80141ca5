/*
 * Prints messages to configurable streams when their numeric level is at or below the shared
 * static level, which starts at 10 so every message shows.
 */
package org.callavik.HIPIE.utils;

import java.io.PrintStream;

public class Trace
{

	public static enum TraceLevel
	{

		ERROR(1),
		WARNING(3),
		INFO(5),
		DEBUG(8),
		TRACE(10);
		
		private int value;
		
		private TraceLevel(int value)
		{
			this.value = value;
		}
		
	} 
	
	public static PrintStream infoout = System.out;
	public static PrintStream warnout = System.out;
	public static PrintStream errorout = System.err;
	

	public static void setLevel (TraceLevel t)
	{
	
		// A null level keeps only errors.
		if(t == null)
			level = TraceLevel.ERROR.value;
		else
			level = t.value;
	}
	
	public static int level = TraceLevel.TRACE.value; 
	
	public static void T(String s, int l)
	{
		if( l > level)
			return;
		// Routing goes by exact value: 1 goes to errorout, 3 to warnout, anything above 3 to
		// infoout; a level such as 2 passes the threshold yet matches no branch and prints
		// nothing.
		if(l == TraceLevel.ERROR.value )
			errorout.println(s);
		else if(l == TraceLevel.WARNING.value)
			warnout.println(s);
		else if(l >TraceLevel.WARNING.value)
		{
			
			infoout.println(s);
		}
	}
	
	public static void T(String s, TraceLevel l)
	{
		// A null TraceLevel drops the message.
		if(l != null)
			T(s, l.value);
	}
	
	public static void T10(String s)
	{
		T(s, TraceLevel.TRACE);
	}
	
	public static void T5(String s)
	{
		T(s, TraceLevel.INFO);
	}
	
	public static void T1(String s)
	{
		T(s, TraceLevel.ERROR);
	}

	
	public static void Error(String s)
	{
		T(s, TraceLevel.ERROR);
	}

	public static void Warning(String s)
	{
		T(s, TraceLevel.WARNING);
	}
	
	public static void Info(String s)
	{
		T(s, TraceLevel.INFO);
	}
	
	public static void Debug(String s)
	{
		T(s, TraceLevel.DEBUG);
	}
	
	public static void Trace(String s)
	{
		T(s, TraceLevel.TRACE);
	}
}
