/*
 * Drives whole levels through the running MIDlet that Phone starts, pressing keys, moving the game
 * clock with advance and reading GameScreen's static fields to check each step. Phone.start runs
 * once for the class. The After hook calls Level.leave whenever a test ends in screen mode 14, the
 * mode a level runs in, so the next test starts from the title menu in mode 15. Level's helpers
 * set up a level or run it until a condition holds. Tests that change game fields do so inside a
 * block synchronized on the screen, the same lock Phone's reads take.
 */
package game.war;

import static game.war.Phone.advance;
import static game.war.Phone.await;
import static game.war.Phone.awaitAdvancing;
import static game.war.Phone.fire;
import static game.war.Phone.key;
import static game.war.Phone.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play, from a new game to the end banners, through the real MIDlet.
 */
public class LevelTest
{
    /**
     * Phone.start makes the headless emulator only on its first call in the JVM, so all test
     * classes share one MIDlet.
     */
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    @After
    public void backToTheMenu()
    {
        // The check goes through read, under the screen's lock; a test that stops inside a level
        // would otherwise hand the next test a level instead of the title menu.
        if( read( () -> GameScreen.screenMode == 14 ) )
            Level.leave();
    }

    @Test
    public void newGameAsksForSideDifficultyAndStage()
    {
        // toEntry presses right until main menu index 0, and fire then opens the choices with the
        // overlay shown.
        MenuTest.toEntry( 0 );
        fire();
        assertTrue( GameScreen.overlayVisible );
        // Moving the clock 100 ms a step lets each slide finish without real waiting; in state 24
        // the left side is the one first selected.
        awaitAdvancing( () -> GameScreen.gameState == 24, 100 );
        assertTrue( GameScreen.sideL );

        Phone.right();
        awaitAdvancing( () -> GameScreen.gameState == 24, 100 );
        assertFalse( GameScreen.sideL );

        fire();
        // One press right in state 3, the difficulty choice, leaves difficultyIndex at 2.
        awaitAdvancing( () -> GameScreen.gameState == 3, 100 );
        Phone.right();
        awaitAdvancing( () -> GameScreen.gameState == 3, 100 );
        assertEquals( 2, GameScreen.difficultyIndex );

        fire();
        // In state 10, the stage choice, one press right leaves stageIndex at 4.
        awaitAdvancing( () -> GameScreen.gameState == 10, 100 );
        Phone.right();
        awaitAdvancing( () -> GameScreen.gameState == 10, 100 );
        assertEquals( 4, GameScreen.stageIndex );

        //the stage's name stays 1.5 s, then the briefing
        fire();
        // The clock moves in two steps so the 1.5 s limit falls between them: at 1000 ms the stage
        // name must still show in state 28, and at 1600 ms the briefing, state 17, has taken its
        // place.
        advance( 1000 );
        await( () -> GameScreen.gameState == 28 && GameScreen.dialogText.equals( GameScreen.stageNames[ 4 ] ) );
        advance( 600 );
        await( () -> GameScreen.gameState == 17 );

        // Fire on the briefing starts the level in state 14.
        fire();
        await( () -> GameScreen.gameState == 14 );
    }

    @Test
    public void briefingLeadsToTheLevelOfTheChosenEntry()
    {
        // The third argument is the stage index, as in the time-limit test where 4 is stage 5; the
        // fire that follows leaves the briefing.
        Level.choose( false, 0, 2 );
        fire();
        // Both the state and the screen mode must reach 14 before the level's fields are read.
        await( () -> GameScreen.gameState == 14 && GameScreen.screenMode == 14 );

        //"2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000"
        assertArrayEquals( new boolean[] { false, true, false, true, false, true, false, true }, GameScreen.buildingAllowed );
        assertEquals( 7500, GameScreen.money[ 1 ] );
        assertEquals( 3500, GameScreen.hp[ 1 ] );
        assertEquals( 5500, GameScreen.hp[ 0 ] );
        assertArrayEquals( new int[] { 0, 0, 1, 3 }, GameScreen.buildOrder );
        // 124 is the cameraX the scroll test reaches by holding right, while that test's level
        // opens at 0.
        assertEquals( 124, GameScreen.cameraX );
        assertNotNull( GameScreen.stage.backImage );
        assertTrue( GameScreen.stage.backImage.getWidth() >= 288 );
    }

    @Test
    public void cursorMovesOverTheSlotsAndTheViewScrollsAcrossAndBack()
    {
        // The slots form a grid two wide: right moves 0 to 1, down 1 to 3, left 3 to 2, up 2 to 0.
        Level.start( true, 0, 0 );
        Phone.right();
        assertEquals( 1, GameScreen.cursorSlot );
        Phone.down();
        assertEquals( 3, GameScreen.cursorSlot );
        Phone.left();
        assertEquals( 2, GameScreen.cursorSlot );
        Phone.up();
        assertEquals( 0, GameScreen.cursorSlot );
        Phone.right();

        int right = key( Canvas.RIGHT );
        // Pressed without release, the key stays held; scrolling shows as state 8, and the clock
        // moves 20 ms a step until cameraX reaches 124.
        Phone.screen.keyPressed( right );
        await( () -> GameScreen.gameState == 8 );
        awaitAdvancing( () -> GameScreen.cameraX == 124, 20 );
        Phone.screen.keyReleased( right );
        assertEquals( 8, GameScreen.gameState );

        int left = key( Canvas.LEFT );
        Phone.screen.keyPressed( left );
        // Holding left brings cameraX back to 0, and the game returns to state 14.
        awaitAdvancing( () -> GameScreen.gameState == 14 && GameScreen.cameraX == 0, 20 );
        Phone.screen.keyReleased( left );
    }

    @Test
    public void buildingsAreBuiltAndMakeUnitsFromTheActionMenu()
    {
        Level.start( true, 0, 0 );

        //"1001": the base and the upgrade centre
        fire();
        // Fire on slot 0 opens an action menu with two ids.
        assertArrayEquals( new int[] { 0, 3 }, GameScreen.menuIds );
        // Choosing the first entry pays at once, leaving 3000, marks slot 0 pending with id 0 and
        // closes the menu.
        fire();
        assertEquals( 3000, GameScreen.money[ 0 ] );
        assertEquals( 0, GameScreen.slotPending[ 0 ] );
        assertNull( GameScreen.menuIds );
        // Building runs until its progress passes 50; only later does the slot's type become 1 and
        // the side's base count rise.
        Level.playUntil( () -> GameScreen.slotProgress[ 0 ] > 50 );
        Level.playUntil( () -> GameScreen.slotType[ 0 ] == 1 );
        assertEquals( 1, GameScreen.baseCount[ 0 ] );

        // The finished building's menu offers ids 4 and 8; the two fires that follow each queue a
        // unit.
        fire();
        assertArrayEquals( new int[] { 4, 8 }, GameScreen.menuIds );
        fire();
        fire();
        assertEquals( 2, GameScreen.queuedUnits[ 0 ] );
        Level.playUntil( () -> GameScreen.units[ 0 ] == 0 );
        Level.playUntil( () -> GameScreen.units[ 1 ] > 10 );
    }

    @Test
    public void shortMoneyFullQueueAndCancelAreShown()
    {
        Level.start( true, 0, 0 );
        Level.build( 0, 1 );

        synchronized( Phone.screen )
        {
            // Set under the lock so the game thread never sees it mid-frame; 225 covers the nine
            // orders the loop places, so the next order finds the money short.
            GameScreen.money[ 0 ] = 9 * 25;
        }

        fire();

        for( int k = 0; k < 9; k++ )
            fire();

        //the open menu is rebuilt within the second, so the message is read at once
        synchronized( Phone.screen )
        {
            // Press and check share one synchronized block, so no frame runs between them: text 25
            // answers the short money, and with 1000 given the next fire answers text 26, the full
            // queue, and spends nothing.
            Phone.screen.keyPressed( key( Canvas.FIRE ) );
            assertEquals( GameScreen.text( 25 ), GameScreen.statusText );
            Phone.screen.keyReleased( key( Canvas.FIRE ) );

            GameScreen.money[ 0 ] = 1000;
            Phone.screen.keyPressed( key( Canvas.FIRE ) );
            assertEquals( GameScreen.text( 26 ), GameScreen.statusText );
            Phone.screen.keyReleased( key( Canvas.FIRE ) );
            assertEquals( 1000, GameScreen.money[ 0 ] );
        }

        // The star key closes the action menu, clearing menuIds, and sets selectMode.
        Phone.press( Canvas.KEY_STAR );
        assertTrue( GameScreen.selectMode );
        assertNull( GameScreen.menuIds );
    }

    @Test
    public void sellingGivesMoneyBackAndClearsTheQueue()
    {
        Level.start( true, 0, 0 );
        Level.build( 0, 1 );
        // The first fire opens the base's menu and the second queues one unit, so the sale has a
        // queue to clear.
        fire();
        fire();
        int money = GameScreen.money[ 0 ];

        // The sale refunds 750, empties slot 0, drops its queued units and takes the base out of
        // the count.
        Phone.right();
        fire();
        assertEquals( money + 750, GameScreen.money[ 0 ] );
        assertEquals( 0, GameScreen.slotType[ 0 ] );
        assertEquals( 0, GameScreen.queuedUnits[ 0 ] );
        assertEquals( 0, GameScreen.baseCount[ 0 ] );
    }

    @Test
    public void upgradeCentreUpgradesAndBuildsTheStationThatFires()
    {
        // Slot 0 gets the base; right moves the cursor to slot 1 for a type-4 building.
        Level.start( true, 0, 0 );
        Level.build( 0, 1 );
        Phone.right();
        Level.build( 1, 4 );

        //upgrade the base's unit, then build the station
        fire();
        // Fire picks entry 12; once slot 1's pending id is back at -1, that entry reads 17.
        assertArrayEquals( new int[] { 12, 16, 11 }, GameScreen.menuIds );
        fire();
        Level.playUntil( () -> GameScreen.slotPending[ 1 ] == -1 );
        fire();
        assertArrayEquals( new int[] { 17, 16, 11 }, GameScreen.menuIds );

        // Right and fire pick entry 16; once station 0 is active the entry reads 21, labelled with
        // text 18 and its price, 300.
        Phone.right();
        fire();
        Level.playUntil( () -> GameScreen.stationActive[ 0 ] );
        fire();
        assertArrayEquals( new int[] { 17, 21, 11 }, GameScreen.menuIds );
        assertEquals( GameScreen.text( 18 ) + " (300)", GameScreen.menuLabels[ 1 ] );
        Phone.up();

        //the station fires at the first enemy in reach
        Level.playUntil( () -> GameScreen.stationState[ 0 ] != -1 );
    }

    @Test
    public void incomeIsPaidPerBaseAndTheOpponentBuildsInItsOrder()
    {
        Level.start( true, 0, 0 );
        Level.build( 0, 1 );
        int money = GameScreen.money[ 0 ];

        // Moving the clock 3100 ms must pay the single base at least 25.
        advance( 3100 );
        await( () -> GameScreen.money[ 0 ] >= money + 25 );

        //"0120": its base, its factory, its hangar
        Level.playUntil( () -> GameScreen.slotType[ 6 ] != 0 );
        // Slots 4 to 6 are the opponent's and must fill with types 1, 2 and 3 in turn.
        assertArrayEquals( new int[] { 1, 2, 3 }, new int[] { GameScreen.slotType[ 4 ], GameScreen.slotType[ 5 ], GameScreen.slotType[ 6 ] } );
        Level.playUntil( () -> GameScreen.units[ 140 ] != -1 );
    }

    @Test
    public void pauseAndTheLeaveDialogStopTheWorld()
    {
        Level.start( true, 0, 0 );

        // Key 9 pauses in state 0; a 5 s clock jump and a short real wait must leave gameTime
        // unchanged.
        Phone.press( Canvas.KEY_NUM9 );
        assertEquals( 0, GameScreen.gameState );
        int time = GameScreen.gameTime;
        advance( 5000 );
        Phone.pause();
        assertEquals( time, GameScreen.gameTime );
        fire();
        await( () -> GameScreen.gameState == 14 );

        // Key 7 opens the leave dialog, state 6; fire closes it and play goes on.
        Phone.press( Canvas.KEY_NUM7 );
        assertEquals( 6, GameScreen.gameState );
        fire();
        await( () -> GameScreen.gameState == 14 );

        // Leaving ends on the title menu, screen mode 15.
        Level.leave();
        assertEquals( 15, GameScreen.screenMode );
    }

    @Test
    public void aBaseDestroyedWinsAndLeadsToTheResults()
    {
        Level.start( true, 0, 0 );
        // The opponent is kept idle, and the enemy base is set to 1 health, so only the player's
        // unit can end the level.
        Level.idleOpponent();
        Level.build( 0, 1 );
        fire();
        fire();
        Phone.up();

        synchronized( Phone.screen )
        {
            GameScreen.hp[ 1 ] = 1;
        }

        // The level waits until timeoutAt is set; the lines below then move on by the running
        // clock.
        Level.playUntil( () -> GameScreen.timeoutAt != -1 );

        //the explosions take the last health on the running clock, before the level ends
        await( () -> GameScreen.hp[ 1 ] == 0 );
        Level.playUntil( () -> GameScreen.gameState == 30 );

        //the banner holds 2 s, then the victory text and the results
        fire();
        // While the banner holds, fire changes nothing; 2100 ms later fire leads to state 18, and
        // a further fire to state 2.
        assertEquals( 30, GameScreen.gameState );
        advance( 2100 );
        fire();
        await( () -> GameScreen.gameState == 18 );
        fire();
        await( () -> GameScreen.gameState == 2 );
    }

    @Test
    public void theTimeLimitLosesAndDefeatReturnsToTheMenu()
    {
        //stage 5 has 250 s
        Level.start( true, 0, 4 );
        // 251000 ms is one second past the 250 s limit, so the loss follows in state 1.
        advance( 251000 );
        await( () -> GameScreen.gameState == 1 );

        // After the banner's 2 s, fire returns to state 16, where the title menu rests.
        advance( 2100 );
        fire();
        await( () -> GameScreen.gameState == 16 );
    }
}
