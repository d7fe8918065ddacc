/*
 * Drives one GameView through its update calls, against Phone's server, whose reply and status
 * each test sets and whose request paths it records. Replies are built by level() from
 * solid-colour png() images. Results are read back from RMS record 3, from Progress and from
 * rendered pixels. Text in the view's box is checked by its character count against HudRenderer
 * labels, and soft-key labels by Phone.softKey. Each test starts with record 3 deleted and the
 * two-frame red and green level as the reply.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level view driven by its update calls, with the screen's own loop stopped. */
public class GameViewTest {
	/**
	 * Fill colours of the two frames that fresh() puts in the reply: red 100 by 50 and green 120
	 * by 60.
	 */
	static final int[] COLOURS = { 0xff0000, 0x00ff00 };
	static final int ARROW = 0xe0e040;
	/**
	 * Same bits that GameScreen.keyBit gives the LEFT and RIGHT game actions, so setting them here
	 * acts like pressing those keys.
	 */
	static final int LEFT = 8;
	static final int RIGHT = 16;
	static final int STRIP_Y = 110;

	InputHandler input = new InputHandler();

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// Waits for the screen's own first request. hideNotify then clears the loop field, so
		// GameScreen.run leaves its loop and from then on only the tests call update.
		while (Phone.requests.isEmpty()) {
			Thread.sleep(20);
		}
		Phone.screen.hideNotify();
	}

	@Before
	public void fresh() throws Exception {
		// Waits before clearing the request list, so that the list holds only this test's own
		// fetches.
		Thread.sleep(100);
		Phone.requests.clear();
		Phone.status = 200;
		Phone.reply = level(new byte[][] { png(100, 50, COLOURS[0]), png(120, 60, COLOURS[1]) });
		HudRenderer.reset();
		try {
			// Record 3 holds the stored level, so without it a view starts with nothing
			// downloaded; deleting a store that does not exist throws, which is ignored.
			RecordStore.deleteRecordStore("r3");
		} catch (Exception e) {
		}
	}

	@Test
	public void freshViewStoresTheLevelAndScrollsItsStripWithinBothEnds() throws Exception {
		GameView view = Phone.newView(input, false);
		accept(view);
		// Once the data is accepted, the reply is stored unchanged in record 3, and Progress holds
		// the next level 1, the level count 3 and the stored flag.
		assertEquals("/level0", Phone.requests.get(0));
		assertArrayEquals(Phone.reply, HashUtil.readState(3, Phone.screen));
		Progress saved = new Progress(Phone.screen);
		assertEquals(1, saved.get(2));
		assertEquals(3, saved.get(3));
		assertEquals(1, saved.get(4));

		// Frames sit side by side: red covers x 0..99 and green starts at 100. Row 214 has an
		// arrow pixel at x 89 and none at 80.
		int[] shown = Phone.render(view);
		assertEquals(COLOURS[0], Phone.pixel(shown, 99, STRIP_Y));
		assertEquals(COLOURS[1], Phone.pixel(shown, 100, STRIP_Y));
		assertEquals(0, Phone.pixel(shown, 80, 214));
		assertEquals(ARROW, Phone.pixel(shown, 89, 214));

		// One RIGHT tap moves green's left edge to x 96 or less. Twenty more stop at a shift of 44
		// pixels, with red ending at 55, and the arrow pixels swap; thirty LEFT taps bring the
		// strip back.
		tap(view, RIGHT, 1);
		assertEquals(COLOURS[1], Phone.pixel(Phone.render(view), 96, STRIP_Y));
		tap(view, RIGHT, 20);
		shown = Phone.render(view);
		assertEquals(COLOURS[0], Phone.pixel(shown, 55, STRIP_Y));
		assertEquals(COLOURS[1], Phone.pixel(shown, 56, STRIP_Y));
		assertEquals(ARROW, Phone.pixel(shown, 80, 214));
		assertEquals(0, Phone.pixel(shown, 89, 214));
		tap(view, LEFT, 30);
		assertEquals(COLOURS[0], Phone.pixel(Phone.render(view), 99, STRIP_Y));
	}

	@Test
	public void dataWithoutTheHeaderWaitsOutTheTimeOutThenRetryRequestsAgain() throws Exception {
		// Forty zero bytes lack the level header, so the view keeps waiting and shows at most the
		// loading label 61. Only update(25001), which passes the time-out, brings label 62 and
		// both soft keys.
		Phone.reply = new byte[40];
		GameView view = Phone.newView(input, false);
		while (Phone.requests.isEmpty()) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		view.update(0);
		assertTrue(Phone.boxChars(Phone.render(view)) <= HudRenderer.getLabel(61).length());
		view.update(25001);
		view.update(0);
		int[] shown = Phone.render(view);
		assertEquals(HudRenderer.getLabel(62).length(), Phone.boxChars(shown));
		assertTrue(Phone.softKey(shown, true));
		assertTrue(Phone.softKey(shown, false));

		// The bit GameScreen.keyBit gives key -6 acts as retry; the loop allows up to 2 s (100
		// waits of 20 ms) for the second request.
		input.held = 4194304;
		view.update(0);
		input.held = 0;
		for (int wait = 0; Phone.requests.size() < 2 && wait < 100; wait++) {
			Thread.sleep(20);
		}
		assertEquals(2, Phone.requests.size());
	}

	@Test
	public void aConnectionThatCannotBeOpenedFailsAtOnce() throws Exception {
		// With MicroEmulator's network refused, the connection never opens. loadPending is set,
		// label 62 shows without waiting out a time-out, and no request reaches the server.
		org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
		try {
			GameView view = Phone.newView(input, false);
			untilShown(view, HudRenderer.getLabel(62).length());
			assertTrue(GameCanvas.loadPending);
			assertTrue(Phone.requests.isEmpty());
		} finally {
			org.microemu.cldc.http.Connection.setAllowNetworkConnection(true);
		}
	}

	@Test
	public void aLevelThatCannotBeStoredShowsText67OverTheStripForTwoSeconds() throws Exception {
		// Leaves r3 with one record, whose id is 2. getNumRecords() is then 1, so
		// HashUtil.writeState calls setRecord(1, ...) on a deleted id, fails and returns false.
		RecordStore store = RecordStore.openRecordStore("r3", true);
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		GameView view = Phone.newView(input, false);
		accept(view);
		// The notice is drawn by the screen's paint and not the view's, so renderScreen is needed
		// here; the strip still shows red at x 0.
		assertEquals(HudRenderer.getLabel(67).length(), Phone.boxChars(Phone.renderScreen()));
		assertEquals(COLOURS[0], Phone.pixel(Phone.render(view), 0, STRIP_Y));

		// Runs the real loop for 2.3 s, so noticeMs counts down past its 2 s.
		Phone.screen.showNotify();
		Thread.sleep(2300);
		Phone.screen.hideNotify();
		assertNotEquals(HudRenderer.getLabel(67).length(), Phone.boxChars(Phone.renderScreen()));
	}

	@Test
	public void aResumedViewShowsTheStoredStripWithoutARequestOrText78WhenNothingIsStored() throws Exception {
		// A resumed view takes the level from record 3: after three updates green is at x 100, and
		// no request is made.
		HashUtil.writeState(3, Phone.reply, Phone.screen);
		GameView view = Phone.newView(input, true);
		view.update(0);
		view.update(0);
		view.update(0);
		assertEquals(COLOURS[1], Phone.pixel(Phone.render(view), 100, STRIP_Y));

		// With nothing stored, the resumed view shows label 78 and no retry soft key, and it does
		// not fetch.
		RecordStore.deleteRecordStore("r3");
		view = Phone.newView(input, true);
		view.update(0);
		view.update(0);
		view.update(0);
		int[] shown = Phone.render(view);
		assertEquals(HudRenderer.getLabel(78).length(), Phone.boxChars(shown));
		assertFalse(Phone.softKey(shown, true));
		assertTrue(Phone.requests.isEmpty());
	}

	@Test
	public void aFrameThatIsNotAPngEndsInText62WithRetry() throws Exception {
		// Thirty zero bytes fail the PNG signature check (HashUtil.frameMetric returns -1 for
		// them), so splitting the level ends in label 62 with retry.
		Phone.reply = level(new byte[][] { new byte[30] });
		GameView view = Phone.newView(input, false);
		accept(view);
		Phone.render(view);
		view.update(0);
		int[] shown = Phone.render(view);
		assertEquals(HudRenderer.getLabel(62).length(), Phone.boxChars(shown));
		assertTrue(Phone.softKey(shown, true));
	}

	/** Waits for text 0 (data accepted), then passes its 2 s, the store and the frame split. */
	private void accept(GameView view) throws Exception {
		untilShown(view, HudRenderer.getLabel(0).length());
		view.update(2001);
		view.update(0);
		view.update(0);
	}

	private void untilShown(GameView view, int chars) throws Exception {
		// Polls for up to 200 rounds of 20 ms. It updates with 0 ms, so the view's own timers stay
		// put while the fetch thread works; the final assert reports the last count on a time-out.
		for (int wait = 0; Phone.boxChars(Phone.render(view)) != chars && wait < 200; wait++) {
			view.update(0);
			Thread.sleep(20);
		}
		assertEquals(chars, Phone.boxChars(Phone.render(view)));
	}

	private void tap(GameView view, int key, int times) {
		for (int tap = 0; tap < times; tap++) {
			// tapped is set for exactly one update, as GameScreen.run clears it after each update.
			input.tapped = key;
			view.update(0);
			input.tapped = 0;
		}
	}

	/** Level data: header, next level 1, level count 3 and the frames. */
	static byte[] level(byte[][] frames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Twelve header bytes: four fixed bytes, the frame count as a big-endian int, then the
		// shorts 1 and 3. Each frame follows as its length, an int, and then its bytes.
		out.write(new byte[] { (byte) 0x89, 'N', 'A', 'M', 0, 0, 0, (byte) frames.length, 0, 1, 0, 3 });
		for (int index = 0; index < frames.length; index++) {
			out.writeInt(frames[index].length);
			out.write(frames[index]);
		}
		return bytes.toByteArray();
	}

	static byte[] png(int width, int height, int colour) throws Exception {
		// Every pixel is filled, so any sampled point of a frame gives its colour; ImageIO encodes
		// the image as a real PNG.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
