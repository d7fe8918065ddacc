/*
 * Static helpers: IntHashMap operations, numbered records in RMS (record 1 scores, 2 progress,
 * 3 downloaded data; each record is the first record of the store named "r" and its number), the
 * size of a PNG from its IHDR chunk, and frame sets loaded once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class HashUtil {
	private static IntHashMap sprites = createMap(32);

	static IntHashMap createMap(int capacity) {
		return new IntHashMap(capacity);
	}

	static void clear(IntHashMap map) {
		map.clear();
	}

	static Object get(IntHashMap map, int key) {
		return map.get(key);
	}

	static void put(IntHashMap map, int key, Object value) {
		map.put(key, value);
	}

	// the record as count ints, zeros when there is none yet
	static int[] readRecord(int record, int count, boolean create, GameScreen screen) {
		int[] values = new int[count];
		byte[] data = readState(record, screen);

		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int index = 0; index < count; index++) {
				values[index] = in.readInt();
			}
		} catch (Exception e) {
		}
		return values;
	}

	static boolean writeRecord(int record, int[] values, GameScreen screen) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			for (int index = 0; index < values.length; index++) {
				out.writeInt(values[index]);
			}
		} catch (Exception e) {
			return false;
		}
		return writeState(record, bytes.toByteArray(), screen);
	}

	static boolean writeState(int record, byte[] data, GameScreen screen) {
		try {
			RecordStore store = RecordStore.openRecordStore("r" + record, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] readState(int record, GameScreen screen) {
		try {
			RecordStore store = RecordStore.openRecordStore("r" + record, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// width (true) or height of the PNG at offset, or -1 when the bytes are not a PNG
	static int frameMetric(byte[] data, int offset, int length, boolean width) {
		if (offset < 0 || length < 24 || offset + 24 > data.length
				|| (0xff & data[offset]) != 0x89 || data[offset + 1] != 'P' || data[offset + 2] != 'N' || data[offset + 3] != 'G'
				|| data[offset + 12] != 'I' || data[offset + 13] != 'H' || data[offset + 14] != 'D' || data[offset + 15] != 'R') {
			return -1;
		}

		int at = offset + (width ? 16 : 20);
		return ((0xff & data[at]) << 24) + ((0xff & data[at + 1]) << 16) + ((0xff & data[at + 2]) << 8) + (0xff & data[at + 3]);
	}

	static ScoreEntry[] spritesFor(int id) {
		ScoreEntry[] frames = (ScoreEntry[]) get(sprites, id);

		if (frames == null) {
			frames = GameCanvas.loadResources(id);
			put(sprites, id, frames);
		}
		return frames;
	}
}
