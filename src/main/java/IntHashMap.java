/**
 * Fixed-capacity map from int to Object using key modulo capacity and linear probing. Negative
 * keys are stored by their absolute value, and put and get negate them the same way. With capacity
 * 9, key 10 hashes to slot 1; if key 1 already holds that slot, it probes to slot 2. put throws
 * once the map is full, there is no removal, and get returns null after capacity probes.
 */
public class IntHashMap
{
  private int capacity;
  private int size;
  private int[] keys;
  private Object[] values;

  public IntHashMap(int cap)
  {
    keys = new int[cap];
    values = new Object[cap];
    capacity = cap;
    size = 0;
  }

  public void clear()
  {
    for (int index = 0; index < capacity; index++)
    {
      values[index] = null;
      keys[index] = 0;
    }

    size = 0;
  }

  public void put(int key, Object value)
  {
    if (size == capacity)
    {
      throw new NullPointerException();
    }

    int index = key % capacity;

    if (key < 0)
    {
      index = -index;
      key = -key;
    }

    // linear probing to the next free slot
    while (values[index] != null)
    {
      index++;

      if (index >= capacity)
      {
        index = 0;
      }
    }

    values[index] = value;
    keys[index] = key;
    size++;
  }

  public Object get(int key)
  {
    int index = key % capacity;

    if (key < 0)
    {
      index = -index;
      key = -key;
    }

    int iterations = 0;

    while (keys[index] != key)
    {
      index++;

      if (iterations == capacity)
      {
        return null;
      }

      if (index >= capacity)
      {
        index = 0;
      }

      iterations++;
    }

    return values[index];
  }
}
