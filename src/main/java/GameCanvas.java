/*
 * The canvas side that every screen shares: the loading state read by GameView and
 * HttpFetchThread, the current fetch, the text banks and the frame sets read from the jar, and a
 * bitmap font drawn from the glyph set installed last. A frame set resource is one byte of frame
 * count followed by a PNG that is cut into that many frames of equal width; a font holds one frame
 * per character from ' ' to '~'. A text bank holds one message a line.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class GameCanvas extends Canvas {
	/** Milliseconds the view has waited; HttpFetchThread zeroes it while data arrives. */
	static int idleTicks;
	/** Set when the connection cannot be opened, so the view fails at once. */
	static volatile boolean loadPending;

	volatile boolean busy;
	volatile HttpFetchThread fetchThread;
	String[] messages;
	private int mode = -1;
	private ScoreEntry[] glyphs;

	public abstract void showNotify();

	public abstract void hideNotify();

	abstract void shutdown(int reason);

	abstract void onFetchComplete(int status, byte[] data);

	// starts a fetch that replaces the current one
	void goTo(String url, byte[] postBody) {
		HttpFetchThread fetch = new HttpFetchThread();
		fetch.owner = this;
		fetch.url = url;
		fetch.postBody = postBody;
		fetchThread = fetch;
		fetch.start();
	}

	// drops the current fetch; it stops without a callback
	void cancelFetch() {
		fetchThread = null;
	}

	int getViewWidth() {
		return getWidth();
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	void selectFont(int bankKey) {
		messages = splitLines(new String(readResourceBytes(bankKey)));
	}

	String getMessage(int id) {
		return messages[id];
	}

	static String[] splitLines(String text) {
		int count = 1;
		for (int at = text.indexOf('\n'); at >= 0; at = text.indexOf('\n', at + 1)) {
			count++;
		}

		String[] lines = new String[count];
		int start = 0;
		for (int index = 0; index < count; index++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			lines[index] = text.substring(start, end);
			start = end + 1;
		}
		return lines;
	}

	static byte[] readResourceBytes(int id) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static ScoreEntry[] parseResources(int id, byte[] data) {
		int count = data[0] & 0xff;
		Image image = Image.createImage(data, 1, data.length - 1);
		int width = image.getWidth() / count;
		ScoreEntry[] frames = new ScoreEntry[count];

		for (int index = 0; index < count; index++) {
			frames[index] = new ScoreEntry(image, index * width, width, image.getHeight());
		}
		return frames;
	}

	static ScoreEntry[] loadResources(int id) {
		return parseResources(id, readResourceBytes(id));
	}

	void setFont(ScoreEntry[] items) {
		glyphs = items;
	}

	int getFontHeight() {
		return glyphs[0].height;
	}

	int charWidth(char c) {
		return glyphFor(c).width;
	}

	int stringWidth(String text) {
		int width = 0;
		for (int index = 0; index < text.length(); index++) {
			width += charWidth(text.charAt(index));
		}
		return width;
	}

	int bufferWidth(StringBuffer text) {
		return stringWidth(text.toString());
	}

	void drawBuffer(Graphics g, StringBuffer text, int x, int y, int anchor) {
		drawText(g, text.toString(), x, y, anchor);
	}

	void drawText(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(text) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		}
		// a bitmap font has no descent: its baseline is its bottom
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= getFontHeight();
		}

		for (int index = 0; index < text.length(); index++) {
			ScoreEntry glyph = glyphFor(text.charAt(index));
			glyph.draw(g, x, y, 0);
			x += glyph.width;
		}
	}

	// characters outside ' '..'~' take the space's frame
	private ScoreEntry glyphFor(char c) {
		return glyphs[c < ' ' || c - ' ' >= glyphs.length ? 0 : c - ' '];
	}
}
