import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIV extends MIDlet
{
	public final void startApp()
	{
		e.a_15 = this;
		if (e.a_2 == null)
		{
			// the constructor registers the instance in e.a_2
			new e();
			Display.getDisplay(this).setCurrent(e.a_2);
		}
		boolean flag = false;
		if (e.a_3 == null)
		{
			e.a_3 = new Thread(e.a_2);
			e.a_3.start();
			flag = true;
		}
		if (e.a_4)
		{
			e.a(e.a_7, 7);
			// Runs only when the thread already existed before this call. A freshly started thread
			// skips this time reset and these two calls.
			if (!flag)
			{
				e.a_5 = System.currentTimeMillis();
				e.a(e.a_7, 2);
				e.a(e.a_7, 3);
			}
			e.a_4 = false;
		}
	}

	public final void pauseApp()
	{
		// Repeated pause calls act once until startApp clears the flag.
		if (!e.a_4)
		{
            System.out.println("PAUSEDAPP");
			e.a_4 = true;
			e.a(e.a_7, 6);
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if (e.c_18)
		{
			e.a(-1);
		}
		if (b.a_7 != null)
		{
			try
			{
				((MIDlet)e.a_15).platformRequest(b.a_7);
			}
			catch (Exception ex)
			{
			}
		}
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
