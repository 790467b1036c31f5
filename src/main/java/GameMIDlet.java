import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet  {
	// Game's main screen
	GameScreen canvas = null;

	// True if canvas is running
	boolean running = false;

	
	

	/**
	 * Called by AMS when exiting the game.
	 */
	protected final void destroyApp(boolean unconditional) {
		// Destroy the canvas if needed
		if (canvas != null) {
			canvas = null;
		}
	}

	/*
	 * Make exit() accessible for the screen
	 */
	public final void exit() {
		// Exit the canvas loop
		running = false;
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Not used by this application.
	 */
	protected final void pauseApp() {
	}

	protected final void startApp() {
		try {
			// startApp is called again when the AMS resumes after a pause; a screen already set
			// means the game is resuming, so no second canvas or thread is made.
			if (Display.getDisplay(this).getCurrent() == null) {
				running = true;
				// Create the game canvas
				canvas = new GameScreen(this);
				Display.getDisplay(this).setCurrent(canvas);
				// GameScreen is a Runnable, so its loop runs on its own thread.
				new Thread(canvas).start();
			}
		} catch (Exception ex) {
			// Release resources
			destroyApp(false);
			notifyDestroyed();
		}

	}

}
