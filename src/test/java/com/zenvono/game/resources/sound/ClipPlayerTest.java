/*
 * Tests ClipPlayer's integer references against the shared list and Events recorder from
 * ClipLoaderTest. It checks that references are issued in sequence. It checks that play, loop,
 * reset and setFrame return true only while a reference is registered and false once it is
 * removed. It also checks that panning is offered only to the two-channel clip.
 */
package com.zenvono.game.resources.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClipPlayerTest {

	/**
	 * The player is a singleton, so references are counted across all tests, and only two adjacent
	 * calls are compared.
	 */
	private final ClipPlayer player = ClipPlayer.getInstance();

	@BeforeClass
	public static void loadSounds() throws ClipException {
		ClipLoaderTest.loadSounds();
	}

	@Test
	public void referencesAreConsecutive() {
		int first = player.newClipReference("beep");
		assertEquals(first + 1, player.newClipReference("beep"));
		// Each test removes its references so clips do not pile up in the shared player.
		player.removeClipReference(first);
		player.removeClipReference(first + 1);
		try {
			player.newClipReference("unknown");
			fail("unknown key referenced");
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void playsLiveReferencesOnly() throws Exception {
		ClipLoaderTest.Events events = new ClipLoaderTest.Events();
		// Each start is on a fresh clip, as the JDK's clip may miss a start that closely follows a stop.
		int played = player.newClipReference("beep", events);
		int stopped = player.newClipReference("chime", events);
		int ref = player.newClipReference("chime", events);
		// These opened events arrive when the references are created, before anything plays.
		events.expect("opened beep");
		events.expect("opened chime");
		events.expect("opened chime");
		assertTrue(player.play(played));
		events.expect("started beep");
		events.expect("finished beep");
		// A looping clip fires no STOP event of its own, so these come from stop and stopAll.
		assertTrue(player.loop(stopped));
		events.expect("started chime");
		player.stop(stopped);
		events.expect("finished chime");
		assertTrue(player.loop(ref));
		events.expect("started chime");
		player.stopAll();
		events.expect("finished chime");
		// stopAll leaves references registered, so reset and seeking still succeed.
		assertTrue(player.resetClip(ref));
		assertTrue(player.setFrame(ref, 100));
		player.removeClipReference(played);
		player.removeClipReference(stopped);
		player.removeClipReference(ref);
		// Once removed, a reference is refused by every call with false rather than an exception.
		assertFalse(player.play(ref));
		assertFalse(player.loop(ref));
		assertFalse(player.resetClip(ref));
		assertFalse(player.setFrame(ref, 0));
	}

	@Test
	public void controlsFollowTheClipsChannels() {
		int stereo = player.newClipReference("chime");
		int mono = player.newClipReference("beep");
		assertTrue(player.muteClip(stereo));
		assertTrue(player.unMuteClip(stereo));
		assertTrue(player.setClipVolume(stereo, 0.5f));
		assertTrue(player.setClipPanning(stereo, -0.5f));
		// The mono beep has no pan control, so panning it fails.
		assertFalse(player.setClipPanning(mono, -0.5f));
		player.removeClipReference(stereo);
		player.removeClipReference(mono);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is captured to read the printed controls, and the finally block restores
		// it even if printing throws.
		PrintStream console = System.out;
		System.setOut(new PrintStream(out));
		try {
			player.printSupportedControls("chime");
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("Clip 'chime' Supports: Pan"));
	}
}
