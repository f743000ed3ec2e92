package com.zenvono.game.resources.sound;

import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;

/**
 * Maintains a hashmap collection of clips which can be referenced by an integer key.
 * 
 * Allows for one ClipPlayer instance to play multiple clips, turns on and off,resets and
 * manipulates clips in all sorts of ways.
 */
public class ClipPlayer
{
	/**
	 * Created lazily on first getInstance call; the null check is not synchronized, so the first
	 * call should come from a single thread.
	 */
	private static ClipPlayer instance;
	private ConcurrentHashMap<Integer, Clip> existingClips = new ConcurrentHashMap<Integer, Clip>();
	/**
	 * Keys are handed out by pre-incrementing this, so the first clip gets 0 and removed keys are
	 * never reused.
	 */
	private int lastReference = -1;
	
	private ClipPlayer(){}
	
	public static ClipPlayer getInstance()
	{
		if(instance == null)
			instance = new ClipPlayer();
		
		return instance;
	}
	
	public int newClipReference(String name)
	{
		return newClipReference(name, null);
	}
	
	public int newClipReference(String name, ClipListener clipListener)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		// Without an audio device no clip is created and -1 is returned instead of a key; every
		// other method then treats -1 as unknown.
		if(!clipLoader.isAudioDeviceAvailable())
			return -1;
		
		// Locks the counter increment and the map insert together so two callers can never get the
		// same key.
		synchronized (this) {
		
			Clip newClip = clipLoader.createClip(name, clipListener);
			if(newClip == null)
				throw new IllegalArgumentException("Cannot find sound file with the name "+name);
			
			lastReference ++;
			existingClips.put(lastReference, newClip);
			return lastReference;
		}
	}
	
	public void removeClipReference(int clipReference)
	{
		synchronized (this) {
			Clip clip = existingClips.remove(clipReference);
			if(clip != null)
				clip.close();
		}
	}
	
	public boolean play(int clipReference)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
	
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		// Lookups here and in the other methods run without the lock, on a concurrent map, while
		// adding and removing hold it.
		Clip clip = existingClips.get(clipReference);
		if(clip != null)
		{
			clip.start();
			return true;
		}
		return false;
	}
	
	/**
	 * Resets the clip to it's beginning, doesn't play it
	 */
	public boolean resetClip(int clipReference)
	{
		return setFrame(clipReference, 0);
	}
	
	/**
	 * Sets the clip to the given frame, doesn't play it
	 */
	public boolean setFrame(int clipReference, int frame)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		Clip clip = existingClips.get(clipReference);
		if(clip != null)
		{
			clip.setFramePosition(frame);
			return true;
		}
		return false;
	}
	
	/**
	 * Plays until loop is stopped, sound clip source must support looping
	 */
	public boolean loop(int clipReference)
	{
		return loop(clipReference, Clip.LOOP_CONTINUOUSLY);
	}
	
	/**
	 * Plays given number of times, sound clip source must support looping, Clip.LOOP_CONTINUOSLY for infinite loops
	 */
	public boolean loop(int clipReference, int numberOfTimes)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		Clip clip = existingClips.get(clipReference);
		if(clip != null)
		{
			clip.loop(numberOfTimes);
			return true;
		}
		return false;
	}
	
	public void stop(int clipReference)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return;
		
		Clip clip = existingClips.get(clipReference);
		if(clip != null)
		{
			clip.stop();
			// Rewinding after stop means the next play starts from the beginning rather than
			// resuming.
			clip.setFramePosition(0);
		}
	}
	
	public void stopAll()
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return;
		
		// Copies the values first so the loop walks a snapshot rather than the live map.
		Clip[] clips = existingClips.values().toArray(new Clip[existingClips.size()]);
		for (Clip clip : clips) {
			clip.stop();
			clip.setFramePosition(0);
		}
	}
	
	public boolean muteClip(int clipReference)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		BooleanControl muteControl;
		Clip clip = existingClips.get(clipReference);
		if(clip == null)
			return false;
		
		muteControl = (BooleanControl) getControl(clip, BooleanControl.Type.MUTE);
		if(muteControl != null)
		{
			muteControl.setValue(true);
			return true;
		}
		return false;
	}
	
	public boolean unMuteClip(int clipReference)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		BooleanControl muteControl;
		Clip clip = existingClips.get(clipReference);
		if(clip == null)
			return false;
		
		muteControl = (BooleanControl) getControl(clip, BooleanControl.Type.MUTE);
		if(muteControl != null)
		{
			muteControl.setValue(false);
			return true;
		}
		return false;
	}
	
	/**
	 * Controls the rate of the clip, if supported by the underlying mixer.
	 * Factor will be a multiplier of the default rate.
	 */
	public boolean setClipRate(int clipReference, float factor)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		Clip clip = existingClips.get(clipReference);
		if(clip == null)
			return false;
		
		FloatControl rateControl = (FloatControl) getControl(clip, FloatControl.Type.SAMPLE_RATE);
		if(rateControl != null)
		{
			// The factor scales the clip's own frame rate, e.g. 1.5 on a 44100 Hz clip requests
			// 66150 Hz.
			rateControl.setValue(factor * clip.getFormat().getFrameRate());
			return true;
		}
		return false;
	}
	
	public boolean setClipVolume(int clipReference, float factor)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		// Factor is clamped to 0..1 and mapped linearly onto the gain control's range in decibels,
		// e.g. min -80, max 6, factor 0.5 gives -37.
		if(factor < 0f)
			factor = 0f;
		
		if(factor > 1.0f)
			factor = 1.0f;
		
		Clip clip = existingClips.get(clipReference);
		if(clip == null)
			return false;
		
		FloatControl gainControl = (FloatControl) getControl(clip, FloatControl.Type.MASTER_GAIN);
		if(gainControl != null)
		{
			float range = gainControl.getMaximum() - gainControl.getMinimum();
			
			float newValue = range * factor + gainControl.getMinimum();
			gainControl.setValue(newValue);
			return true;
		}
		return false;
	}
	
	/**
	 * Panning, -1.0 fall left, 0.0 middle, 1.0 full right
	 */
	public boolean setClipPanning(int clipReference, float panning)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return false;
		
		if(panning < -1.0f)
			panning = -1.0f;
		
		if(panning > 1.0f)
			panning = 1.0f;
		
		Clip clip = existingClips.get(clipReference);
		if(clip == null)
			return false;
		
		FloatControl panControl = (FloatControl) getControl(clip, FloatControl.Type.PAN);
		if(panControl != null)
		{
			panControl.setValue(panning);
			return true;
		}

		FloatControl balanceControl = (FloatControl) getControl(clip, FloatControl.Type.BALANCE);
		if(balanceControl != null)
		{
			balanceControl.setValue(panning);
			return true;
		}
		return false;
	}
	
	/**
	 * Helper method to see what kind of behavior control a specific clip supports
	 */
	public void printSupportedControls(String name)
	{
		final ClipLoader clipLoader = ClipLoader.getInstance();
		
		if(! clipLoader.isAudioDeviceAvailable())
			return;
		
		// Builds a fresh clip for the key rather than using a stored one; it is never added to
		// the map, and is closed again.
		Clip clip = clipLoader.createClip(name, null);
		if(clip == null)
			return;
		for (Control c : clip.getControls()) {
			System.out.println("Clip '"+name+"' Supports: "+c.toString());
		}
		clip.close();
		
	}
	
	//Gets the control of the the type passed, first checking for nullity of objects
	private Control getControl(Clip clip, Control.Type type)
	{
		return ((clip != null) && (clip.isControlSupported(type))) ? clip.getControl(type) : null;
	}
}
