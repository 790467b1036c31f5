import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.rules.TestRule;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GameMIDlet in MicroEmulator with no window, as the phone would, and lets a
 * test hand key codes to the GameScreen it made and step its frames while holding the screen.
 */
final class Phone {
	// The running MIDlet and the screen it made
	static GameMIDlet midlet;
	static GameScreen screen;
	// What the frames are painted into
	static Image picture;

	// The running game's screen, started and loaded if no game runs
	static GameScreen screen() throws InterruptedException {
		if (midlet == null || !midlet.running) {
			start();
		}
		synchronized (screen) {
			while (screen.loadStage != -1) {
				screen.wait(20);
			}
		}
		return screen;
	}

	// Starts a new MIDlet; the record store lives under user.home, emptied on the first start
	static void start() throws InterruptedException {
		if (midlet == null) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF", "GameMIDlet"});
		while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
				|| ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas == null) {
			Thread.sleep(10);
		}
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.canvas;
		picture = Image.createImage(176, 220);
	}

	// Ends the running game through its own quit event, then starts it again
	static void restart() throws InterruptedException {
		synchronized (screen) {
			screen.events.addElement(new GameEvent(0x30, null));
			while (MIDletBridge.getCurrentMIDlet() == midlet) {
				screen.wait(20);
			}
		}
		start();
	}

	// Deletes a file, or a folder with all it holds
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	// Each test holds the screen, at rest on the main menu: the game thread waits, and the test
	// steps the frames itself
	static TestRule hold() {
		return (base, description) -> new org.junit.runners.model.Statement() {
			public void evaluate() throws Throwable {
				synchronized (screen()) {
					screen.setScreen((byte) 2);
					screen.mainMenu.current = (TreeNode) screen.mainMenu.idleNode.children.elementAt(0);
					screen.mainMenu.animating = 0;
					base.evaluate();
				}
			}
		};
	}

	// Lets the game thread run on its own for a while
	static void run(long millis) throws InterruptedException {
		screen.wait(millis);
	}

	// One frame, as the game loop runs it: the tick, then the paint
	static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			screen.tick();
			screen.paint(picture.getGraphics());
		}
	}

	// Presses and releases each key, then lets a menu finish sliding, which takes eleven frames
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			step(11);
		}
	}

	// Presses and releases a key within one frame
	static void tap(int key) {
		screen.handleKey(key);
		screen.handleKeyRelease(key);
	}

	// The colour the player sees at a point
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		picture.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
