package game.war;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in headless MicroEmulator inside the test's JVM, presses keys through the
 * screen's key events and reads the game's state under the screen's lock, as tick and paint do.
 */
final class Phone
{
    static GameScreen screen;

    private Phone()
    {
    }

    /** Starts War2056 once per JVM and waits for the title page. */
    static GameScreen start()
    {
        if( screen == null )
        {
            // The system class loader makes the MIDlet's statics the same ones the test reads; the
            // record store is kept in memory, so nothing lasts between runs.
            Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "132", "176",
                    "game.war.War2056" } );
            // The title state alone is not enough; gameTime above 0 shows that the first tick has
            // run.
            await( () -> ResourceLoader.screen != null && GameScreen.gameState == 16 && GameScreen.gameTime > 0 );
            screen = ResourceLoader.screen;
        }

        return screen;
    }

    static int key( int gameAction )
    {
        return screen.getKeyCode( gameAction );
    }

    /** Presses and releases a key, holding it until the game has taken the action. */
    static void press( int keyCode )
    {
        screen.keyPressed( keyCode );
        // If the action is never taken within 300 ms, the key is released anyway and nothing
        // fails.
        waitUntil( () -> GameScreen.pressedAction == 0, 300 );
        screen.keyReleased( keyCode );
    }

    static void left()
    {
        press( key( Canvas.LEFT ) );
    }

    static void right()
    {
        press( key( Canvas.RIGHT ) );
    }

    static void up()
    {
        press( key( Canvas.UP ) );
    }

    static void down()
    {
        press( key( Canvas.DOWN ) );
    }

    static void fire()
    {
        press( key( Canvas.FIRE ) );
    }

    /** Moves the game's clock on by ms, as if that much time had passed. */
    static void advance( int ms )
    {
        synchronized( screen )
        {
            // The shift is made under the lock, so a tick sees either the old clock or the new
            // one, never half a change.
            GameScreen.startMillis -= ms;
        }
    }

    /** Waits until the condition holds, read under the screen's lock; fails after 10 s. */
    static void await( BooleanSupplier condition )
    {
        assertTrue( "timed out", waitUntil( condition, 10000 ) );
    }

    /** Moves the clock on in steps until the condition holds. */
    static void awaitAdvancing( BooleanSupplier condition, int step )
    {
        long end = System.currentTimeMillis() + 10000;

        // The condition is checked before each step, so the clock is not moved once it holds.
        while( !read( condition ) )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            advance( step );
            // The 5 ms sleep lets a tick run at each step, so no state is skipped by one large
            // jump.
            pause( 5 );
        }
    }

    static boolean read( BooleanSupplier condition )
    {
        // Before start() the screen is null and cannot be locked, so the class serves as the lock.
        Object lock = screen == null ? Phone.class : screen;

        synchronized( lock )
        {
            return condition.getAsBoolean();
        }
    }

    private static boolean waitUntil( BooleanSupplier condition, int ms )
    {
        long end = System.currentTimeMillis() + ms;

        while( System.currentTimeMillis() < end )
        {
            if( read( condition ) )
                return true;

            pause( 2 );
        }

        // The condition is read once more after the deadline, so one that turns true during the
        // last sleep still counts.
        return read( condition );
    }

    /** Lets a few frames pass. */
    static void pause()
    {
        pause( 50 );
    }

    private static void pause( int ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
