package com.zenvono.game.tools;

import java.util.Random;

/**
 * The Random is unseeded, so its sequence differs between runs.
 */
public class RandTool {

	/**
	 * Shared source of random numbers, e.g. the noise of ClipLoader's test sound.
	 */
	public final static Random random = new Random();
	
}
