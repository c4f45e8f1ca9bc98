/*
 * STAND-IN for the maker's "more games" promotion component (an advertising screen for other games).
 * Ad services are not rebuilt here: this plain screen shows the text the game hands it and how to
 * leave, offers no download (pendingUrl is never set, so the game never quits to a browser), and
 * lets the game's state 8 return to the main menu on select or back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Settings
{
	/** A URL the game opens (and quits for) when set; the stand-in never sets it. */
	public static String pendingUrl;

	/** Whether the main menu shows the entry. */
	public static boolean showInMenu;

	/** Whether the panel after a won case offers the screen. */
	public static boolean enabled;

	private static String text = "";

	public static void init(MIDlet midlet)
	{
		showInMenu = true;
		enabled = true;
	}

	public static void setText(String title, int page)
	{
		text = title;
	}

	public static void draw(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(text, 64, 60, Graphics.HCENTER | Graphics.TOP);
		g.drawString("No other games here.", 64, 80, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Back", 126, 158, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** True when the user leaves the screen: select (25) or back (26). */
	public static boolean isExitKey(int key)
	{
		return key == 25 || key == 26;
	}
}
