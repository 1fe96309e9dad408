/*
 * Plain mutable rectangle with public position and size fields; the no-argument constructor makes
 * an all-zero rectangle.
 */
package game.war;

final class Rect
{
	Rect()
	{
		x = 0;
		y = 0;
		width = 0;
		height = 0;
	}
	
	Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public int x;
	public int y;
	public int width;
	public int height;
}
