/*
 * Key state as bit masks: held has a bit for each key that is down, tapped for each key that went
 * down since the last update. A key tapped and released between two updates counts as held for
 * the next one, so no tap is lost.
 */
class InputHandler {
	int held;
	int tapped;

	boolean isHeld(int mask) {
		return ((held | tapped) & mask) != 0;
	}

	boolean isTapped(int mask) {
		return (tapped & mask) != 0;
	}

	void clear() {
		held = 0;
		tapped = 0;
	}
}
