/**
 * Maps action numbers to text-bank keys and packs six-int sprite records into single ints.
 */
public class KeyCodes {
  public static final int FONT_KEY = 0x2400;
  
  public static final int FONT_GENESIS3_TINY = 0xE404;
  public static final int FONT_GENESIS3_SMALL = 0xE403;
  public static final int FONT_GENESIS3 = 0xE402;
  public static final int FONT_GENESIS1 = 0xE400;
  public static final int FONT_GENESIS2 = 0xE401;
  
	public static int currentIndex = 0;
    public static int baseIndex = 0;
	
	
	/**
	 * Record idx starts at idx*6. Entry [0] fills bits 0-7, [2] bits 8-15 and [5] bits 16-19; [4]
	 * above 0 sets bit 24, [3] above 0 sets bit 25, and [1] starts at bit 26. Bit 23 marks idx 0
	 * and bit 22 marks idx count-1, so a single record (idx 0, count 1) sets both.
	 */
	public static int packSprite(int[] records, int idx, int count) {
        return (records[idx * 6 + 0] & 0xff) + (((records[idx * 6 + 2] & 0xff) << 8)) + ((((records[idx * 6 + 5]) & 0x0f) << 16)) + (idx == 0 ? 8388608 : 0) +
                ((idx == count - 1) ? 4194304 : 0) + ((records[idx * 6 + 4] > 0 ? 16777216 : 0) + (records[idx * 6 + 3] > 0 ? 33554432 : 0)) +
                ((records[idx * 6 + 1]) << 26);
    }
	
	public static int keyCodeFor(int action) {
		switch (action) {
			case 1:
				return FONT_GENESIS3_TINY;
			case 2:
				return FONT_GENESIS3_SMALL;
			case 3:
				return FONT_GENESIS3;
			case 4:
				return FONT_GENESIS1;
			case 5:
				return FONT_GENESIS2;
			default:
				return FONT_KEY;
		}
	}
	
}
