/*
 * Checks the resources every page draws from: the text table, the bitmap font's widths and line
 * wrapping, the sprite rectangles, and the tile map. It shares the MIDlet that Phone starts. It
 * draws through the screen's ResourceLoader into new images, then reads single pixels back to
 * compare colours.
 */
package game.war;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the texts, font, sprites and maps that every page rests on.
 */
public class ResourceLoaderTest
{
    static GameScreen screen;

    @BeforeClass
    public static void startPhone()
    {
        screen = Phone.start();
    }

    static int pixel( Image image, int x, int y )
    {
        int[] rgb = new int[ 1 ];
        // getRGB fills one pixel; masking off the alpha byte lets colours compare the same
        // whatever the image's transparency.
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[ 0 ] & 0xffffff;
    }

    @Test
    public void textTableIsDecodedFromWindows1251()
    {
        assertEquals( "НОВАЯ ИГРА", ResourceLoader.getText( 0 ) );
        assertEquals( "ЛЕГКО", GameScreen.difficultyNames[ 0 ] );
        assertEquals( "ПОБЕДА", ResourceLoader.getText( 81 ) );

        // Each of the 82 entries may hold only characters found in glyphChars, the font's
        // character list.
        for( int k = 0; k < 82; k++ )
        {
            String entry = ResourceLoader.getText( k );

            for( int i = 0; i < entry.length(); i++ )
                assertTrue( k + ": " + entry, GameScreen.glyphChars.indexOf( entry.charAt( i ) ) != -1 );
        }
    }

    @Test
    public void textWidthAddsEachGlyphAndItsSpacing()
    {
        // Each width counts the glyph and the spacing after it: А is 4, Ж is 6, a string is the
        // sum of its characters, and an empty string is 0.
        int a = ResourceLoader.textWidth( "А" );
        int wide = ResourceLoader.textWidth( "Ж" );

        assertEquals( 4, a );
        assertEquals( 6, wide );
        assertEquals( a + wide + ResourceLoader.textWidth( " " ), ResourceLoader.textWidth( "А Ж" ) );
        assertEquals( 0, ResourceLoader.textWidth( "" ) );
    }

    @Test
    public void splitTextWrapsAtWordsAndBreaksWhereTheTextSays()
    {
        // The limit is exactly the width of the first two words, so ВВВ wraps; # forces a break,
        // and ## gives an empty line.
        String[] lines = ResourceLoader.splitText( "ААА БББ ВВВ#ГГГ", ResourceLoader.textWidth( "ААА БББ" ) );
        assertArrayEquals( new String[] { "ААА БББ", "ВВВ", "ГГГ" }, lines );

        assertArrayEquals( new String[] { "ААА", "", "БББ" }, ResourceLoader.splitText( "ААА##БББ", 124 ) );

        // Wrapped at 124, help text 55 starts with its title, and no line may exceed 124.
        String[] help = ResourceLoader.splitText( GameScreen.text( 55 ), 124 );
        assertEquals( "ПОМОЩЬ", help[ 0 ] );

        for( int k = 0; k < help.length; k++ )
            assertTrue( help[ k ], ResourceLoader.textWidth( help[ k ] ) <= 124 );
    }

    @Test
    public void spritesAndGlyphsTakeTheirRectsFromGfxObj()
    {
        Rect slot = GameScreen.spriteRects[ 0 ];
        assertEquals( 38, slot.width );
        assertEquals( 22, slot.height );
        assertEquals( 3, GameScreen.spriteRects[ 90 ].width );

        for( int id = 0; id < 190; id++ )
        {
            // Every id from 0 to 189 must have a rect, except the listed ids, which are left
            // unchecked.
            if( ( id < 59 || id > 62 ) && id != 76 && ( id < 91 || id > 98 ) && ( id < 109 || id > 145 )
                    && id != 148 && id != 149 && id != 177 && id != 178 )
                assertNotNull( "sprite " + id, GameScreen.spriteRects[ id ] );
        }

        //a glyph is drawn in the font's colour, the spacing after it is not
        Image image = Image.createImage( 20, 10 );
        // АА is drawn at 2,2: with А 4 wide, x 2 to 4 hold the glyph, x 5 is its spacing column
        // and x 6 starts the second; y 7 lies below the glyph.
        screen.resources.drawText( image.getGraphics(), 0, 2, 2, GameScreen.spriteRects, "АА" );

        int background = pixel( image, 0, 0 );
        assertTrue( pixel( image, 2, 2 ) != background );
        assertTrue( pixel( image, 4, 6 ) != background );
        assertEquals( background, pixel( image, 5, 2 ) );
        assertTrue( pixel( image, 6, 2 ) != background );
        assertEquals( background, pixel( image, 2, 7 ) );
    }

    @Test
    public void mapIsLoadedAndDrawnFromItsTileSet()
    {
        Stage stage = new Stage();
        screen.resources.loadMap( "/map2.map", stage );

        // loadMap builds a background image of at least 288 by 158.
        assertTrue( stage.backImage.getWidth() >= 288 && stage.backImage.getHeight() >= 158 );

        Image set = screen.loadImage( "/set2.png" );
        Image view = Image.createImage( 132, 126 );
        // A 132 by 126 view drawn from offsets 140 and 16 must match the tile set's first pixel at
        // both corners.
        screen.resources.drawStage( stage, 140, 16, 0, 0, 132, 126, view.getGraphics() );

        assertEquals( pixel( set, 0, 0 ), pixel( view, 0, 0 ) );
        assertEquals( pixel( set, 0, 0 ), pixel( view, 131, 125 ) );
    }
}
