/*
 * A drawing anchor that holds a vertical offset, added by HudRenderer.drawWithOffset.
 */
class Anchor {
	private int offsetY;

	Anchor(int offsetY) {
		this.offsetY = offsetY;
	}

	int getOffsetY() {
		return offsetY;
	}
}
