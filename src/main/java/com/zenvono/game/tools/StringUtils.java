package com.zenvono.game.tools;

public class StringUtils {

	/**
	 * Platform line separator, e.g. "\n" or "\r\n", for text written out.
	 */
	public final static String nl = System.getProperty("line.separator"); //System specific new line 
	public final static String tab = "\t";
	
}
