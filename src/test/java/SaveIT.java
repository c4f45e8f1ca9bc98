import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** Saving (the scripts' autosaves, the menu's Save) and Continue after a restart. */
public class SaveIT
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryHome()
	{
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static int found(int record)
	{
		return ((short[]) Phone.get("tileFlags"))[record * 12];
	}

	@Test
	public void theCaseComesBackAfterARestartFromAnAutosaveAndFromTheMenusSave() throws Exception
	{
		Case.boot(false, "--rms", "file");
		Case.newCase(0);
		// the desk's script ends: the game saves itself
		Case.findNote();
		Phone.stop();
		Case.boot(false, "--rms", "file");
		assertEquals(4, ((short[][]) Phone.get("actionCodes"))[1][0]);
		Case.fire(1);
		// the flat again, the note found, its intro done (trigger tile 4 off) and not replayed
		assertEquals(2, Phone.getInt("currentGroup"));
		assertEquals(4, found(4));
		Object tile = Array.get(Array.get(Phone.get("cellGrid"), 0), 4);
		assertEquals(0, ((Number) tile.getClass().getMethod("getValue", int.class).invoke(tile, 6)).intValue());
		Phone.pause(1000);
		assertEquals(1, Phone.state());
		// on to Mr Grey; in his interrogation the in-game menu (here opened by a pause) saves
		Case.toMrGrey();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitState(10, 5000);
		assertEquals(4, ((short[][]) Phone.get("actionCodes"))[2][4]);
		Phone.press(Phone.DOWN);
		Case.fire(10);
		assertEquals(19 << 8 | 5, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14]);
		Phone.stop();
		// Continue from an interrogation: the hallway next door (location 4), Mr Grey there
		Case.boot(false, "--rms", "file");
		Case.fire(1);
		assertEquals(4, Phone.getInt("currentGroup"));
		assertEquals(4, found(32));
		assertEquals(4, found(4));
		assertEquals(0, Phone.getInt("selectedIndex"));
		Case.fire(4);
		assertEquals(5, Phone.getInt("cursorMode"));
	}
}
