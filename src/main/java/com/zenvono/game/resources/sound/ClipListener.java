package com.zenvono.game.resources.sound;

public interface ClipListener {
	//Called when the Clip's line fires a START event
	public void clipStarted(String clipName);
	
	//Called when the Clip's line fires a STOP event
	public void clipFinished(String clipName);
	
	/**
	 * Called when the Clip's line fires an OPEN event.
	 */
	public void clipOpened(String clipName);
	
	/**
	 * Called when the Clip's line fires a CLOSE event.
	 */
	public void clipClosed(String clipName);
}
