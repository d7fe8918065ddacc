/*
 * The view's text box: up to maxLines lines of the text, centred on the screen between two bars
 * with white behind the text, drawn with TextRenderer's small buffer. A text of more lines than
 * the box scrolls on by one line about every second.
 */
import javax.microedition.lcdui.Graphics;

class Overlay {
	/** Bar colour of each style. */
	private static final int[] BAR_COLOURS = { 0x808080, 0x2060c0 };

	private int maxLines;
	private String text;
	private String[] lines = new String[0];
	private int firstLine;
	private int scrollMs;

	static Overlay create(GameScreen host, int maxLines) {
		Overlay overlay = new Overlay();
		overlay.maxLines = maxLines;
		return overlay;
	}

	void setText(String text) {
		if (text.equals(this.text)) {
			return;
		}
		this.text = text;
		lines = GameCanvas.splitLines(text);
		firstLine = 0;
		scrollMs = 0;
	}

	void tick(int ms) {
		if (lines.length <= maxLines) {
			return;
		}
		scrollMs += ms;
		if (scrollMs >= 1000) {
			scrollMs = 0;
			firstLine = (firstLine + 1) % (lines.length - maxLines + 1);
		}
	}

	void draw(Graphics g, int screenW, int screenH) {
		TextRenderer renderer = TextRenderer.getInstance();
		ResourceHolder font = renderer.getBuffer(false);
		int lineH = renderer.getFontHeight(font);
		int count = Math.min(lines.length, maxLines);
		int boxW = 0;

		for (int index = 0; index < count; index++) {
			boxW = Math.max(boxW, renderer.getStringWidth(lines[firstLine + index], font));
		}
		boxW += 8;
		int x = (screenW - boxW) >> 1;
		int y = (screenH - count * lineH - 8) >> 1;

		drawBar(g, x, y, boxW, 4, 1);
		g.setColor(0xffffff);
		g.fillRect(x, y + 4, boxW, count * lineH);
		drawBar(g, x, y + 4 + count * lineH, boxW, 4, 1);
		for (int index = 0; index < count; index++) {
			renderer.drawString(g, lines[firstLine + index], font, x + 4, y + 4 + index * lineH);
		}
	}

	static void drawBar(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(BAR_COLOURS[style]);
		g.fillRect(x, y, w, h);
	}
}
