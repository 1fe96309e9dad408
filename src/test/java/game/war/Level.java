package game.war;

import static game.war.Phone.await;
import static game.war.Phone.awaitAdvancing;
import static game.war.Phone.fire;
import static game.war.Phone.read;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Plays levels through the menus and keys as a player does.
 */
final class Level
{
    private Level()
    {
    }

    /** From the title menu: new game, the side, the difficulty and the stage, up to the briefing. */
    static void choose( boolean left, int difficulty, int stage )
    {
        MenuTest.toEntry( 0 );
        fire();
        // Each key waits for its state: 24 the side, 3 the difficulty, 10 the stage and 17 the
        // briefing.
        awaitAdvancing( () -> GameScreen.gameState == 24, 100 );

        if( !left )
        {
            Phone.right();
            awaitAdvancing( () -> GameScreen.gameState == 24, 100 );
        }

        fire();
        awaitAdvancing( () -> GameScreen.gameState == 3, 100 );

        // Left steps the choice until it matches; the loop ends only if stepping left reaches the
        // wanted index.
        while( !read( () -> GameScreen.difficultyIndex == difficulty ) )
        {
            Phone.left();
            awaitAdvancing( () -> GameScreen.gameState == 3, 100 );
        }

        fire();
        awaitAdvancing( () -> GameScreen.gameState == 10, 100 );

        while( !read( () -> GameScreen.stageIndex == stage ) )
        {
            Phone.left();
            awaitAdvancing( () -> GameScreen.gameState == 10, 100 );
        }

        fire();
        awaitAdvancing( () -> GameScreen.gameState == 17, 200 );
    }

    /** Chooses and starts a level. */
    static void start( boolean left, int difficulty, int stage )
    {
        choose( left, difficulty, stage );
        fire();
        // Both the game state and the screen mode must show the running level.
        await( () -> GameScreen.gameState == 14 && GameScreen.screenMode == 14 );

        //the cursor keeps its slot from the last level: back to the first
        if( GameScreen.cursorSlot > 1 )
            Phone.up();

        if( GameScreen.cursorSlot == 1 )
            Phone.left();
    }

    /** Stops the opponent from taking any further turn. */
    static void idleOpponent()
    {
        synchronized( Phone.screen )
        {
            // An interval that never elapses keeps the opponent from spawning again.
            GameScreen.spawnInterval = Integer.MAX_VALUE;
        }
    }

    /** Leaves the level through the leave-game dialog. */
    static void leave()
    {
        // Key 7 opens the leave dialog, and down picks leaving.
        Phone.press( Canvas.KEY_NUM7 );
        Phone.down();
        fire();
        await( () -> GameScreen.gameState == 16 );
        MenuTest.settle();
    }

    /** Runs the world on until the condition holds, a step a little longer than infantry's move. */
    static void playUntil( BooleanSupplier condition )
    {
        awaitAdvancing( condition, 350 );
    }

    /** Builds the menu entry at the cursor's slot and waits until it stands. */
    static void build( int entry, int type )
    {
        fire();

        for( int k = 0; k < entry; k++ )
            Phone.right();

        fire();
        // Slots 0 to 3 are the left side's and 4 to 7 the right's.
        int slot = GameScreen.cursorSlot + ( GameScreen.sideL ? 0 : 4 );
        // Type 1 is a base.
        playUntil( () -> GameScreen.slotType[ slot ] == type );
    }

    /**
     * Wins a level: against an idle opponent, the first unit that reaches its nearly fallen base
     * destroys it; then the victory text and the results. Kills of the opponent's infantry are
     * counted as if they had fallen in the battle.
     */
    static void win( boolean left, int difficulty, int stage, int kills )
    {
        start( left, difficulty, stage );
        idleOpponent();
        build( 0, 1 );
        fire();
        fire();
        Phone.up();

        synchronized( Phone.screen )
        {
            // The opponent's base is left with 1 health, so one hit fells it.
            GameScreen.hp[ left ? 1 : 0 ] = 1;
            // The left side's kill counts start at 7 and the right's at 0; the first of each
            // counts infantry.
            GameScreen.killStats[ left ? 7 : 0 ] += kills;
        }

        // State 30 is the victory. After its text, fire leads through 18 to the results, state 2.
        playUntil( () -> GameScreen.gameState == 30 );
        Phone.advance( 2100 );
        fire();
        await( () -> GameScreen.gameState == 18 );
        fire();
        await( () -> GameScreen.gameState == 2 );
    }
}
