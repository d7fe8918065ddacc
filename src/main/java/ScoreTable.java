/**
 * Keeps a static high-score table of five rows of four ints: score, two further values and a flag
 * word. openStore loads the table as record 1 of 20 ints through HashUtil and must run before
 * countEntries, getEntry or insertScore, which all read the array. saveStore writes the table and
 * then drops it. insertScore places a score above the first smaller one, shifts the rows below
 * down and drops the last row. Bit 0 of the flag word is set when flag1 is false and bit 1 when
 * flag2 is true; getEntry fields 3 and 4 return these bits as 0 or 1. loadTopScore copies row 0's
 * score into currentScore and releases the table.
 */
abstract class ScoreTable
{
  private static int[] scores = null;
  private static int currentScore;
  private static GameScreen storeOwner;

  public static void setStoreOwner(GameScreen screen)
  {
    storeOwner = screen;
  }

  public static int countEntries()
  {
    int count = 0;

    for (int i = 0; i < 5; i++)
    {
      if (scores[i * 4 + 0] > 0)
      {
        count++;
      }
    }

    return count;
  }

  public static int getEntry(int index, int field)
  {
    switch (field)
    {
      case 0:
      case 1:
      case 2:
        return scores[index * 4 + field];
      case 3:
      case 4:
        int flags = scores[index * 4 + 3];
        return field == 3 ? ((flags & 0x1) != 0 ? 1 : 0) : ((flags & 0x2) != 0 ? 1 : 0);
    }

    return 0;
  }

  public static void loadTopScore()
  {
    currentScore = 0;

    if (openStore() && countEntries() > 0)
    {
      currentScore = getEntry(0, 0);
    }

    clearScores();
  }

  public static boolean openStore()
  {
    scores = HashUtil.readRecord(1, 20, true, storeOwner);
    return true;
  }

  public static int getCurrentScore()
  {
    return currentScore;
  }

  public static void setCurrentScore(int value)
  {
    currentScore = value;
  }

  public static boolean saveStore()
  {
    boolean saved = HashUtil.writeRecord(1, scores, storeOwner);
    scores = null;
    return saved;
  }

  public static void clearScores()
  {
    scores = null;
  }

  public static void insertScore(int score, int value2, int value3, boolean flag1, boolean flag2)
  {
    for (int i = 0; i < 5; i++)
    {
      if (scores[i * 4 + 0] < score)
      {
        // shift lower entries down by one row of four values
        for (int j = 5; --j > i; )
        {
          scores[j * 4 + 0] = scores[(j - 1) * 4 + 0];
          scores[j * 4 + 1] = scores[(j - 1) * 4 + 1];
          scores[j * 4 + 2] = scores[(j - 1) * 4 + 2];
          scores[j * 4 + 3] = scores[(j - 1) * 4 + 3];
        }

        scores[i * 4 + 0] = score;
        scores[i * 4 + 1] = value2;
        scores[i * 4 + 2] = value3;
        scores[i * 4 + 3] = (!flag1 ? 1 : 0) + (flag2 ? 2 : 0);
        break;
      }
    }
  }
}
