/*
 * Holds static HUD text state for a bound GameScreen. This covers a primary (left) and secondary
 * (right) label id with a two-level save stack, a cache of resolved strings and an optional
 * prerendered banner. bind must run first, since every lookup goes through the bound host.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudRenderer { 

	private static int primaryId = -1;
	private static int secondaryId = -1;
	private static int[] idStack;
	private static int stackDepth;
	private static int cachedHeight;
	private static Image cachedImage;
	private static boolean dirty = true;
	private static GameScreen host;
	private static IntHashMap textCache;
	/**
	 * Holds the bank last passed to selectFont. The value -1 makes the first lookup select a bank,
	 * and later calls switch only when the bank changes.
	 */
	private static int lastFont = -1;
	
	public static void bind(GameScreen host) {
		HudRenderer.host = host;
		// Each bind starts an empty cache, while the id stack is allocated once and keeps its
		// contents.
		textCache = HashUtil.createMap(16);
		if (idStack == null) {
			idStack = new int[4];
		}
	}

	public static void updateBanner(int mode) {
		switch (mode) {
			case 1:
				// Mode 1 drops the banner so that getBannerWidth measures the labels again. Mode 2
				// renders the primary label beside message 51, in an image that holds one bar for
				// each set label, every bar as wide as the wider label plus 4.
				cachedImage = null;
				break;
			case 2: {
				int msgId = 51;
				int height = getBannerHeight();
				int w = measureLabels(primaryId, msgId) * (primaryId > 0 ? 2 : 1);
				cachedImage = Image.createImage(w, height);
				drawLabels(cachedImage.getGraphics(), primaryId, msgId, w, height);
				break;
			}
			default:
				break;
		}
	}
	
	static void flushCache() {
		HashUtil.clear(textCache);
	}
	
	@SuppressWarnings("all")
	static String getText(int id, int action) {
		int fontKey = KeyCodes.keyCodeFor(action);
		// cache key combines the text id with its text bank
		int key = id & 0xffff | fontKey << 16;
		String str = (String) HashUtil.get(textCache, key);
		
		if (str == null) {
			if (lastFont != fontKey) {
				host.selectFont(fontKey);
				lastFont = fontKey;
			}
			// The three FONT_GENESIS3 banks always load message 0, though each id still keeps its
			// own cache entry.
			switch (fontKey) {
                case KeyCodes.FONT_GENESIS3:
                    id = 0;
                    break;
                case KeyCodes.FONT_GENESIS3_SMALL:
                    id = 0;
                    break;
                case KeyCodes.FONT_GENESIS3_TINY:
                    id = 0;
                    break;
                default:
                    break;
            }
			str = host.getMessage(id);
			switch (fontKey) {
				case KeyCodes.FONT_KEY:
					switch (id) {
						// Message 40 in the default bank is extended with message 50 and the
						// player name (or <unknown>), plus message 49 and extraInfo when set.
						// Because it is cached, it keeps these values until flushCache runs.
						case 40:
							StringBuffer buffer = new StringBuffer(str.length() + 20);
							buffer.append(str);
							buffer.append('\n');
							buffer.append(host.getMessage(50));

							if (host.playerName == null) {
								buffer.append("<unknown>");
							} else {
								buffer.append(host.playerName);
							}

							if (host.extraInfo != null) {
								buffer.append('\n');
								buffer.append(host.getMessage(49));
								buffer.append(host.extraInfo);
							}

							str = buffer.toString();
							break;
					}

					break;
			}

			HashUtil.put(textCache, key, str);
		}
		
		return str;
	}

	static String getLabel(int id) {
		if (lastFont != KeyCodes.FONT_KEY) {
			host.selectFont(KeyCodes.FONT_KEY);
			lastFont = KeyCodes.FONT_KEY;
		}
		
		return host.getMessage(id);
	}

	public static void setSecondaryId(int id) {
		if (id == secondaryId) {
			return;
		}
		
		secondaryId = id;
		dirty = true;
	}

	public static void setPrimaryId(int id) {
		if (id == primaryId) {
			return;
		}
		primaryId = id;
		dirty = true;
	}
	
	public static void popState() {
		// Ids are stored in pairs, secondary then primary, so four slots hold two saved levels. A
		// push when full, or a pop with fewer than two entries, does nothing.
		if (stackDepth < 2) {
			return;
		}
		primaryId = idStack[--stackDepth];
		secondaryId = idStack[--stackDepth];
		dirty = true;
	}
	
	public static void pushState() {
		if (stackDepth >= 4) {
			return;
		}
		idStack[stackDepth++] = secondaryId;
		idStack[stackDepth++] = primaryId;
		primaryId = -1;
		secondaryId = -1;
		dirty = true;
	}
	
	public static void reset() {
		primaryId = -1;
		secondaryId = -1;
		dirty = true;
		stackDepth = 0;
	}

	static final void ignore(int arg) {}

	static final int getOffsetX() {
		return 176 - getBannerWidth();
	}
	
	static final int getBannerHeight() {
		if (cachedHeight <= 0) {
			TextRenderer tr = TextRenderer.getInstance();
			// Computed once and then cached: the value returned by getFontHeight plus 8 pixels of
			// border.
			cachedHeight = tr.getFontHeight(tr.getBuffer(false)) + 8;
		}

		return cachedHeight;
	}

	static final int getBannerWidth() {
		if (cachedImage != null) {
			return cachedImage.getWidth();
		} else {
			return measureLabels(primaryId, secondaryId);
		}
	}

	static final void drawWithOffset(Graphics dest, int x, int y, Anchor anchor) {
		dirty = false;
		
		if (secondaryId >= 0) {			
			// The banner is drawn bottom-right aligned only while a secondary id is set, with the
			// anchor's Y offset added to y.
			dest.drawImage(cachedImage, x, y + anchor.getOffsetY(), Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	static final void drawCurrent(Graphics dest, int width, int height) {
		dirty = false;
		drawLabels(dest, primaryId, secondaryId, width, height);
	}

	private static final int measureLabels(int primaryId, int secondaryId) {
		TextRenderer textRenderer = TextRenderer.getInstance();
		ResourceHolder fontBag = textRenderer.getBuffer(false);
		int leftWidth = 0;
		int rightWidth = 0;
		// Ids of 0 or less are skipped. The result is the wider label plus 4, which gives both
		// bars the same width.
		if (primaryId > 0) {
			leftWidth = textRenderer.getStringWidth(getLabel(primaryId), fontBag);
		}
		if (secondaryId > 0) {
			rightWidth = textRenderer.getStringWidth(getLabel(secondaryId), fontBag);
		}
		
		return Math.max(leftWidth, rightWidth) + 4;
	}

	// draws the left label at the left edge and the right label at the right edge
	private static final void drawLabels(Graphics graphics, int leftId, int rightId, int width, int maxY) {
		int borderSize = 4;
		ResourceHolder fontBag = TextRenderer.getInstance().getBuffer(false);
		
		host.setFont(fontBag.items);
		int lineH = host.getFontHeight();
		// Layout works upward from maxY. For example, maxY 20 and lineH 12 give a bar at 0 to 4, a
		// white area at 4 to 16, a bar at 16 to 20 and a text baseline at 15.
		int cy = maxY - (lineH + (borderSize << 1));
		int barW = measureLabels(leftId, rightId);
		
		if (leftId > 0) {
			int y = cy;
			Overlay.drawBar(graphics, 0, y, barW, borderSize, 1);
			y += borderSize;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, y, barW, lineH);
			Overlay.drawBar(graphics, 0, y + lineH, barW, borderSize, 1);
			host.drawText(graphics, getLabel(leftId), barW >> 1, maxY - borderSize - 1, Graphics.HCENTER | Graphics.BASELINE);
		}
		
		if (rightId > 0) {
			int y = cy;
			Overlay.drawBar(graphics, width - barW, y, barW, borderSize, 1);
			
			y += borderSize;
			graphics.setColor(0xffffff);
			
			graphics.fillRect(width - barW, y, barW, lineH);
			Overlay.drawBar(graphics, width - barW, y + lineH, barW, borderSize, 1);
			// The right label is centered on its bar, and the bar is aligned to the given width.
			host.drawText(graphics, getLabel(rightId), width - (barW >> 1), maxY - borderSize - 1, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
