/*
 * One frame of an image: a region of width by height pixels, drawn plain (transform 0)
 * or mirrored (transform 2, as javax.microedition.lcdui.game.Sprite.TRANS_MIRROR).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScoreEntry {
	int width;
	int height;
	private Image image;
	private int imageX;

	ScoreEntry(Image image, int imageX, int width, int height) {
		this.image = image;
		this.imageX = imageX;
		this.width = width;
		this.height = height;
	}

	void draw(Graphics g, int x, int y, int transform) {
		g.drawRegion(image, imageX, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
