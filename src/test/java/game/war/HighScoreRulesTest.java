/*
 * Exercises the high-score rules by calling GameScreen and ResourceLoader directly instead of
 * pressing keys. save writes a table into the record store, offer hands a score to enterHighScore,
 * and act feeds one action at a time to updateNameEntry. A table keeps its names in record 30 plus
 * its number and its scores in the record of the number itself, so table 7 uses records 37 and 7.
 */
package game.war;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the high-score tables kept in the MIDlet's record store.
 */
public class HighScoreRulesTest
{
    static GameScreen screen;

    /**
     * Ten distinct names, so the name in each row shows where that row moved.
     */
    static final String[] names = { "\u0410", "\u0411", "\u0412", "\u0413", "\u0414", "\u0415", "\u0416", "\u0417",
            "\u0418", "\u041a" };

    @BeforeClass
    public static void startPhone()
    {
        screen = Phone.start();
    }

    static void save( int table, String[] rowNames, int[] scores )
    {
        ResourceLoader.saveNames( rowNames, 30 + table );
        ResourceLoader.saveScores( scores, table );
        // Dropping the cached store makes the next load open it again through store() instead of
        // reusing this handle.
        ResourceLoader.recordStore = null;
    }

    /** Offers a score of the left side to the table. */
    static void offer( int table, int score )
    {
        GameScreen.sideL = true;
        GameScreen.scoreTable = table;
        // killStats 13 is the entry HighScoreTest reads as the left side's score after a won
        // level.
        GameScreen.killStats[ 13 ] = score;
        screen.enterHighScore();
    }

    @Test
    public void aScoreQualifiesAboveARowAndATieKeepsTheOlderAhead()
    {
        int[] scores = { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10 };
        save( 7, names, scores );

        synchronized( screen )
        {
            offer( 7, 10 );
            // A score equal to the last row does not qualify: state 4 shows the table at once,
            // while state 29 below is the name entry.
            assertEquals( 4, GameScreen.gameState );

            offer( 7, 50 );
            assertEquals( 29, GameScreen.gameState );
            // A tie goes below the older row, so the new 50 takes slot 6 under the stored 50 in
            // slot 5, and the rows from 40 down each move one place.
            assertEquals( 6, GameScreen.scoreSlot );
            assertArrayEquals( new int[] { 100, 90, 80, 70, 60, 50, 50, 40, 30, 20 }, GameScreen.highScores );

            //the rows below move down one and the tenth drops out
            assertEquals( names[ 5 ], GameScreen.highNames[ 5 ] );
            assertEquals( names[ 6 ], GameScreen.highNames[ 7 ] );
            assertEquals( names[ 8 ], GameScreen.highNames[ 9 ] );

            offer( 7, 1000 );
            assertEquals( 0, GameScreen.scoreSlot );
            // Leaves the screen in state 16, the state other tests wait for after a table closes.
            GameScreen.gameState = 16;
        }
    }

    static void act( int action )
    {
        // Runs one name-entry step without the game thread; 9 presses the entry under the cursor,
        // and 1 to 4 move up, down, left and right.
        GameScreen.pressedAction = action;
        GameScreen.updateNameEntry();
    }

    @Test
    public void nameEntryKeepsItsLimits()
    {
        int erase = GameScreen.letterCount;
        // The grid holds letterCount letters, then erase at index letterCount and confirm right
        // after it.
        int confirm = erase + 1;

        synchronized( screen )
        {
            GameScreen.nameInput = "";
            GameScreen.letterCursor = erase;
            act( 9 );
            assertEquals( "", GameScreen.nameInput );

            GameScreen.letterCursor = 0;

            // Nine presses on the first letter give eight letters, because the name stops growing
            // at eight.
            for( int k = 0; k < 9; k++ )
                act( 9 );

            assertEquals( "\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410", GameScreen.nameInput );

            //left stops at the first letter, right at confirm
            act( 3 );
            assertEquals( 0, GameScreen.letterCursor );
            GameScreen.letterCursor = confirm;
            act( 4 );
            assertEquals( confirm, GameScreen.letterCursor );

            //up from the buttons to the last row above them, down from the last row to confirm
            act( 1 );
            assertEquals( 28, GameScreen.letterCursor );
            GameScreen.letterCursor = erase;
            act( 1 );
            assertEquals( 27, GameScreen.letterCursor );
            act( 2 );
            assertEquals( confirm, GameScreen.letterCursor );
            GameScreen.letterCursor = 3;
            act( 2 );
            // Down from 3 lands on 11, so a row of the grid is eight letters wide.
            assertEquals( 11, GameScreen.letterCursor );
        }
    }

    @Test
    public void tablesAreKeptApartAndReadBackAfterTheStoreIsReopened() throws Exception
    {
        save( 1, names, new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } );
        save( 16, new String[] { "\u042f", "", "", "", "", "", "", "", "", "" }, new int[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0 } );

        // This load opens the store so that it can be closed, which makes the reads below come
        // from a newly opened store.
        ResourceLoader.loadNames( 31 );
        ResourceLoader.recordStore.closeRecordStore();
        ResourceLoader.recordStore = null;

        assertArrayEquals( names, ResourceLoader.loadNames( 31 ) );
        assertArrayEquals( new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, ResourceLoader.loadScores( 1 ) );
        assertEquals( "\u042f", ResourceLoader.loadNames( 46 )[ 0 ] );
        assertEquals( 5, ResourceLoader.loadScores( 16 )[ 0 ] );

        //a table never saved: ten empty rows at 0
        assertArrayEquals( new String[] { "", "", "", "", "", "", "", "", "", "" }, ResourceLoader.loadNames( 60 ) );
        // Record 60 lies past every id added here, so readRecord stops at the getNextRecordID
        // check; record 30 lies below 46 and goes through getRecord, which gives null for a record
        // added empty.
        assertArrayEquals( new int[ 10 ], ResourceLoader.loadScores( 30 ) );
        ResourceLoader.recordStore = null;
    }
}
