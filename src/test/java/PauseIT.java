import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone pausing the game (pauseApp) and resuming it (startApp). */
public class PauseIT
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static int music()
	{
		return ((Player) Phone.get("midiPlayer")).getState();
	}

	/** Pauses the game in the given state and checks that nothing runs then. */
	static void pause(int state) throws Exception
	{
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.pause(100);
		int ticks = Phone.getInt("tickCount");
		Phone.pause(400);
		assertEquals(ticks, Phone.getInt("tickCount"));
		assertEquals(state, Phone.state());
	}

	static int dialogs()
	{
		return Phone.getInt("copyIndex");
	}

	@Test
	public void aPauseStopsTheMusicAndTheGameComesBackInItsMenu() throws Exception
	{
		Case.boot(true);
		Case.newCase(0);
		assertEquals(Player.STARTED, music());
		pause(1);
		assertEquals(Player.PREFETCHED, music());
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitState(10, 5000);
		assertEquals(2, ((short[]) Phone.get("copyTo"))[(dialogs() - 1) * 14 + 11]);
		assertEquals(Player.PREFETCHED, music());
		// Back resumes: the place's music again
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1, 5000);
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void aPauseDuringTheLoaderOrADialogPutsNoMenuOverThem() throws Exception
	{
		Case.boot(true);
		Phone.press(Phone.FIRE);
		Phone.waitState(9, 5000);
		Phone.display.keyPressed(Phone.FIRE);
		Phone.display.keyReleased(Phone.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.state() != 5 && System.currentTimeMillis() < end)
		{
			Thread.sleep(2);
		}
		// the flat's loader: it stands still while paused and then loads on, with no menu
		pause(5);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitState(0, 15000);
		assertEquals(0, dialogs());
		Case.fire(1);
		// the desk's notice (state 10): the same notice after the pause, nothing over it
		Case.fire(0);
		Case.fire(10);
		pause(10);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.pause(500);
		assertEquals(10, Phone.state());
		assertEquals(1, dialogs());
		Case.fire(1);
		assertEquals(0, Phone.getInt("currentLevel"));
	}
}
