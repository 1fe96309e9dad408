/*
 * Plays the title menu through the running MIDlet: its first page, a pause and resume of the app,
 * browsing the four entries with wrap, and the help and info pages. toEntry and settle also serve
 * LevelTest. Each press starts a slide, state 25; settle moves the game clock until the menu rests
 * again in state 16.
 */
package game.war;

import static game.war.Phone.advance;
import static game.war.Phone.await;
import static game.war.Phone.fire;
import static game.war.Phone.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The title menu's pages, played through the real MIDlet.
 */
public class MenuTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    /** Browses with the right key to entry k once the title slide has ended. */
    static void toEntry( int k )
    {
        // read takes the screen's lock; each right moves one entry and wraps from 3 to 0, so any k
        // is reached.
        while( !read( () -> GameScreen.mainMenuIndex == k ) )
        {
            Phone.right();
            settle();
        }
    }

    /** Lets the title slide run out and the menu rest. */
    static void settle()
    {
        // The 500 ms is moved onto the game clock, not slept; await then allows up to 10 s of real
        // time for state 16.
        advance( 500 );
        await( () -> GameScreen.gameState == 16 );
    }

    @Test
    public void startShowsTheTitleMenu()
    {
        int before = GameScreen.gameTime;

        // A rising gameTime shows the game thread is ticking.
        await( () -> GameScreen.gameTime > before );
        assertTrue( read( () -> GameScreen.screenMode == 15 && GameScreen.gameState == 16 ) );
        assertEquals( "НОВАЯ ИГРА", GameScreen.mainMenu[ 0 ] );
        assertEquals( 4, GameScreen.mainMenu.length );
    }

    @Test
    public void pauseAndResumeKeepTheScreenAndItsThread() throws Exception
    {
        Thread thread = GameScreen.gameThread;
        MIDletAccess access = MIDletBridge.getMIDletAccess( War2056.getInstance() );

        // Runs the MIDlet's lifecycle directly; the same screen object and the same game thread
        // must come back, and the clock must run again.
        access.pauseApp();
        access.startApp();
        assertSame( Phone.screen, ResourceLoader.screen );
        assertSame( thread, GameScreen.gameThread );
        int before = GameScreen.gameTime;
        await( () -> GameScreen.gameTime > before );
    }

    @Test
    public void leftAndRightBrowseTheFourEntriesAndWrap()
    {
        toEntry( 3 );
        // From entry 3, right wraps: during the slide the state is 25, after it index 0, and both
        // title images are one object.
        Phone.right();
        assertEquals( 25, GameScreen.gameState );
        settle();
        assertEquals( 0, GameScreen.mainMenuIndex );
        assertSame( GameScreen.rightTitleImage, GameScreen.leftTitleImage );

        // Left wraps the other way, 0 to 3, then 3 to 2.
        Phone.left();
        settle();
        assertEquals( 3, GameScreen.mainMenuIndex );

        Phone.left();
        settle();
        assertEquals( 2, GameScreen.mainMenuIndex );
    }

    @Test
    public void helpOpensScrollsAndReturns()
    {
        toEntry( 1 );
        fire();
        // Help opens in state 21 at scroll 0; down, down, up leaves it at 1.
        await( () -> GameScreen.gameState == 21 && GameScreen.helpScroll == 0 );

        Phone.down();
        Phone.down();
        Phone.up();
        assertEquals( 1, GameScreen.helpScroll );

        fire();
        await( () -> GameScreen.gameState == 16 );
    }

    @Test
    public void infoOpensAndReturns()
    {
        toEntry( 2 );
        // Info opens in state 20; fire returns to the menu.
        fire();
        await( () -> GameScreen.gameState == 20 );

        fire();
        await( () -> GameScreen.gameState == 16 );
    }
}
