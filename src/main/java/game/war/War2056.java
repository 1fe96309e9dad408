/*
 * MIDlet entry point: the first start loads the texts, then builds, initialises, starts and shows
 * the game screen; later starts only reshow it.
 */
package game.war;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class War2056 extends MIDlet
{
	public War2056()
    {
        // getInstance returns null until this constructor has run.
        instance = this;
    }
	
	final protected void startApp() throws MIDletStateChangeException
	{
        //a resumed midlet keeps its texts, screen and game thread
        if( gameScreen != null )
        {
            Display.getDisplay(this).setCurrent(gameScreen);
            return;
        }

        // Чтение текстов производится здесь
        try
        {
            ResourceLoader.loadText("/text", "windows-1251");
        }
        catch(Exception e)
        {
            // A failed text load is only printed, and startup goes on to create the game screen.
            System.out.println(e.toString());
        }

        // Once this is set, later startApp calls take the early branch above.
        gameScreen = new GameScreen();
        gameScreen.init();
        gameScreen.startThread();
        Display.getDisplay(this).setCurrent(gameScreen);
	}
	
	final protected void pauseApp()
	{
	}
	
	final protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}
	
	final public static War2056 getInstance()
	{
		return instance;
	}
	
    // Основные атрибуты
	private GameScreen gameScreen;
	private static War2056 instance;
}
