/*
 * Loads the sound list named by the first argument through the loader singleton, then handles each
 * later argument as a key: it prints the clip's duration, plays a fresh reference whose listener
 * prints its open, start, finish and close events, and sleeps until that clip should be done.
 */
import com.zenvono.game.resources.sound.ClipListener;
import com.zenvono.game.resources.sound.ClipLoader;
import com.zenvono.game.resources.sound.ClipPlayer;

/**
 * Plays each key of a sound list in turn: java -cp <classes and sounds> example/Example.java /sounds/list.txt key...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ClipLoader loader = ClipLoader.getInstance();
		System.out.println("Audio device available: " + loader.isAudioDeviceAvailable());
		loader.load(args[0]);
		
		ClipListener listener = new ClipListener() {
			public void clipStarted(String clipName) { System.out.println(clipName + " started"); }
			public void clipFinished(String clipName) { System.out.println(clipName + " finished"); }
			public void clipOpened(String clipName) { System.out.println(clipName + " opened"); }
			public void clipClosed(String clipName) { System.out.println(clipName + " closed"); }
		};
		
		ClipPlayer player = ClipPlayer.getInstance();
		// Starts at 1 because args[0] is the list path; an unknown key makes newClipReference
		// throw before any sleep.
		for(int i = 1; i < args.length; i++) {
			double duration = loader.getClipDuration(args[i]);
			System.out.println(args[i] + " lasts " + duration + " s");
			player.play(player.newClipReference(args[i], listener));
			// Sleeps the clip length in milliseconds plus a 500 ms margin, so a 0.25 s clip waits
			// 750 ms.
			Thread.sleep((long) (duration * 1000) + 500);
		}
	}
}
