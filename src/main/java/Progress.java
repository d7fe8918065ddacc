/*
 * The player's progress: numbered slots and a stage, kept in RMS and read back at the next start.
 * Slot 2 is the next level, slot 3 the level count and slot 4 is 1 once downloaded data is stored.
 */
class Progress {
	private static final int RECORD = 2;
	private static final int STAGE = 5;

	private GameScreen screen;
	private int[] slots;

	Progress(GameScreen screen) {
		this.screen = screen;
		slots = HashUtil.readRecord(RECORD, STAGE + 1, true, screen);
	}

	int get(int slot) {
		return slots[slot];
	}

	void set(int slot, int value) {
		slots[slot] = value;
	}

	void setStage(int stage) {
		slots[STAGE] = stage;
	}

	void save() {
		HashUtil.writeRecord(RECORD, slots, screen);
	}
}
