package game.war;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Loads the texts, sprites, font, maps and high-score tables, and draws sprites, text and maps.
 */
final class ResourceLoader
{
    //the screen whose image cache serves every image
    static GameScreen                  screen;

    //high-score store, opened on demand while null
    static RecordStore                 recordStore;

    /**
     * One store holds every high-score record, names and scores alike, each under the record id
     * its caller passes.
     */
    static final String                storeName                  = "scores";

    //text table, one entry a line
    private static String[]            texts                      = new String[ 0 ];

    //a forced line break inside a text entry
    static final char                  lineBreak                  = '#';

    //the font: its characters, their rects and its image
    static final String                fontImage                  = "/font.png";
    private static String              glyphChars;
    private static Rect[]              glyphRects;

    //sprite sheet
    private String                     sheetImage;
    private Rect[]                     sheetRects;


    /**
     * Reads the text table: the resource decoded with the encoding, one entry a line.
     */
    static final void loadText( String path, String encoding ) throws IOException
    {
        InputStream in = ResourceLoader.class.getResourceAsStream( path );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;

        while( ( b = in.read() ) != -1 )
        {
            bytes.write( b );
        }

        in.close();

        // Decoding the whole resource at once keeps multi-byte characters whole.
        String all = new String( bytes.toByteArray(), encoding );
        Vector lines = new Vector();
        int start = 0;
        int end;

        // A final newline ends the last entry without adding an empty one. A blank line inside
        // keeps its empty entry so later indices stay in place: "a\n\nb\n" gives "a", "" and "b".
        while( start < all.length() )
        {
            if( ( end = all.indexOf( '\n', start ) ) == -1 )
                end = all.length();

            String line = all.substring( start, end );

            // Files with CR LF line ends leave a carriage return to drop.
            if( line.endsWith( "\r" ) )
                line = line.substring( 0, line.length() - 1 );

            lines.addElement( line );
            start = end + 1;
        }

        texts = new String[ lines.size() ];
        lines.copyInto( texts );
    }


    /**
     * Gives text entry k; an empty text when the table has no such entry.
     */
    static final String getText( int k )
    {
        // Indices at or past the table's end give an empty text, including every index before
        // loadText has run.
        if( k < texts.length )
            return texts[ k ];

        return "";
    }


    /**
     * Wraps the text at word boundaries to lines of at most width pixels; the line break character
     * always starts a new line.
     */
    static final String[] splitText( String text, int width )
    {
        Vector lines = new Vector();
        String line = "";
        int length = text.length();
        int pos = 0;

        // Running while pos equals length gives one last pass after a trailing space or line
        // break. So an empty text gives one empty line, and "a#" gives "a" and "".
        while( pos <= length )
        {
            int end = pos;

            //the word runs to a space, a line break or the end
            while( end < length && text.charAt( end ) != ' ' && text.charAt( end ) != lineBreak )
            {
                end++;
            }

            String word = text.substring( pos, end );

            // A word that starts a line is taken whole, even when it alone is wider than width; it
            // is never cut.
            if( line.length() == 0 )
            {
                line = word;
            }
            else if( textWidth( line + " " + word ) <= width )
            {
                line = line + " " + word;
            }
            else
            {
                lines.addElement( line );
                line = word;
            }

            // The end of the text and the line break character close the line whatever its width.
            if( end == length || text.charAt( end ) == lineBreak )
            {
                lines.addElement( line );
                line = "";
            }

            pos = end + 1;
        }

        String[] result = new String[ lines.size() ];
        lines.copyInto( result );

        return result;
    }


    /**
     * Width of the text in pixels: each glyph and one pixel of spacing after it.
     */
    static final int textWidth( String s )
    {
        int width = 0;

        for( int i = 0; i < s.length(); i++ )
        {
            int index;

            // Characters the font lacks add no width. Every glyph, the last included, adds one
            // pixel of spacing, so glyphs 5 and 3 wide measure 10. loadGlyphs must run first.
            if( ( index = glyphChars.indexOf( s.charAt( i ) ) ) != -1 )
                width += glyphRects[ index ].width + 1;
        }

        return width;
    }


    final int readInt( DataInputStream in ) throws IOException
    {
        return in.readInt();
    }


    final String readString( DataInputStream in ) throws IOException
    {
        return in.readUTF();
    }


    /**
     * Takes the sprite rects that loadGfxObj stored under the image, and that image as the sheet.
     */
    final void loadSprites( String image, Rect[] rects )
    {
        // The map holds Integer sprite ids to rects; every id must be below rects.length.
        Hashtable map = (Hashtable) GameScreen.spriteMap.get( image );

        for( Enumeration ids = map.keys(); ids.hasMoreElements(); )
        {
            Integer id = (Integer) ids.nextElement();
            rects[ id.intValue() ] = (Rect) map.get( id );
        }

        sheetImage = image;
        sheetRects = rects;
    }


    /**
     * Draws a sprite at x, y; frames follow the sprite to its right on the sheet. The caller sets
     * the clip.
     */
    final void drawSpriteFrame( Graphics g, int sprite, int x, int y, int frame )
    {
        Rect r = sheetRects[ sprite ];

        // Shifting the sheet left lines the wanted frame up at x, y. Example: a rect at 20, 8 that
        // is 16 wide, frame 2, draws the sheet at x - 52, so its columns 52 to 67 fall on x to x +
        // 15.
        g.drawImage( screen.loadImage( sheetImage ), x - r.x - frame * r.width, y - r.y, 0 );
    }


    /**
     * Takes the font: glyph i of chars is sprite i of the font's own map in /gfx.obj.
     */
    final void loadGlyphs( String chars, Rect[] rects )
    {
        Hashtable map = (Hashtable) GameScreen.spriteMap.get( fontImage );

        glyphChars = chars;
        glyphRects = new Rect[ chars.length() ];

        for( int i = 0; i < glyphRects.length; i++ )
        {
            // The order of chars must match the font's sprite ids: the character at index i uses
            // id i.
            glyphRects[ i ] = (Rect) map.get( new Integer( i ) );
        }
    }


    /**
     * Draws the text with its top left at x, y, inside the caller's clip.
     */
    final void drawText( Graphics g, int font, int x, int y, Rect[] rects, String text )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        Image image = screen.loadImage( fontImage );

        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            int index;

            // A character the font lacks is neither drawn nor moves x on.
            if( ( index = glyphChars.indexOf( c ) ) == -1 )
                continue;

            Rect r = glyphRects[ index ];

            //a space only moves on
            if( c != ' ' )
            {
                // clipRect only narrows, so the caller's clip is set back before each glyph.
                // Without this, every glyph after the first would be clipped to the one before and
                // not show.
                g.setClip( clipX, clipY, clipWidth, clipHeight );
                g.clipRect( x, y, r.width, r.height );
                g.drawImage( image, x - r.x, y - r.y, 0 );
            }

            x += r.width + 1;
        }

        // Leaves the caller's clip as it found it.
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }


    /**
     * Draws the text centred in the box.
     */
    final void drawTextInBox( Graphics g, int font, int x, int y, int width, int height, String text )
    {
        // Halving the spare room centres the text: a 40 pixel text in a 100 pixel box starts 30
        // in. A text wider than the box starts left of x by half the excess.
        drawText( g, font, x + ( ( width - textWidth( text ) ) >> 1 ), y + ( ( height - GameScreen.textHeight ) >> 1 ),
                null, text );
    }


    /**
     * Reads a map: its tile set image, tile size, columns and rows, tile rects and one tile byte a
     * cell; then draws the whole map once into the stage's back image.
     */
    final void loadMap( String path, Stage stage )
    {
        try
        {
            DataInputStream in = new DataInputStream( getClass().getResourceAsStream( path ) );

            String tileSet = readString( in );
            int tileWidth = readInt( in );
            int tileHeight = readInt( in );
            int columns = readInt( in );
            int rows = readInt( in );

            stage.rects = new Rect[ readInt( in ) ];

            for( int k = 0; k < stage.rects.length; k++ )
            {
                // Each tile rect is a position on the tile set, sized to the map's tile size.
                stage.rects[ k ] = new Rect( readInt( in ), readInt( in ), tileWidth, tileHeight );
            }

            // One byte a cell, row by row, each the index of a tile rect.
            stage.mapData = new byte[ columns * rows ];
            in.readFully( stage.mapData );
            in.close();

            stage.image = screen.loadImage( tileSet );
            // The whole map is drawn once here, so drawStage only copies part of this image.
            stage.backImage = Image.createImage( columns * tileWidth, rows * tileHeight );
            stage.graphics = stage.backImage.getGraphics();

            for( int cell = 0; cell < stage.mapData.length; cell++ )
            {
                Rect tile = stage.rects[ stage.mapData[ cell ] ];
                int x = ( cell % columns ) * tileWidth;
                // With 10 columns and 8-pixel tiles, cell 13 lands at 24, 8.
                int y = ( cell / columns ) * tileHeight;

                // Clipping to the cell keeps the rest of the tile set out of it.
                stage.graphics.setClip( x, y, tileWidth, tileHeight );
                stage.graphics.drawImage( stage.image, x - tile.x, y - tile.y, 0 );
            }
        }
        catch( IOException e )
        {
            System.err.println( e.toString() );
        }
    }


    /**
     * Draws the part of the map at srcX, srcY into the box at x, y.
     */
    final void drawStage( Stage stage, int srcX, int srcY, int x, int y, int width, int height, Graphics g )
    {
        // The caller's clip is narrowed to the box and stays so afterwards; map point srcX, srcY
        // lands on x, y.
        g.clipRect( x, y, width, height );
        g.drawImage( stage.backImage, x - srcX, y - srcY, 0 );
    }


    /**
     * Ten names of a high-score table; empty names when the table was never saved.
     */
    static final String[] loadNames( int id )
    {
        String[] names = new String[ 10 ];
        DataInputStream in = readRecord( id );

        try
        {
            for( int k = 0; k < 10; k++ )
            {
                // Without a record every row is empty. A read error keeps the rows read so far and
                // leaves the rest null.
                names[ k ] = in == null ? "" : in.readUTF();
            }
        }
        catch( IOException e )
        {
            System.err.println( e.toString() );
        }

        return names;
    }


    /**
     * Ten scores of a high-score table; zeros when the table was never saved.
     */
    static final int[] loadScores( int id )
    {
        int[] scores = new int[ 10 ];
        DataInputStream in = readRecord( id );

        try
        {
            for( int k = 0; k < 10 && in != null; k++ )
            {
                // A read error keeps the scores read so far; the rest stay 0.
                scores[ k ] = in.readInt();
            }
        }
        catch( IOException e )
        {
            System.err.println( e.toString() );
        }

        return scores;
    }


    static final void saveNames( String[] names, int id )
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        try
        {
            // Exactly ten entries are written, so names must hold at least ten.
            for( int k = 0; k < 10; k++ )
            {
                out.writeUTF( names[ k ] );
            }
        }
        catch( IOException e )
        {
            System.err.println( e.toString() );
        }

        writeRecord( id, bytes.toByteArray() );
    }


    static final void saveScores( int[] scores, int id )
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        try
        {
            for( int k = 0; k < 10; k++ )
            {
                out.writeInt( scores[ k ] );
            }
        }
        catch( IOException e )
        {
            System.err.println( e.toString() );
        }

        writeRecord( id, bytes.toByteArray() );
    }


    /**
     * Opens the record of the id for reading; null when the store holds no data under it.
     */
    private static final DataInputStream readRecord( int id )
    {
        try
        {
            byte[] data;

            // Record ids start at 1 and count up, so an id at or past getNextRecordID was never
            // added. An empty padding record reads back as null. Both cases give the caller its
            // defaults.
            if( id < store().getNextRecordID() && ( data = recordStore.getRecord( id ) ) != null )
                return new DataInputStream( new ByteArrayInputStream( data ) );
        }
        catch( RecordStoreException e )
        {
            System.err.println( e.toString() );
        }

        return null;
    }


    /**
     * Stores the data under the record id, adding empty records until the id exists.
     */
    private static final void writeRecord( int id, byte[] data )
    {
        try
        {
            // setRecord needs an existing record, so empty ones are added up to the id. For
            // example, id 39 on a fresh store adds records 1 to 39 and then fills the last.
            while( store().getNextRecordID() <= id )
            {
                recordStore.addRecord( null, 0, 0 );
            }

            recordStore.setRecord( id, data, 0, data.length );
        }
        catch( RecordStoreException e )
        {
            System.err.println( e.toString() );
        }
    }


    //the store, opened on demand while the field is null
    private static final RecordStore store() throws RecordStoreException
    {
        // The store stays open once opened; setting the field to null makes the next access open
        // it again.
        if( recordStore == null )
            recordStore = RecordStore.openRecordStore( storeName, true );

        return recordStore;
    }
}
