/*
 * Loads and caches text resources from the game canvas and uses them to measure and draw text.
 * onEvent handles an event group and id in two steps: a first switch frees buffers or clears the
 * cache, and a second switch, keyed on the id alone, allocates, preloads or unloads. The small and
 * large buffers are created on demand, and numbered resources come from getResource, which caches
 * one ResourceHolder per index. Every measuring or drawing call first installs the holder's items
 * on the canvas and then calls the canvas, so the canvas always works on the set passed in.
 */
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
  /**
   * Single shared instance created by getInstance; setScreen must be called before any measuring
   * or drawing, because each of those calls the screen.
   */
  private static TextRenderer instance;
  private GameScreen screen;
  private ResourceHolder smallBuffer;
  private ResourceHolder largeBuffer;
  /**
   * Maps a getResource index to its ResourceHolder; created with size 9.
   */
  private IntHashMap resourceCache;

  private ScoreEntry[] handles;

  private IntHashMap fontCache = HashUtil.createMap(3);

  static TextRenderer getInstance()
  {
    if (instance == null)
    {
      instance = new TextRenderer();
    }

    return instance;
  }

  final void setScreen(GameScreen s)
  {
    screen = s;
  }

  private TextRenderer()
  {
    resourceCache = HashUtil.createMap(9);
  }

  /**
   * Both switches run on every call. Group 1 with id 2 frees both buffers and then preloads
   * resources. Group 3 with id 5 matches nothing in the first switch, and the second switch then
   * unloads resources and frees both buffers.
   */
  public void onEvent(int eventGroup, int eventId)
  {
    switch (eventGroup)
    {
      case 1:
        switch (eventId)
        {
          case 2:
            freeBuffers(true, true);
            break;
          case 6:
          case 7:
          case 8:
            break;
          default:
            unloadResources();
            freeBuffers(false, true);
        }
        break;
      case 2:
        freeBuffers(false, true);

        switch (eventId)
        {
          case 3:
          case 9:
            break;
          default:
            unloadResources();
        }
        break;
      case 3:
        switch (eventId)
        {
          case 1:
            unloadResources();
            break;
          case 2:
            freeBuffers(true, true);
        }
        break;
      case 8:
        switch (eventId)
        {
          case 1:
            unloadResources();
            break;
        }
        break;
      case 9:
        switch (eventId)
        {
          case 2:
            freeBuffers(false, false);
        }
        break;
    }
    // This switch ignores eventGroup, so an id such as 1 allocates both buffers whatever the
    // group.
    switch (eventId)
    {
      case -1:
        allocateBuffers(true, false);
        break;
      case 1:
      case 4:
      case 8:
      case 13:
        allocateBuffers(true, true);
        break;
      case 2:
        preloadResources();
        break;
      case 3:
      case 9:
        allocateBuffers(true, true);
        break;
      case 5:
        unloadResources();
        freeBuffers(true, true);
        break;
      case 6:
      case 7:
        allocateBuffers(true, false);
        break;
    }
  }

  private final void allocateBuffers(boolean allocSmall, boolean allocLarge)
  {
    // Each buffer is created only when it is requested and still null, so repeated events reuse
    // the existing one; 2048 and 10240 are passed straight to loadResources.
    if (allocSmall && smallBuffer == null)
    {
      smallBuffer = new ResourceHolder(GameCanvas.loadResources(2048));
    }

    if (allocLarge && largeBuffer == null)
    {
      largeBuffer = new ResourceHolder(GameCanvas.loadResources(10240));
    }
  }

  /**
   * Freeing only drops the references; a later allocateBuffers call loads the buffers again.
   */
  private final void freeBuffers(boolean freeSmall, boolean freeLarge)
  {
    if (freeSmall)
    {
      smallBuffer = null;
    }

    if (freeLarge)
    {
      largeBuffer = null;
    }
  }

  /**
   * Returns null for a buffer that has not been allocated yet or has been freed.
   */
  public final ResourceHolder getBuffer(boolean large)
  {
    return large ? largeBuffer : smallBuffer;
  }

  /**
   * The canvas holds one current font, so each call installs the given font's items before the
   * canvas measures or draws.
   */
  public final int getFontHeight(ResourceHolder font)
  {
    screen.setFont(font.items);
    return screen.getFontHeight();
  }

  public final int getStringWidth(String text, ResourceHolder font)
  {
    screen.setFont(font.items);
    return screen.stringWidth(text);
  }

  public final int getStringBufferWidth(StringBuffer sb, ResourceHolder font)
  {
    screen.setFont(font.items);
    return screen.bufferWidth(sb);
  }

  public final int getCharWidth(char c, ResourceHolder font)
  {
    screen.setFont(font.items);
    return screen.charWidth(c);
  }

  /**
   * x and y give the top-left corner of the text.
   */
  public final void drawString(Graphics g, String text, ResourceHolder font, int x, int y)
  {
    screen.setFont(font.items);
    screen.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawStringBuffer(Graphics g, StringBuffer sb, ResourceHolder font, int x, int y)
  {
    screen.setFont(font.items);
    screen.drawBuffer(g, sb, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Puts the eight indices that getResource maps to resource ids into the cache ahead of use.
   */
  private final void preloadResources()
  {
    getResource(2);
    getResource(1);
    getResource(10);
    getResource(6);
    getResource(7);
    getResource(9);
    getResource(3);
    getResource(4);
  }

  /**
   * Clears both maps and drops handles; getResource reloads entries on demand afterwards.
   */
  private final void unloadResources()
  {
    HashUtil.clear(fontCache);
    handles = null;
    HashUtil.clear(resourceCache);
  }

  /**
   * A cache hit returns the stored holder. Otherwise the index selects a resource id: 7 gives 3081
   * and 9 gives 3079. An unmapped index such as 5 leaves -1 and falls back to loadResources(3072).
   * The new holder is cached under its index, so later calls and preloadResources share it.
   */
  final ResourceHolder getResource(int index)
  {
    ResourceHolder entry = (ResourceHolder)HashUtil.get(resourceCache, index);

    if (entry != null)
    {
      return entry;
    }

    int resourceId = -1;

    switch (index)
    {
      case 1:
        resourceId = 3074;
        break;
      case 2:
        resourceId = 3075;
        break;
      case 3:
        resourceId = 3076;
        break;
      case 4:
        resourceId = 3077;
        break;
      case 6:
        resourceId = 3078;
        break;
      case 7:
        resourceId = 3081;
        break;
      case 9:
        resourceId = 3079;
        break;
      case 10:
        resourceId = 3080;
        break;
    }

    if (resourceId > 0)
    {
      byte[] data = GameCanvas.readResourceBytes(resourceId);
      entry = new ResourceHolder(GameCanvas.parseResources(3072, data));
    }
    else
    {
      entry = new ResourceHolder(GameCanvas.loadResources(3072));
    }

    HashUtil.put(resourceCache, index, entry);
    return entry;
  }
}
