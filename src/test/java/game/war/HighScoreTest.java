package game.war;

import static game.war.Phone.await;
import static game.war.Phone.fire;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Results, name entry and the high-score table after won levels, through the real MIDlet.
 */
public class HighScoreTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    /** Moves the letter cursor to index k of the grid or its buttons. */
    static void toLetter( int k )
    {
        // Relies on left and right stepping one index at a time, across rows and onto the buttons.
        while( GameScreen.letterCursor > k )
            Phone.left();

        while( GameScreen.letterCursor < k )
            Phone.right();
    }

    /** Pixels of text in the value column of a results row, shown ms after the page opened. */
    static int inkOfResults( int shown, int y )
    {
        Image page = Image.createImage( 132, 176 );
        int[] rgb = new int[ 40 * 5 ];

        synchronized( Phone.screen )
        {
            int opened = GameScreen.resultTick;
            // Moving the opening tick back shows the page as it looks shown ms later. The tick is
            // restored afterwards so the running game is not disturbed.
            GameScreen.resultTick = GameScreen.gameTime - shown;
            Phone.screen.drawResults( page.getGraphics() );
            GameScreen.resultTick = opened;
        }

        // A 40 by 5 strip from x 90 in the value column. Its first pixel is taken as the
        // background.
        page.getRGB( rgb, 0, 40, 90, y, 40, 5 );
        int ink = 0;

        for( int k = 0; k < rgb.length; k++ )
            if( rgb[ k ] != rgb[ 0 ] )
                ink++;

        return ink;
    }

    @Test
    public void resultsCountTheLevelAndGoOnToTheTable()
    {
        Level.win( true, 1, 3, 4 );

        //own kills and score: four infantry at 5 points
        assertEquals( 4, GameScreen.killStats[ 7 + 5 ] );
        assertEquals( 20, GameScreen.killStats[ 7 + 6 ] );
        assertTrue( "played time", GameScreen.startTick > 20000 );

        //the played time and the score count up on the page
        assertEquals( 0, inkOfResults( 0, 36 ) + inkOfResults( 0, 52 ) );
        assertTrue( inkOfResults( 700, 36 ) > 0 );
        assertEquals( 0, inkOfResults( 700, 52 ) );
        assertTrue( inkOfResults( 3000, 52 ) > 0 );

        //a phone in a half-hour time zone shows the same played time
        int time = inkOfResults( 3000, 36 );
        TimeZone zone = TimeZone.getDefault();
        // The offset is five and a half hours, so the minutes would change if played time were
        // read as a time of day.
        TimeZone.setDefault( TimeZone.getTimeZone( "Asia/Kolkata" ) );

        try
        {
            assertEquals( time, inkOfResults( 3000, 36 ) );
        }
        finally
        {
            TimeZone.setDefault( zone );
        }

        //a first score opens the name entry: three letters, one erased, confirmed
        fire();
        assertEquals( 29, GameScreen.gameState );
        // Picks letter 1, then letter 9 twice; erase drops the last, leaving two letters.
        Phone.right();
        fire();
        Phone.down();
        fire();
        fire();
        toLetter( GameScreen.letterCount );
        fire();
        toLetter( GameScreen.letterCount + 1 );
        fire();
        assertEquals( 4, GameScreen.gameState );
        assertEquals( "\u0411\u041a", GameScreen.highNames[ 0 ] );
        assertEquals( 20, GameScreen.highScores[ 0 ] );

        //table 1 + difficulty 1 * 5 + stage 3 keeps it
        assertEquals( "\u0411\u041a", ResourceLoader.loadNames( 30 + 9 )[ 0 ] );
        assertArrayEquals( new int[] { 20, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ResourceLoader.loadScores( 9 ) );
        // Forget the store so the next load opens it again.
        ResourceLoader.recordStore = null;

        fire();
        await( () -> GameScreen.gameState == 16 );
    }

    @Test
    public void aScoreBelowTheTableGoesStraightToIt()
    {
        Level.win( false, 0, 0, 0 );
        fire();
        assertEquals( 4, GameScreen.gameState );
        assertEquals( 10, GameScreen.highNames.length );

        fire();
        await( () -> GameScreen.gameState == 16 );
    }
}
