/*
 * A checked exception the clip loader throws for list, file and line failures, built from a
 * message, a cause, or both.
 */
package com.zenvono.game.resources.sound;

public class ClipException extends Exception {

	public ClipException() {
		super();
	}

	public ClipException(String msg) {
		super(msg);
	}

	public ClipException(Throwable throwable) {
		super(throwable);
	}

	public ClipException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
	
}
