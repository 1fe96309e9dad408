/*
 * Checks the level rules by calling GameScreen's methods directly, on a level started once through
 * the menus. Before every test, freshLevel rebuilds the first stage for the left side with
 * setupLevel, so each test starts from the same money, slots and units. Unit records are fourteen
 * ints in the units array, the left side's from 0 and the right side's from 140, with field 1 the
 * position, field 4 the next attack and field 7 the health. Slots 0 to 3 belong to the left side
 * and 4 to 7 to the right.
 */
package game.war;

import static game.war.Phone.advance;
import static game.war.Phone.await;
import static game.war.Phone.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level rests on, run on the real screen while its world stands paused.
 */
public class LevelRulesTest
{
    static GameScreen screen;

    @BeforeClass
    public static void startLevel()
    {
        screen = Phone.start();
        Level.start( true, 0, 0 );
        Phone.press( Canvas.KEY_NUM9 );
    }

    /** A fresh first level on the left side, paused. */
    @Before
    public void freshLevel()
    {
        synchronized( screen )
        {
            GameScreen.gameState = 0;
            GameScreen.sideL = true;
            GameScreen.difficultyIndex = 0;
            GameScreen.stageIndex = 0;
            screen.setupLevel();
            // setupLevel leaves the build cursor and the menu where they were, as Level.start
            // notes, so they go back to the first slot and entry here.
            GameScreen.cursorSlot = 0;
            GameScreen.menuScroll = 0;
            GameScreen.menuCursor = 0;
        }
    }

    @Test
    public void levelStringIsReadForEitherSide()
    {
        synchronized( screen )
        {
            //"2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000"
            GameScreen.stageIndex = 2;
            screen.setupLevel();
            // On the left side, money 7000_7500 keeps its order, the build order is the second
            // group 0113 read digit by digit, and the spawn types are the digits of 0011111111.
            assertArrayEquals( new int[] { 7000, 7500 }, GameScreen.money );
            assertArrayEquals( new int[] { 4000, 4000 }, GameScreen.maxHp );
            assertArrayEquals( new int[] { 0, 1, 1, 3 }, GameScreen.buildOrder );
            assertArrayEquals( new int[] { 20, 20 }, GameScreen.incomeAmount );
            // The income steps come from 03_20 in thousands.
            assertArrayEquals( new int[] { 3000, 20000 }, GameScreen.incomeInterval );
            assertArrayEquals( new int[] { 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 }, GameScreen.spawnTypes );
            assertEquals( 0, GameScreen.timeLimit );
            assertEquals( 15, GameScreen.aiUpgradeLimit );
            // 1 + difficulty 0 * 5 + stage 2 gives table 3, by the rule HighScoreTest spells out.
            assertEquals( 3, GameScreen.scoreTable );
            assertEquals( 0, GameScreen.cameraX );

            //"3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0250"
            GameScreen.sideL = false;
            GameScreen.difficultyIndex = 2;
            GameScreen.stageIndex = 4;
            // For the right side the pairs come out swapped: 0050_0020 gives incomes {20, 50}, and
            // 03_20 gives steps {20000, 3000}.
            screen.setupLevel();
            assertArrayEquals( new int[] { 2500, 3000 }, GameScreen.maxHp );
            assertArrayEquals( new int[] { 2500, 3000 }, GameScreen.hp );
            assertArrayEquals( new int[] { 20, 50 }, GameScreen.incomeAmount );
            assertArrayEquals( new int[] { 20000, 3000 }, GameScreen.incomeInterval );
            // The limit 0250 reads as 250000 on the same thousands scale, where stage 2's 0000
            // gave 0.
            assertEquals( 250000, GameScreen.timeLimit );
            assertEquals( 5, GameScreen.aiUpgradeLimit );
            assertEquals( 1750, GameScreen.spawnInterval );
            // The same term 2 * 5 + 4 = 14 leaves 16 as the right side's starting table, against 1
            // on the left.
            assertEquals( 30, GameScreen.scoreTable );
            assertEquals( 124, GameScreen.cameraX );
        }
    }

    @Test
    public void purchaseTakesTheCostOrSaysWhatIsShort()
    {
        synchronized( screen )
        {
            GameScreen.menuIds = new int[] { 0, 3 };
            GameScreen.money[ 0 ] = 999;
            screen.purchase();
            // At 999, building id 0 is short of its cost of 1000, so only text 25 appears and slot
            // 0 stays at -1.
            assertEquals( GameScreen.text( 25 ), GameScreen.statusText );
            assertEquals( -1, GameScreen.slotPending[ 0 ] );

            GameScreen.menuIds = new int[] { 0, 3 };
            GameScreen.money[ 0 ] = 1000;
            screen.purchase();
            assertEquals( 0, GameScreen.money[ 0 ] );
            assertEquals( 0, GameScreen.slotPending[ 0 ] );
            // At exactly 1000 the money drops to 0, and slot 0 starts building id 0 with a delay
            // of 100.
            assertEquals( 100, GameScreen.slotDelay[ 0 ] );

            //units queue up to nine a kind
            GameScreen.slotType[ 0 ] = 1;
            GameScreen.menuIds = new int[] { 4, 8 };
            GameScreen.money[ 0 ] = 25;
            screen.purchase();
            assertEquals( 1, GameScreen.queuedUnits[ 0 ] );
            assertEquals( 0, GameScreen.money[ 0 ] );

            GameScreen.money[ 0 ] = 100;
            GameScreen.queuedUnits[ 0 ] = 9;
            screen.purchase();
            // A tenth unit is refused with text 26, and neither the money nor the queue changes.
            assertEquals( GameScreen.text( 26 ), GameScreen.statusText );
            assertEquals( 100, GameScreen.money[ 0 ] );
            assertEquals( 9, GameScreen.queuedUnits[ 0 ] );
        }
    }

    @Test
    public void sellingEachKindGivesItsValueAndClearsItsQueues()
    {
        // Which of queues 0 to 3 survive the sale of each kind: type 1 clears queue 0, type 2
        // queue 1, type 3 queues 2 and 3, and type 4 none.
        int[][] queuesLeft = { { 0, 1, 1, 1 }, { 1, 0, 1, 1 }, { 1, 1, 0, 0 }, { 1, 1, 1, 1 } };

        synchronized( screen )
        {
            for( int kind = 0; kind < 4; kind++ )
            {
                GameScreen.slotType[ 0 ] = kind + 1;
                GameScreen.baseCount[ 0 ] = 1;
                GameScreen.money[ 0 ] = 0;

                for( int k = 0; k < 4; k++ )
                    GameScreen.queuedUnits[ k ] = 1;

                // Menu ids 8 to 11 sell slot types 1 to 4; only selling type 1 lowers baseCount.
                GameScreen.menuIds = new int[] { 8 + kind };
                screen.purchase();

                assertEquals( GameScreen.sellValue[ kind ], GameScreen.money[ 0 ] );
                assertEquals( 0, GameScreen.slotType[ 0 ] );
                assertArrayEquals( queuesLeft[ kind ], new int[] { GameScreen.queuedUnits[ 0 ], GameScreen.queuedUnits[ 1 ],
                        GameScreen.queuedUnits[ 2 ], GameScreen.queuedUnits[ 3 ] } );
                assertEquals( kind == 0 ? 0 : 1, GameScreen.baseCount[ 0 ] );
            }
        }
    }

    @Test
    public void finishBuildingPlacesBuildingsUnitsAndUpgrades()
    {
        synchronized( screen )
        {
            //the opponent's base
            GameScreen.slotPending[ 4 ] = 0;
            // Pending id 0 puts slot type 1 into the opponent's slot 4 and counts it both as a
            // base and as a building.
            screen.finishBuilding( 4 );
            assertEquals( 1, GameScreen.slotType[ 4 ] );
            assertEquals( 1, GameScreen.baseCount[ 1 ] );
            assertEquals( 1, GameScreen.enemyBuildings );
            assertEquals( -1, GameScreen.slotPending[ 4 ] );

            //a tank of the left side
            GameScreen.slotPending[ 0 ] = 5;
            // Pending id 5 spawns a type 1 unit into the left side's first record with health 100.
            screen.finishBuilding( 0 );
            assertEquals( 1, GameScreen.units[ 0 ] );
            assertEquals( 100, GameScreen.units[ 7 ] );
            assertEquals( 82, GameScreen.units[ 9 ] );

            //infantry upgrades, capped at the level's limit of two
            for( int k = 0; k < 3; k++ )
            {
                GameScreen.slotPending[ 1 ] = 12;
                screen.finishBuilding( 1 );
            }

            screen.spawnUnit( true, 0 );
            // The infantry spawned after the upgrades, in the record behind the tank, gets
            // unitStats 10 as its health.
            assertEquals( GameScreen.unitStats[ 10 ], GameScreen.units[ 14 + 7 ] );

            //the station's first upgrade builds it
            GameScreen.slotPending[ 1 ] = 16;
            // Pending id 16 activates the left station, gives it unitStats 9 as health and sets
            // its next tick after the current gameTime.
            screen.finishBuilding( 1 );
            assertTrue( GameScreen.stationActive[ 0 ] );
            assertEquals( GameScreen.unitStats[ 9 ], GameScreen.stationHp[ 0 ] );
            assertTrue( GameScreen.stationNextTick[ 0 ] > GameScreen.gameTime );
        }
    }

    @Test
    public void opponentPaysForWhatItBuildsAndMakes()
    {
        synchronized( screen )
        {
            int building = GameScreen.buildOrder[ 0 ];
            GameScreen.money[ 1 ] = 5000;
            screen.aiSpawn();
            assertEquals( building, GameScreen.slotPending[ 4 ] );
            // With 5000, the opponent starts the first building of its build order in slot 4 and
            // pays buildCost at 4 plus that building.
            assertEquals( 5000 - GameScreen.buildCost[ 4 + building ], GameScreen.money[ 1 ] );

            //infantry from its idle base
            GameScreen.fixedBuildIndex = 4;
            GameScreen.enemyBuildings = 1;
            GameScreen.slotType[ 5 ] = 1;
            GameScreen.money[ 1 ] = 5000;

            for( int k = 0; k < 10; k++ )
                GameScreen.spawnTypes[ k ] = 0;

            // With a base in slot 5 and every spawn type 0, the opponent makes infantry: pending
            // id 4, the same id the player's infantry purchase uses, paid at unitCost 0.
            screen.aiSpawn();
            assertEquals( 4, GameScreen.slotPending[ 5 ] );
            assertEquals( 5000 - GameScreen.unitCost[ 0 ], GameScreen.money[ 1 ] );
        }
    }

    /** Places a unit of the side at a position and gives it the next attack. */
    static int unit( boolean left, int type, int position, int attackAt )
    {
        screen.spawnUnit( left, type );
        int base = left ? 0 : 140;

        // Stops at the last record before the first free one, whose first field is -1; that is the
        // new unit as long as the side's records fill from the front.
        while( GameScreen.units[ base + 14 ] != -1 )
            base += 14;

        GameScreen.units[ base + 1 ] = position;
        GameScreen.units[ base + 4 ] = attackAt;
        return base;
    }

    @Test
    public void clashKillsWhenTheStrikeIsEnough()
    {
        synchronized( screen )
        {
            int tank = unit( true, 1, 40, 0 );
            int infantry = unit( false, 0, 40, 1 );

            // The tank's attack at 0 comes before the infantry's at 1 and kills it; the kill
            // counts in killStats 7, where Level.win also adds the left side's infantry kills.
            screen.resolveClash( tank, infantry );
            assertEquals( -1, GameScreen.units[ infantry ] );
            assertEquals( 1, GameScreen.killStats[ 7 ] );

            //infantry strikes first but cannot kill a tank
            int enemyTank = unit( false, 1, 40, 5 );
            int own = unit( true, 0, 40, 0 );

            screen.resolveClash( own, enemyTank );
            // The infantry's attack at 0 comes before the tank's at 5, yet the tank stays alive
            // with type 1.
            assertEquals( 1, GameScreen.units[ enemyTank ] );
            assertEquals( 0, GameScreen.units[ own + 12 ] );
        }
    }

    @Test
    public void tryAttackHurtsOrKillsTheNearestTargetInReach()
    {
        synchronized( screen )
        {
            int tank = unit( true, 1, 50, 0 );
            int enemyTank = unit( false, 1, 30, 0 );
            int helicopter = unit( false, 2, 40, 0 );

            //infantry and tanks do not reach helicopters
            int infantry = unit( true, 0, 50, 0 );
            // From 50, the helicopter at 40 is nearer than the tank at 30, yet the hit lands on
            // the tank, taking its health from 100 to 80, while the helicopter keeps 100.
            assertTrue( screen.tryAttack( infantry, false ) );
            assertEquals( 80, GameScreen.units[ enemyTank + 7 ] );
            assertEquals( 0, GameScreen.units[ enemyTank + 11 ] );
            assertEquals( 100, GameScreen.units[ helicopter + 7 ] );

            assertTrue( screen.tryAttack( tank, false ) );
            assertEquals( -1, GameScreen.units[ enemyTank ] );

            //a unit still near its own start cannot be reached
            GameScreen.units[ helicopter ] = -1;
            unit( false, 0, 3, 0 );
            assertFalse( screen.tryAttack( tank, false ) );
        }
    }

    /** Lets the loop decide a level whose base fell, from the two bases' health. */
    static int decide( int own, int foe )
    {
        synchronized( screen )
        {
            GameScreen.spawnInterval = Integer.MAX_VALUE;
            GameScreen.hp[ 0 ] = own;
            GameScreen.hp[ 1 ] = foe;
            // The opponent stops spawning and timeoutAt is set to now, so the loop's next step
            // decides the level from the two health values.
            GameScreen.timeoutAt = GameScreen.gameTime;
            GameScreen.gameState = 14;
        }

        advance( 10 );
        await( () -> GameScreen.gameState != 14 );
        // 30 is the won state Level.win waits for, and 1 the lost state.
        return GameScreen.gameState;
    }

    @Test
    public void aFallenBaseDecidesTheLevel()
    {
        synchronized( screen )
        {
            // A hit of 10 leaves base 1 standing and no timeout, while a hit of its full health
            // starts a 3000 wait before the level is decided.
            screen.hitBase( 0, 10, 1, 12, true );
            assertEquals( -1, GameScreen.timeoutAt );
            screen.hitBase( 0, GameScreen.hp[ 1 ], 1, 12, true );
            assertEquals( GameScreen.gameTime + 3000, GameScreen.timeoutAt );
        }

        assertEquals( 30, decide( 100, 0 ) );
        // Equal health at 50 counts as won, but both bases at 0 count as lost.
        assertEquals( 30, decide( 50, 50 ) );
        assertEquals( 1, decide( 0, 100 ) );
        assertEquals( 1, decide( 50, 100 ) );
        assertEquals( 1, decide( 0, 0 ) );
    }

    @Test
    public void timeLimitEndsTheLevelLostAndNoneMeansNoLimit()
    {
        synchronized( screen )
        {
            GameScreen.spawnInterval = Integer.MAX_VALUE;
            GameScreen.gameState = 14;
        }

        advance( 400000 );
        Phone.pause();
        // With no time limit, 400000 of advanced time leaves the level running in state 14.
        assertEquals( 14, GameScreen.gameState );

        synchronized( screen )
        {
            GameScreen.timeLimit = 1000;
            GameScreen.startTick = GameScreen.gameTime;
        }

        // A limit of 1000, counted from startTick, ends the level lost in state 1 once 1100 has
        // passed.
        advance( 1100 );
        await( () -> read( () -> GameScreen.gameState == 1 ) );
    }
}
