/*
 * Loads named sound clips from classpath resources into memory and hands out freshly opened Java
 * Sound Clips on request. A single lazily created instance first probes the mixers with a short
 * test sound and records whether a default output line works. load reads a list of "[name;file]"
 * lines, decodes each file (converting µ-law and A-law to signed PCM), and keeps the bytes and
 * format under the name. createClip opens a new Clip from those bytes on each call. When given a
 * ClipListener, it registers this object as the Clip's LineListener, so update relays open, start,
 * stop and close events by clip name until the Clip closes.
 */
package com.zenvono.game.resources.sound;

import com.zenvono.game.tools.RandTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class ClipLoader implements LineListener {
    
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static ClipLoader instance;
	
	/**
	 * Decoded clip data keyed by list name; filled by load and read by createClip and
	 * getClipDuration.
	 */
	private HashMap<String, ClipData> clipMap;
	
	//Used to associate ClipListeners with the clips from where there are coming from
	private ConcurrentHashMap<Clip, ClipListenerData> clipListeners;
	
	/**
	 * Prefix that load puts before every file name from the list; it follows the list path most
	 * recently passed to load.
	 */
	private String soundResourceFolder;
	
	/**
	 * Result of the default-line test run at construction; nothing rechecks it later.
	 */
	private boolean audioDeviceAvailable;
   
	/**
	 * Tries each mixer in turn until one can open an 8 kHz, 8-bit, mono, signed, little-endian
	 * line and play the test bytes. On that first success it sets the four line properties to the
	 * mixer's class name and stops; a mixer that throws sends the loop on to the next one.
	 */
	private ClipLoader() {
		clipMap = new HashMap<String, ClipData>();
		clipListeners = new ConcurrentHashMap<Clip, ClipListenerData>();
		
		//Look for a Mixer that may be able to support sound
		Mixer.Info[] inf = AudioSystem.getMixerInfo();
		
		SourceDataLine dataLine = null;
		
		for(Mixer.Info i : inf) {
			try {
				Mixer mixer = AudioSystem.getMixer(i);
				AudioFormat af = new AudioFormat(8000.0f, 8, 1, true, false);
				dataLine = AudioSystem.getSourceDataLine(af, i);
				testSound(dataLine, af);
				
				System.setProperty("javax.sound.sampled.Clip", mixer.getClass().getCanonicalName());
				System.setProperty("javax.sound.sampled.Port", mixer.getClass().getCanonicalName());
				System.setProperty("javax.sound.sampled.SourceDataLine", mixer.getClass().getCanonicalName());
				System.setProperty("javax.sound.sampled.TargetDataLine", mixer.getClass().getCanonicalName());
			} catch (LineUnavailableException ex) {
				System.out.println("Can't get " + i.getName() + " " + ex.getMessage());
				continue;
			} catch (IllegalArgumentException ex) {
				System.out.println(i.getName() + " is unsupported: " + ex.getMessage());
				continue;
			} finally {
				// Runs on success and failure alike, so the probe line is released before the next
				// mixer or the break.
				if(dataLine != null) {
					dataLine.close();
				}
			}
			// Reached only when no exception was thrown, since both catch blocks continue.
			break;
		}
		
		// Runs even when no mixer passed, and tests the default line separately from the loop
		// above.
		checkAudioDeviceAvailable();
	}
	
	/**
	 * Prints the four line properties; any property that was never set prints as null.
	 */
	private void printSoundDetails() {
		System.out.println("javax.sound.sampled.Clip: " + System.getProperty("javax.sound.sampled.Clip"));
		System.out.println("javax.sound.sampled.Port: " + System.getProperty("javax.sound.sampled.Port"));
		System.out.println("javax.sound.sampled.SourceDataLine: " + System.getProperty("javax.sound.sampled.SourceDataLine"));
		System.out.println("javax.sound.sampled.TargetDataLine: " + System.getProperty("javax.sound.sampled.TargetDataLine"));
	}
    
	/**
	 * Plays ms * 8 random bytes, which at 8000 one-byte frames per second is 1 ms of sound. open
	 * throws LineUnavailableException when the line can't be taken, and callers treat that as the
	 * failure signal.
	 */
	private void testSound(SourceDataLine source, AudioFormat af) throws LineUnavailableException {
		final int ms;
		final byte[] buf;
		
		ms = 1;
		buf = new byte[ms * 8];
		for (int i = 0; i < buf.length; i++) {
			// nextInt(127) yields 0 to 126, so every sample is non-negative when read as signed
			// 8-bit.
			buf[i] = (byte) RandTool.random.nextInt(127);
		}
		
		source.open(af);
		source.start();
		source.write(buf, 0, buf.length);
		// drain blocks until the written bytes have played, so the test finishes before the caller
		// closes the line.
		source.drain();
	}
	
	/**
	 * A LineUnavailableException, or an IllegalArgumentException when no line matches the format,
	 * clears the flag.
	 */
	private void checkAudioDeviceAvailable() {
		SourceDataLine source = null;
		try {
			AudioFormat af = new AudioFormat(8000.0f, 8, 1, true, false);
			// Asks AudioSystem for any line matching the format rather than a line from a chosen
			// mixer.
			source = AudioSystem.getSourceDataLine(af);
			
			testSound(source, af);
			
			// Set only when opening, writing and draining all returned normally.
			audioDeviceAvailable = true;
		
		} catch(LineUnavailableException ex) {
			audioDeviceAvailable = false;
		} catch(IllegalArgumentException ex) {
			audioDeviceAvailable = false;
		} finally {
			if(source != null) {
				source.close();
			}
		}
	}
	
	public boolean isAudioDeviceAvailable() {
		return this.audioDeviceAvailable;
	}
    
    /**
     * Lazily builds the single loader; only the first call runs the mixer probe and the device
     * check.
     */
    public static ClipLoader getInstance() {
        if(instance == null) {
            instance = new ClipLoader();
        }
        return instance;
    }
	
	/**
	 * Reads a sound list resource and loads every clip it names into the map. A failing line
	 * throws ClipException and stops the read, but clips loaded from earlier lines stay in the
	 * map.
	 */
	public void load(String soundListLocation) throws ClipException {
		InputStream in = null;
		try {
			//If the soundListLocation includes a folder path reference,
			//use that as the root folder for all of the sound resources as well
			if(soundListLocation.lastIndexOf('/') >= 0) {
				// For "/sounds/list.txt" the folder becomes "/sounds/", so "boom.wav" resolves to
				// "/sounds/boom.wav". A path whose only slash is at index 0 gets the root folder "/".
				soundResourceFolder = soundListLocation.substring(0, soundListLocation.lastIndexOf('/')) + "/";
			}
			else {
				// With no slash, file names are resolved the same way as the list itself, relative
				// to this class's package.
				soundResourceFolder = "";
			}
			
			in = getClass().getResourceAsStream(soundListLocation);
			// getResourceAsStream returns null rather than throwing when the resource is absent.
			if(in == null) {
				throw new ClipException("Sound list not found: " + soundListLocation);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String line;
			//Each line is "[key;filename.ext]"
			Pattern linePattern = Pattern.compile("^\\[([ a-zA-Z0-9_\\-\\.][ a-zA-Z0-9_\\-\\.]*);([ a-zA-Z0-9_\\-\\.][ a-zA-Z0-9_\\-\\.]*)\\]\\s*$");
			while( (line = br.readLine()) != null ) {
				//Skip blank lines
				if( line.length() == 0 ) {
					continue;
				}
				//Ignore comments as well
				if( line.startsWith("//") ) {
					// Only lines with // at the first character count as comments; an indented
					// comment fails the pattern below.
					continue;
				}
					
				// The pattern must match the whole line: no leading spaces, then one or more
				// spaces, letters, digits, underscores, hyphens or dots on each side of the
				// semicolon, then optional trailing whitespace. "[boom;boom.wav]" gives name
				// "boom" and file "boom.wav"; "[boom]" throws.
				Matcher lineMatcher = linePattern.matcher(line);
				if( !lineMatcher.matches() ) {
					throw new ClipException("Failed to parse clip info: " + line);
				}

				String name = lineMatcher.group(1);
				// Checked before loading, so a duplicate name throws without decoding the file.
				if(clipMap.containsKey(name)) {
					throw new ClipException("Error loading clip: name '" + name + "' already exists");
				}
				
				String filename = lineMatcher.group(2);
				// loadClip throws rather than returning null on failure, so each line either adds
				// one entry or ends the load.
				addClipToMap(name, loadClip(name, soundResourceFolder + filename));
			}
		} catch (IOException ex) {
			// Read errors are wrapped here; ClipExceptions thrown above propagate unchanged and
			// still pass through finally.
			throw new ClipException(ex);
		} finally {
			if (in != null) {
				// Close errors are ignored so they can't replace the result or an exception from
				// the try block.
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Behaves as createClip(name, null), so no events are reported.
	 */
	public Clip createClip(String name) {
		return createClip(name, null);
	}
	
	/**
	 * Each call opens a new Clip holding its own line, which the caller must close to free it.
	 * Returns null for an unknown name or when no line can be had.
	 */
	public Clip createClip(String name, ClipListener listener) {
		if(!clipMap.containsKey(name)) {
			return null;
		}
		
		final ClipData data = clipMap.get(name);
		
		try {
			Clip clip = data.produceClip();
			if(listener != null) {
				// The map keeps a reference to every listened Clip until the Clip closes.
				clipListeners.put(clip, new ClipListenerData(name, listener));
				clip.addLineListener(this);
				// The Clip opened before the listener was added, so its opening is relayed here.
				listener.clipOpened(name);
			}
			return clip;
		} catch (LineUnavailableException ex) {
			return null;
		}
	}
	
	//Returns -1.0 if the clip couldn't be found
	public double getClipDuration(String name) {
		if(!clipMap.containsKey(name)) {
			return -1.0;
		}
		
		// Opens a full Clip only to measure it, then closes it.
		try {
			Clip clip = clipMap.get(name).produceClip();
			if(clip == null) {
				return -1.0;
			}
			double duration = getClipDuration(clip);
			clip.close();
			return duration;
		} catch (LineUnavailableException ex) {
			return -1.0;
		}
	}
	
	/**
	 * Seconds = frames / frames per second; 2000 frames at 8000 fps gives 0.25.
	 */
	public double getClipDuration(Clip clip) {
		return clip.getFrameLength() / clip.getFormat().getFrameRate();
	}
	
    /**
     * The checks run in order (null data, null name, then duplicate name), and each one throws
     * ClipException.
     */
    private void addClipToMap(String name, ClipData clipData) throws ClipException {
        if(clipData == null) {
            throw new ClipException("Error adding clip to map: clip data is null");
        } else if(name == null) {
            throw new ClipException("Error adding clip to map: name is null");
        } else if(clipMap.containsKey(name)) {
            throw new ClipException("Error adding clip to map: name '" + name + "' already exists");
        } else {
            clipMap.put(name, clipData);
        }
    }
    
    /**
     * Reads a whole audio resource into memory and checks that a Clip can be opened from it. A
     * missing resource, an unreadable file, an unsupported format or an unavailable line each
     * surfaces as ClipException.
     */
    private ClipData loadClip(String name, String location) throws ClipException {
        AudioInputStream stream = null;
		ByteArrayOutputStream outStream = null;
		AudioFormat format;
        try {
            URL resource = getClass().getResource(location);
            
            if (resource != null) {
				stream = AudioSystem.getAudioInputStream(resource);
				format = stream.getFormat();
				// µ-law and A-law are decoded to signed PCM through a converting stream before
				// reading; other encodings are read as they are.
				if(format.getEncoding() == AudioFormat.Encoding.ULAW || format.getEncoding() == AudioFormat.Encoding.ALAW) {
					format = convertToPCMFormat(format);
					stream = AudioSystem.getAudioInputStream(format, stream);
				}
			} else {
				// A missing resource throws here with the same message as an unsupported format.
				throw new ClipException("Unsupported clip format: " + location);
			}
			
			int bytesPerFrame = format.getFrameSize();
			// Treating an unspecified frame size as 1 keeps the buffer size positive.
			if(bytesPerFrame == AudioSystem.NOT_SPECIFIED) {
				bytesPerFrame = 1;
			}
			
			outStream = new ByteArrayOutputStream();
			
			//Read the data in 1024 frame intervals
			int numBytes = 1024 * bytesPerFrame;
			// With 16-bit mono frames of 2 bytes, the buffer is 2048 bytes.
			byte[] audioBytes = new byte[numBytes];
			
			int bytesRead = 0;
			
			// read returns -1 at end of stream; a 0-byte read writes nothing and the loop reads
			// again.
			while( (bytesRead = stream.read(audioBytes)) > -1 ) {
				outStream.write(audioBytes, 0, bytesRead);
			}
			
			outStream.flush();
			
			byte[] totalByteArray = outStream.toByteArray();

			DataLine.Info info = new DataLine.Info(Clip.class, format);
			
			// Rejects formats that no installed mixer offers as a Clip, before any line is
			// requested.
			if(!AudioSystem.isLineSupported(info)) {
				throw new ClipException("Unsupported clip format: " + location);
			}
			
			// The stored bytes are already decoded, so each later Clip opens without re-reading
			// the resource.
			ClipData data = new ClipData(totalByteArray, format, info);
			
			//Try loading the clip, to see if it works, and release its line again
			data.produceClip().close();
			
			return data;
            
        } catch (UnsupportedAudioFileException ex) {
            throw new ClipException("UnsupportedAudioFileException for Clip '" + location + "'", ex);
        } catch (IOException ex) {
            throw new ClipException("IOException for Clip '" + location + "'", ex);
        } catch (LineUnavailableException ex) {
            throw new ClipException("LineUnavailableException for Clip '" + location + "'", ex);
		} finally {
			// Each close has its own try, so a failure closing the audio stream still lets the
			// byte stream close.
			try {
				if(stream != null) {
					stream.close();
				}
			} catch(IOException ex) {}
			try {
				if(outStream != null) {
					outStream.close();
				}
			} catch(IOException ex) {}
		}
    }
	
	/**
	 * Builds a big-endian signed PCM format with twice the sample size and twice the frame size.
	 * An 8 kHz, 8-bit, mono µ-law input becomes 16-bit samples in 2-byte frames at the same rate
	 * and channel count.
	 */
	private AudioFormat convertToPCMFormat(AudioFormat format) {
        format = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                format.getSampleRate(),
                format.getSampleSizeInBits() * 2,
                format.getChannels(),
                format.getFrameSize() * 2,
                format.getFrameRate(),
                true);
		return format;
	}
	
	/**
	 * Receives events from each Clip that createClip registered a listener on, and forwards OPEN,
	 * START, STOP and CLOSE by clip name. Other event types are ignored, as are Clips not in the
	 * map, which includes any Clip after its CLOSE.
	 */
	public void update(LineEvent event) {
		// The cast holds because this object is added as a listener only to Clips.
		Clip clip = (Clip)event.getLine();
		ClipListenerData listenerData = clipListeners.get(clip);
		if(listenerData == null) {
			return;
		}
		
		String name = listenerData.getClipName();
		
		LineEvent.Type eventType = event.getType();
		
		if(eventType.equals(LineEvent.Type.CLOSE)) {
			// Removed before notifying, so the map no longer holds the closed Clip and later
			// events for it are dropped.
			clipListeners.remove(clip);
			listenerData.getListener().clipClosed(name);
		}
		else if(eventType.equals(LineEvent.Type.OPEN)) {
			listenerData.getListener().clipOpened(name);
		}
		else if(eventType.equals(LineEvent.Type.START)) {
			listenerData.getListener().clipStarted(name);
		}
		else if(eventType.equals(LineEvent.Type.STOP)) {
			listenerData.getListener().clipFinished(name);
		}
	}
	
	/**
	 * Decoded audio for one list entry: the PCM bytes, their format and the line info used to
	 * request a Clip.
	 */
	private class ClipData {
		private byte[] bytes;
		private AudioFormat format;
		private DataLine.Info info;
		
		public ClipData(byte[] bytes, AudioFormat format, DataLine.Info info) {
			this.bytes = bytes;
			this.format = format;
			this.info = info;
		}
		
		public byte[] getBytes() {
			return bytes;
		}
		
		public AudioFormat getFormat() {
			return format;
		}
		
		public DataLine.Info getInfo() {
			return info;
		}
		
		/**
		 * Requests a new line on every call and opens it on the full byte array, so one ClipData
		 * backs any number of Clips.
		 */
		public Clip produceClip() throws LineUnavailableException {
			Clip clip = (Clip)AudioSystem.getLine(info);
			clip.open(format, bytes, 0, bytes.length);
			return clip;
		}
	}
	
	/**
	 * Pairs a listener with the list name that is passed to its callbacks.
	 */
	private class ClipListenerData {
		private ClipListener listener;
		private String clipName;
		
		public ClipListenerData(String clipName, ClipListener listener) {
			this.listener = listener;
			this.clipName = clipName;
		}
		
		public ClipListener getListener() {
			return listener;
		}
		
		public String getClipName() {
			return clipName;
		}
	}
	
}
