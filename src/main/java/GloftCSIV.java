/*
 * Runs the app lifecycle: creates and shows one GameCanvas, starts its thread once, forwards pause
 * and resume as state codes for the current level, and on exit stops music and opens any pending
 * URL.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIV extends MIDlet
{
	public final void startApp()
	{
		GameCanvas.midlet = this;
		if (GameCanvas.instance == null)
		{
			// the constructor registers the instance in GameCanvas.instance
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
		}
		boolean threadStarted = false;
		if (GameCanvas.gameThread == null)
		{
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
			threadStarted = true;
		}
		if (GameCanvas.appPaused)
		{
			GameCanvas.updateState(GameCanvas.currentLevel, 7);
			// The clock reset and states 2 and 3 run only when resuming a thread that was already
			// running.
			if (!threadStarted)
			{
				GameCanvas.startTime = System.currentTimeMillis();
				GameCanvas.updateState(GameCanvas.currentLevel, 2);
				GameCanvas.updateState(GameCanvas.currentLevel, 3);
			}
			GameCanvas.appPaused = false;
		}
	}

	public final void pauseApp()
	{
		// Repeated pause calls send state 6 once until startApp clears the flag.
		if (!GameCanvas.appPaused)
		{
            System.out.println("PAUSEDAPP");
			GameCanvas.appPaused = true;
			GameCanvas.updateState(GameCanvas.currentLevel, 6);
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if (GameCanvas.soundEnabled)
		{
			GameCanvas.playMusic(-1);
		}
		if (Settings.pendingUrl != null)
		{
			try
			{
				// Errors here are swallowed so the app still exits.
				GameCanvas.midlet.platformRequest(Settings.pendingUrl);
			}
			catch (Exception ex)
			{
			}
		}
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
