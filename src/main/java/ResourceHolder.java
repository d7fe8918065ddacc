/**
 * Holds a ScoreEntry array so it can be cached and passed around.
 */
class ResourceHolder
{
  ScoreEntry[] items;

  ResourceHolder(ScoreEntry[] entries)
  {
    items = entries;
  }
}
