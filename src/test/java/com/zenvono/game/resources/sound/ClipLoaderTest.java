/*
 * Tests the ClipLoader singleton against lists on the classpath. It checks loading, creating clips
 * by key, rejecting bad lists, relaying line events with the key, reporting durations, and
 * releasing lines after a load. Every test needs the shared list loaded first, and a static flag
 * makes that load happen once per JVM. The Events recorder turns listener callbacks into strings
 * in a queue, so a test can wait for them in order.
 */
package com.zenvono.game.resources.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs on the sound card's stand-in, stubs/asound.conf, which the pom hands to the tests.
public class ClipLoaderTest {

	/**
	 * ClipPlayerTest also calls loadSounds, so this flag, read under the class lock, keeps the
	 * second test class from loading the same keys again.
	 */
	private static boolean loaded;

	// The loader is a singleton that refuses a key twice, so the test list is loaded once per run.
	@BeforeClass
	public static synchronized void loadSounds() throws ClipException {
		if(!loaded) {
			ClipLoader.getInstance().load("/sounds/sounds.txt");
			loaded = true;
		}
	}

	@Test
	public void loadsListAndCreatesClips() throws Exception {
		ClipLoader loader = ClipLoader.getInstance();
		assertTrue(loader.isAudioDeviceAvailable());
		Clip beep = loader.createClip("beep");
		Clip chime = loader.createClip("chime");
		assertNotNull(beep);
		AudioFormat format = chime.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(16, format.getSampleSizeInBits());
		assertTrue(format.isBigEndian());
		beep.close();
		chime.close();
		// An unknown key gives null rather than an exception.
		assertNull(loader.createClip("unknown"));
	}

	@Test
	public void badListsThrowClipException() {
		for(String list : new String[] {"malformed", "duplicate", "missing"}) {
			try {
				// fail throws an AssertionError, not a ClipException, so a list that loads escapes
				// the catch and fails the test.
				ClipLoader.getInstance().load("/sounds/" + list + ".txt");
				fail(list + " loaded");
			} catch(ClipException expected) {
			}
		}
	}

	@Test
	public void relaysLineEventsWithKey() throws Exception {
		Events events = new Events();
		Clip clip = ClipLoader.getInstance().createClip("beep", events);
		// Opened comes first because createClip opens the line before returning, even before start
		// is called.
		events.expect("opened beep");
		clip.start();
		events.expect("started beep");
		events.expect("finished beep");
		clip.close();
		events.expect("closed beep");
	}

	@Test
	public void durationIsClipLength() {
		assertEquals(0.25, ClipLoader.getInstance().getClipDuration("beep"), 0.001);
		// -1 is the duration reported for a key that was never loaded.
		assertEquals(-1.0, ClipLoader.getInstance().getClipDuration("unknown"), 0.0);
	}

	@Test
	public void rootListLoadsAndReleasesItsLines() throws ClipException {
		// Counting before the load lets the final check prove that loading /root.txt closes every
		// line it opened, whatever other tests left open.
		int open = openLines();
		ClipLoader.getInstance().load("/root.txt");
		assertEquals(0.25, ClipLoader.getInstance().getClipDuration("root"), 0.001);
		assertEquals(open, openLines());
	}

	// Each open clip holds a source line of its mixer.
	private static int openLines() {
		int lines = 0;
		for(Mixer.Info info : AudioSystem.getMixerInfo()) {
			lines += AudioSystem.getMixer(info).getSourceLines().length;
		}
		return lines;
	}

	static class Events implements ClipListener {
		/**
		 * Callbacks may arrive on another thread, so a blocking queue carries them, and a timed
		 * poll gives null instead of hanging when an event never comes.
		 */
		private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

		public void clipStarted(String clipName) { seen.add("started " + clipName); }
		public void clipFinished(String clipName) { seen.add("finished " + clipName); }
		public void clipOpened(String clipName) { seen.add("opened " + clipName); }
		public void clipClosed(String clipName) { seen.add("closed " + clipName); }

		// Waits some seconds at most for the next event.
		void expect(String event) throws InterruptedException {
			assertEquals(event, seen.poll(5, TimeUnit.SECONDS));
		}
	}
}
