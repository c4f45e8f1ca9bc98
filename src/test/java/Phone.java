import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game's jar in MicroEmulator without a window, as a phone does, and lets a test press
 * keys on the canvas and read the game's state. One MIDlet per test JVM (failsafe forks one per class).
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = '*', POUND = '#';

	static DisplayAccess display;
	static Class<?> game;

	/** Starts the MIDlet from the built jar; extra arguments go before the jar (e.g. "--rms", "file"). */
	static void start(String... extra) throws Exception
	{
		List<String> args = new ArrayList<String>();
		if (extra.length == 0)
		{
			args.add("--rms");
			args.add("memory");
		}
		for (String a : extra)
		{
			args.add(a);
		}
		args.add(System.getProperty("game.jar", "target/game.jar"));
		Object before = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		org.microemu.app.Headless.main(args.toArray(new String[0]));
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			MIDletAccess access = MIDletBridge.getMIDletAccess();
			if (access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null
					&& access.getDisplayAccess().getCurrent() != before)
			{
				display = access.getDisplayAccess();
				game = display.getCurrent().getClass();
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet showed no canvas");
	}

	/** Ends the game thread of the running MIDlet, so that another can start in this JVM. */
	static void stop() throws Exception
	{
		if (game == null)
		{
			return;
		}
		Thread thread = (Thread) get("gameThread");
		set("exitRequested", Boolean.TRUE);
		if (thread != null)
		{
			thread.join(5000);
		}
		game = null;
	}

	static void set(String name, Object value)
	{
		try
		{
			Field f = game.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (Exception e)
		{
			throw new AssertionError("no field " + name + ": " + e);
		}
	}

	static Object get(String name)
	{
		try
		{
			Field f = game.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new AssertionError("no field " + name + ": " + e);
		}
	}

	static int getInt(String name)
	{
		return ((Number) get(name)).intValue();
	}

	/** The state on top of the game's state stack. */
	static int state()
	{
		int[] flags = (int[]) get("flags");
		return flags[getInt("currentLevel")] & 0x7fffffff;
	}

	/** Waits until the top state is the one given; fails after the timeout. */
	static void waitState(int state, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (state() != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + state() + " where " + state + " was awaited");
			}
			Thread.sleep(20);
		}
		// lets the state open (panels slide in) before keys arrive
		Thread.sleep(1000);
	}

	static void press(int key) throws InterruptedException
	{
		display.keyPressed(key);
		Thread.sleep(120);
		display.keyReleased(key);
		// the game takes one soft-key press per 500 ms
		Thread.sleep(key == SOFT_LEFT || key == SOFT_RIGHT ? 450 : 200);
	}

	static void pause(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
	}

	/** A class of the running game (e.g. "Sprite", "Cell"), as the MIDlet's loader loaded it. */
	static Class<?> type(String name) throws ClassNotFoundException
	{
		return game.getClassLoader().loadClass(name);
	}

	/** Calls the method name with args.length parameters of target (a class: its static one). */
	static Object call(Object target, String name, Object... args) throws Throwable
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (java.lang.reflect.Method m : c.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				// a method handle: reflective calls past the 15th would make classes the MIDlet's loader cannot link
				java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
				return (target instanceof Class ? h : h.bindTo(target)).invokeWithArguments(args);
			}
		}
		throw new AssertionError("no method " + name + " with " + args.length + " arguments");
	}

	/** Field name of the game's object target (a Sprite, a Cell). */
	static Object field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Starts the MIDlet and holds its loop at the sound prompt, with the data loaded. */
	static void startHeld() throws Exception
	{
		start();
		waitState(14, 20000);
		hold();
	}

	/** Pauses the game loop (as pauseApp does, without telling the state), so a test can call the game's methods alone. */
	static void hold() throws InterruptedException
	{
		set("appPaused", Boolean.TRUE);
		Thread.sleep(300);
	}
}
