/*
 * Groups one stage's raw sprite, palette and map bytes with its images, frame position and count,
 * drawing context and rectangles as public fields.
 */
package game.war;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage
{
	public byte[] spriteData;
	public byte[] paletteData;
	public byte[] mapData;
	public Image image = null;
	public Image backImage = null;
	public int frameIndex;
	public int frameCount;
	Graphics graphics;
	Rect[] rects;
}
