package game.war;

import static game.war.Phone.await;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu's exit entry ends the MIDlet; it runs in a JVM of its own.
 */
public class ExitTest
{
    @Test
    public void exitEndsTheMidlet()
    {
        Phone.start();
        // Entry 3 of the title menu is exit.
        MenuTest.toEntry( 3 );
        Phone.fire();

        await( () -> !GameScreen.running && GameScreen.gameThread == null );
        await( () -> MIDletBridge.getCurrentMIDlet() != null );
        // After the exit another MIDlet is current, and it must not be the game's instance.
        assertNotSame( War2056.getInstance(), MIDletBridge.getCurrentMIDlet() );
    }
}
