/*
 * Checks the parts that GameScreen binds, each called directly with the screen's loop stopped.
 * These are the HUD's soft-key labels and banner, HUD texts and their cache, TextRenderer's
 * buffers and fonts, Sprite drawing and hit tests, the score table in RMS, and the int map.
 * Drawing goes onto a blank screen-sized image and is checked by sampling single pixels against
 * the colours that Phone and these fields name.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The parts that the game calls, as GameScreen joins them. */
public class PartsTest {
	static final int RED = 0xff0000;
	static final int CYAN = 0x00ffff;
	static final int ARROW = 0xe0e040;
	/**
	 * A mutable image starts all white in MIDP, so WHITE marks a pixel that nothing was drawn on.
	 */
	static final int WHITE = 0xffffff;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.screen.hideNotify();
	}

	static Image blank() {
		return Image.createImage(Phone.WIDTH, Phone.HEIGHT);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha so the value compares with the colour constants.
		return rgb[0] & 0xffffff;
	}

	static boolean[] labels() {
		Image image = blank();
		HudRenderer.drawCurrent(image.getGraphics(), Phone.WIDTH, Phone.HEIGHT);
		// Samples a bar pixel in each bottom corner: element 0 is the left label and element 1 the
		// right.
		return new boolean[] { pixel(image, 1, Phone.HEIGHT - 2) == Phone.BAR, pixel(image, Phone.WIDTH - 2, Phone.HEIGHT - 2) == Phone.BAR };
	}

	@Test
	public void hudLabelsKeepTwoSavedLevelsAndTheBannerFollowsTheLabels() {
		HudRenderer.reset();
		HudRenderer.setPrimaryId(77);
		HudRenderer.setSecondaryId(28);
		assertArrayEquals(new boolean[] { true, true }, labels());
		// The expected pairs follow the labels through each push and pop; after three pushes,
		// three pops bring back both labels.
		HudRenderer.pushState();
		assertArrayEquals(new boolean[] { false, false }, labels());
		HudRenderer.setSecondaryId(28);
		HudRenderer.pushState();
		HudRenderer.setPrimaryId(77);
		HudRenderer.pushState();
		assertArrayEquals(new boolean[] { true, false }, labels());
		HudRenderer.popState();
		assertArrayEquals(new boolean[] { false, true }, labels());
		HudRenderer.popState();
		HudRenderer.popState();
		assertArrayEquals(new boolean[] { true, true }, labels());

		int small = 6;
		// With both labels set, updateBanner(2) makes the banner twice label 51's width at 6
		// pixels a glyph plus 4. It sits flush right, since offset x is WIDTH minus that width.
		HudRenderer.updateBanner(2);
		assertEquals((HudRenderer.getLabel(51).length() * small + 4) * 2, HudRenderer.getBannerWidth());
		assertEquals(Phone.WIDTH - HudRenderer.getBannerWidth(), HudRenderer.getOffsetX());
		assertEquals(8 + 8, HudRenderer.getBannerHeight());
		Image image = blank();
		// Drawn into a height of HEIGHT - 10 with an offset of 5, the banner's last row is HEIGHT
		// - 6, and HEIGHT - 4 stays white.
		HudRenderer.drawWithOffset(image.getGraphics(), Phone.WIDTH, Phone.HEIGHT - 10, new Anchor(5));
		assertEquals(Phone.GLYPH, pixel(image, Phone.WIDTH - HudRenderer.getBannerWidth() * 3 / 4, Phone.HEIGHT - 14));
		assertEquals(Phone.BAR, pixel(image, Phone.WIDTH - 1, Phone.HEIGHT - 6));
		assertEquals(WHITE, pixel(image, Phone.WIDTH - 1, Phone.HEIGHT - 4));
		HudRenderer.updateBanner(1);
		// updateBanner(1) sizes the banner for label 77 alone.
		assertEquals(HudRenderer.getLabel(77).length() * small + 4, HudRenderer.getBannerWidth());

		HudRenderer.reset();
		assertArrayEquals(new boolean[] { false, false }, labels());
		image = blank();
		// After reset no banner is drawn, so the bottom-right pixel stays white.
		HudRenderer.drawWithOffset(image.getGraphics(), Phone.WIDTH, Phone.HEIGHT, new Anchor(0));
		assertEquals(WHITE, pixel(image, Phone.WIDTH - 1, Phone.HEIGHT - 1));
	}

	@Test
	public void hudTextsComeFromTheirBanksAndStayCachedUntilFlushed() {
		// getText caches its result: a new playerName and extraInfo show only after flushCache.
		// With both null, the text ends in <unknown>.
		HudRenderer.flushCache();
		Phone.screen.playerName = null;
		Phone.screen.extraInfo = null;
		String about = HudRenderer.getLabel(40) + "\n" + HudRenderer.getLabel(50);
		assertEquals(about + "<unknown>", HudRenderer.getText(40, 0));
		Phone.screen.playerName = "Ann";
		Phone.screen.extraInfo = "v1";
		assertEquals(about + "<unknown>", HudRenderer.getText(40, 0));
		HudRenderer.flushCache();
		assertEquals(about + "Ann\n" + HudRenderer.getLabel(49) + "v1", HudRenderer.getText(40, 0));
		// The test banks hold lines reading Bank n, so these pairs show which bank each second
		// argument selects; 9 reads the default labels.
		assertEquals("Bank 4", HudRenderer.getText(9, 1));
		assertEquals("Bank 2", HudRenderer.getText(9, 3));
		assertEquals("Bank 0", HudRenderer.getText(0, 4));
		assertEquals("Bank 1", HudRenderer.getText(0, 5));
		assertEquals(HudRenderer.getLabel(28), HudRenderer.getText(28, 9));
		// keyCodeFor maps indices 0 and 2 to the named font keys.
		assertEquals(KeyCodes.FONT_KEY, KeyCodes.keyCodeFor(0));
		assertEquals(KeyCodes.FONT_GENESIS3_SMALL, KeyCodes.keyCodeFor(2));
	}

	@Test
	public void textEventsAllocateAndFreeBuffersAndFontsAndEachCallUsesItsGlyphSet() {
		TextRenderer text = TextRenderer.getInstance();
		// onEvent(0, 1) gives both buffers and onEvent(3, 2) frees both. onEvent(9, 2) keeps a
		// loaded resource, while onEvent(8, 1) loads it anew and gives the large buffer.
		text.onEvent(0, 1);
		assertNotNull(text.getBuffer(false));
		assertNotNull(text.getBuffer(true));
		text.onEvent(3, 2);
		assertNull(text.getBuffer(false));
		assertNull(text.getBuffer(true));
		ResourceHolder preloaded = text.getResource(7);
		text.onEvent(9, 2);
		assertSame(preloaded, text.getResource(7));
		text.onEvent(8, 1);
		assertNotSame(preloaded, text.getResource(7));
		assertNotNull(text.getBuffer(true));
		// the eight numbered fonts 3074..3081 and the default 3072 (index 5) have cells 11..18 and 10 high
		int[] heights = { 0, 11, 12, 13, 14, 10, 15, 18, 0, 16, 17 };
		// Index 8 is skipped, so its height goes unchecked.
		for (int index = 1; index <= 10; index++) {
			if (index != 8) {
				assertEquals("index " + index, heights[index], text.getFontHeight(text.getResource(index)));
			}
		}

		ResourceHolder small = text.getBuffer(false);
		ResourceHolder large = text.getBuffer(true);
		// Small glyphs are 6 pixels wide and large ones 8, so abc measures 18 or 24, and ab in
		// large measures 16.
		assertEquals(18, text.getStringWidth("abc", small));
		assertEquals(24, text.getStringWidth("abc", large));
		assertEquals(16, text.getStringBufferWidth(new StringBuffer("ab"), large));
		assertEquals(6, text.getCharWidth('a', small));
		Image image = blank();
		text.drawStringBuffer(image.getGraphics(), new StringBuffer("ab"), large, 10, 10);
		text.drawString(image.getGraphics(), "a", small, 10, 30);
		// The large ab drawn at x 10 ends at column 25 (10 + 16 - 1), and the small a at x 10 ends
		// at column 15 (10 + 6 - 1); the columns after each stay white.
		assertEquals(Phone.GLYPH, pixel(image, 25, 21));
		assertEquals(WHITE, pixel(image, 26, 21));
		assertEquals(WHITE, pixel(image, 10, 22));
		assertEquals(Phone.GLYPH, pixel(image, 15, 37));
		assertEquals(WHITE, pixel(image, 16, 37));

		// onEvent(0, 5) frees both buffers; onEvent(0, -1), the call GameScreen makes at start,
		// gives back only the small one.
		text.onEvent(0, 5);
		assertNull(text.getBuffer(false));
		assertNull(text.getBuffer(true));
		text.onEvent(0, -1);
		assertNotNull(text.getBuffer(false));
		assertNull(text.getBuffer(true));
	}

	@Test
	public void spritesDrawAtTheirPixelPositionAndCollideOnlyWhenTheBoxesOverlap() {
		// Camera offsets are static and shared, so they are set back to 0 at the end.
		Sprite.cameraX = 2;
		Sprite.cameraY = 1;
		Sprite arrow = new Sprite(7168);
		// Positions are pixels times 256, as with 100 << 8 below: 0x1280 is 18.5 pixels and 0x0a00
		// is 10.
		arrow.posX = 0x1280;
		arrow.posY = 0x0a00;
		Image image = blank();
		Graphics g = image.getGraphics();
		arrow.draw(g);
		assertEquals(ARROW, pixel(image, 20, 11));
		assertEquals(WHITE, pixel(image, 19, 11));
		assertEquals(ARROW, pixel(image, 26, 17));
		assertEquals(WHITE, pixel(image, 27, 17));
		arrow.drawFrame(g, 1, 0x4000, 0x4000, true);
		assertEquals(WHITE, pixel(image, 66, 65));

		// Hero's hit box spans x 95..110 and y 90..100; other's spans x from its posX to posX + 5.
		Sprite hero = new Sprite(7168);
		hero.posX = 100 << 8;
		hero.posY = 100 << 8;
		hero.hitTop = -10;
		hero.hitBottom = 0;
		hero.hitLeft = -5;
		hero.hitRight = 10;
		Sprite other = new Sprite(2048);
		other.posY = 100 << 8;
		other.hitTop = -10;
		other.hitBottom = 0;
		other.hitLeft = 0;
		other.hitRight = 5;
		other.posX = 110 << 8;
		// At 110 the boxes only touch at x 110, which counts as no overlap; at 109 they share a
		// pixel.
		assertFalse(hero.overlapsHit(other));
		other.posX = 109 << 8;
		assertTrue(hero.overlapsHit(other));
		// overlapsHit ignores flipped, while overlapsHitFlipped mirrors hero's box to x 90..105.
		// Other at 109 misses it and at 90 (90..95) hits; a flipped other, mirrored to 85..90,
		// only touches it.
		hero.flipped = true;
		assertTrue(hero.overlapsHit(other));
		assertFalse(hero.overlapsHitFlipped(other));
		other.posX = 90 << 8;
		assertTrue(hero.overlapsHitFlipped(other));
		other.flipped = true;
		assertFalse(hero.overlapsHitFlipped(other));

		// The attack box spans x 100..120 unflipped and 80..100 flipped, with y 95..100; other's
		// hit box at 85..90 meets only the flipped one.
		hero.attackTop = -5;
		hero.attackBottom = 0;
		hero.attackLeft = 0;
		hero.attackRight = 20;
		other.flipped = false;
		other.posX = 85 << 8;
		assertTrue(hero.overlapsAttack(other));
		hero.flipped = false;
		assertFalse(hero.overlapsAttack(other));

		// Edges count as outside: 95 and 110 miss the unflipped box while 109 hits, and when
		// flipped 91 hits and 90 misses. y 90 is outside the attack box's 95..100.
		assertTrue(hero.containsPoint(109, 95));
		assertFalse(hero.containsPoint(110, 95));
		assertFalse(hero.containsPoint(95, 95));
		hero.flipped = true;
		assertTrue(hero.containsPoint(91, 95));
		assertFalse(hero.containsPoint(90, 95));
		assertTrue(hero.containsAttackPoint(81, 97));
		assertFalse(hero.containsAttackPoint(101, 97));
		hero.flipped = false;
		assertTrue(hero.containsAttackPoint(119, 97));
		assertFalse(hero.containsAttackPoint(100, 90));

		// Each pair brackets the area edge at which hero stops counting as visible, unflipped and
		// flipped.
		assertTrue(hero.isVisibleIn(false, 0, 0, 108, 200));
		assertFalse(hero.isVisibleIn(false, 0, 0, 97, 200));
		hero.flipped = true;
		assertFalse(hero.isVisibleIn(true, 0, 0, 92, 200));
		assertTrue(hero.isVisibleIn(true, 0, 0, 93, 200));
		assertFalse(hero.isVisibleIn(true, 0, 101, 200, 50));

		Sprite copy = new Sprite(2048);
		// copyFields copies flip and boxes but keeps copy's own 95 frames of set 2048; copyFrom
		// also takes hero's one frame of set 7168.
		copy.copyFields(hero);
		assertEquals(95, copy.getSprites().length);
		assertTrue(copy.flipped);
		assertTrue(copy.containsAttackPoint(81, 97));
		copy.copyFrom(hero);
		assertEquals(1, copy.getSprites().length);

		image = blank();
		// The box is drawn as an outline with no fill: its centre at 100, 95 stays white.
		hero.drawBox(image.getGraphics(), -10, -5, 0, 10, true);
		assertEquals(CYAN, pixel(image, 92, 91));
		assertEquals(RED, pixel(image, 107, 91));
		assertEquals(RED, pixel(image, 92, 101));
		assertEquals(WHITE, pixel(image, 100, 95));
		Sprite.cameraX = 0;
		Sprite.cameraY = 0;
	}

	@Test
	public void scoresInsertAboveTheFirstSmallerOneAndSurviveTheStore() throws Exception {
		try {
			RecordStore.deleteRecordStore("r1");
		} catch (Exception e) {
		}
		// openStore on a deleted r1 gives an empty table.
		assertTrue(ScoreTable.openStore());
		assertEquals(0, ScoreTable.countEntries());
		int[] scores = { 30, 50, 10, 40, 20, 45 };
		for (int index = 0; index < scores.length; index++) {
			// Six scores go into five rows. 30, 50, 10, 40 and 20 fill the table as 50, 40, 30,
			// 20, 10; 45 then goes in above 40, the first smaller one, and 10 falls off the end.
			ScoreTable.insertScore(scores[index], index, 7, index != 1, index == 1);
		}
		assertEquals(5, ScoreTable.countEntries());
		int[] order = { 50, 45, 40, 30, 20 };
		for (int row = 0; row < 5; row++) {
			assertEquals(order[row], ScoreTable.getEntry(row, 0));
		}
		assertEquals(1, ScoreTable.getEntry(0, 1));
		assertEquals(7, ScoreTable.getEntry(0, 2));
		// Row 0 is the 50 inserted with index 1, and its columns 3 and 4 read 1; row 1 is the 45
		// inserted with index 5, and they read 0.
		assertEquals(1, ScoreTable.getEntry(0, 3));
		assertEquals(1, ScoreTable.getEntry(0, 4));
		assertEquals(0, ScoreTable.getEntry(1, 3));
		assertEquals(0, ScoreTable.getEntry(1, 4));
		assertTrue(ScoreTable.saveStore());

		// Reopening reads back what saveStore wrote.
		ScoreTable.openStore();
		assertEquals(45, ScoreTable.getEntry(1, 0));
		ScoreTable.clearScores();
		// After clearScores, loadTopScore takes the top stored score, 50, as the current score.
		ScoreTable.loadTopScore();
		assertEquals(50, ScoreTable.getCurrentScore());
	}

	@Test
	public void theIntMapProbesPastTakenSlotsAndRefusesAPutWhenFull() {
		// A capacity of 3 holds exactly three keys, a negative one among them; a fourth put throws
		// NullPointerException, which is expected here.
		IntHashMap map = HashUtil.createMap(3);
		HashUtil.put(map, 1, "one");
		HashUtil.put(map, 4, "four");
		HashUtil.put(map, -2, "minus two");
		assertEquals("one", HashUtil.get(map, 1));
		assertEquals("four", HashUtil.get(map, 4));
		assertEquals("minus two", HashUtil.get(map, -2));
		assertNull(HashUtil.get(map, 7));
		try {
			HashUtil.put(map, 5, "five");
			fail();
		} catch (NullPointerException full) {
		}
		// clear frees every slot, so a new key fits again.
		HashUtil.clear(map);
		assertNull(HashUtil.get(map, 4));
		HashUtil.put(map, 5, "five");
		assertEquals("five", HashUtil.get(map, 5));

		int[] record = { 0x12, 1, 0x34, 1, 0, 0x5, 0x7f, 0, 0, 0, 1, 0 };
		// Each expected value is written as the sum of its fields' shifted parts.
		assertEquals(0x12 + 0x3400 + 0x50000 + (1 << 23) + (1 << 22) + (1 << 25) + (1 << 26), KeyCodes.packSprite(record, 0, 1));
		assertEquals(0x7f + (1 << 24), KeyCodes.packSprite(record, 1, 3));
	}
}
