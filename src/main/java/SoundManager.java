/*
 * Plays game audio and vibration through the MIDP media API, with all state static and shared.
 * init must run first, since it stores the MIDlet used to load resources, reach the Display and
 * make platform requests. load turns a list of base names into one Player per track, trying a .wav
 * resource and then a .mid one. playTrack and playSound both go through playInternal, which
 * rebuilds the chosen player from its resource and replaces the one playing. While a track is
 * started, queued requests wait in a small array read through getQueue, getQueueLength and
 * popQueue.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SoundManager
{
  /**
   * 256-entry table, allocated and filled with single-bit values at fixed indices by init.
   */
  private static byte[] keyFlags;
  private static MIDlet midlet;
  private static GameCanvas game;
  private static boolean enabled;
  private static boolean vibrationEnabled;
  /**
   * Number of tracks from the last load; playTrack's bounds check and releaseAll's loop both
   * depend on it.
   */
  private static int trackCount;
  /**
   * Index of the player last started, or -1 when none; playInternal uses it to choose between
   * queueing and replacing.
   */
  private static int currentTrack;
  private static int selectedTrack;
  private static int selectedFlags;
  private static boolean loaded;
  private static boolean playing;
  private static Player[] players;
  private static String[] resourcePaths;
  /**
   * Per track, the index into fileExtensions and mimeTypes that succeeded in load: 0 for WAV, 1
   * for MIDI.
   */
  private static int[] playerTypes;
  /**
   * Pending track indices while another track plays; playInternal stops adding at queueLength 3,
   * so slot 3 of the four is never filled.
   */
  private static int[] queue;
  private static int queueLength;
  private static final String[] fileExtensions;
  private static final String[] mimeTypes;

  public static void init(MIDlet midletRef, GameCanvas gameRef)
  {
    midlet = midletRef;
    game = gameRef;
    keyFlags = new byte[256];
    keyFlags[50] = 4;
    keyFlags[56] = 8;
    keyFlags[52] = 1;
    keyFlags[54] = 2;
    keyFlags[53] = 16;
    keyFlags[253] = 1;
    keyFlags[252] = 2;
    keyFlags[255] = 4;
    keyFlags[254] = 8;
    keyFlags[251] = 16;
    keyFlags[250] = 64;
    keyFlags[249] = 32;
  }

  public static boolean openUrl(String url) throws ConnectionNotFoundException
  {
    return midlet.platformRequest(url);
  }

  public static void setEnabled(boolean value)
  {
    enabled = value;

    // Disabling also stops the current track and empties the queue through stopCurrent.
    if (!enabled)
    {
      stopCurrent();
    }
  }

  public static void setVibrationEnabled(boolean value)
  {
    vibrationEnabled = value;
  }

  public static void playTrack(int trackIndex, int flags)
  {
    // Calls while disabled and out-of-range indices are ignored silently, including every call
    // made before load sets trackCount.
    if (enabled && trackIndex >= 0 && trackIndex < trackCount)
    {
      // Bit 4 selects the track and remembers flags; bit 2 becomes selectOnly and bit 8
      // queueRequest. For example, flags 12 selects the track and lets it queue, while flags 0
      // clears the selection.
      if ((flags & 4) != 0)
      {
        setSelected(trackIndex);
        selectedFlags = flags;
      }
      else
      {
        setSelected(-1);
      }

      playInternal(trackIndex, (flags & 2) != 0, (flags & 8) != 0);
    }
  }

  public static void load(String[] names, int count)
  {
    // releaseAll must run while players and trackCount still describe the old set, because it
    // loops over them; on the first load trackCount is 0, so it touches nothing.
    stopCurrent();
    releaseAll();
    setSelected(-1);
    currentTrack = -1;
    players = new Player[count];
    resourcePaths = new String[count];
    playerTypes = new int[count];
    queue = new int[4];
    queueLength = 0;

    for (int i = 0; i < count; i++)
    {
      // try each supported format until a player can be created
      for (int attempt = 0; attempt < 2; attempt++)
      {
        try
        {
          // A base name x becomes "/x.wav" on attempt 0 and "/x.mid" on attempt 1.
          resourcePaths[i] = "/" + names[i] + fileExtensions[attempt];
          players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[i]), mimeTypes[attempt]);
          playerTypes[i] = attempt;
        }
        catch (Exception e)
        {
          // A failed attempt leaves both entries null, so a track with neither resource stays null
          // and playInternal skips it.
          players[i] = null;
          resourcePaths[i] = null;
        }

        if (players[i] != null)
        {
          break;
        }
      }
    }

    // trackCount is set only after every slot has been tried.
    loaded = true;
    trackCount = count;
  }

  public static void stopCurrent()
  {
    setSelected(-1);

    try
    {
      if (currentTrack >= 0 && players[currentTrack] != null)
      {
        players[currentTrack].stop();
        // The player is deallocated here but not closed; releaseAll is the step that closes
        // players.
        players[currentTrack].deallocate();
      }

      currentTrack = -1;
      // Stopping also discards every queued request.
      queueLength = 0;
      setPlaying(false);
    }
    catch (Exception e) {}
  }

  public static void releaseAll()
  {
    setSelected(-1);
    loaded = false;
    setPlaying(false);

    try
    {
      for (int i = 0; i < trackCount; i++)
      {
        // A player that playInternal closed stays in the array; stop would throw on it.
        if (players[i] != null && players[i].getState() != Player.CLOSED)
        {
          players[i].stop();
          players[i].close();
        }
      }
    }
    catch (Exception e) {}
  }

  public static void vibrate(int duration)
  {
    if (!vibrationEnabled)
    {
      return;
    }
    
    // Runs only while vibrationEnabled is set, using the Display of the MIDlet stored by init.
    Display.getDisplay(midlet).vibrate(duration);
  }

  private static synchronized void playInternal(int trackIndex, boolean selectOnly, boolean queueRequest)
  {
    if (!enabled)
    {
      return;
    }

    if (players[trackIndex] == null)
    {
      return;
    }

    try
    {
      // queue the request while another track is still playing
      if (currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED)
      {
        // While a track is started, a new request is dropped unless queueRequest is set and fewer
        // than three are already waiting.
        if (queueRequest && queueLength < 3)
        {
          queue[queueLength] = trackIndex;
          queueLength++;
        }
      }
      else
      {
        if (currentTrack >= 0)
        {
          // The old player is closed as well as stopped, because every play creates a new Player
          // for its track.
          players[currentTrack].stop();
          players[currentTrack].deallocate();
          players[currentTrack].close();
        }

        // The loaded player is closed and recreated from its resource stream on every play, so
        // playback always starts from the beginning. Only WAV players get a PlaylistAdvancer
        // listener and an explicit realize.
        if (playerTypes[trackIndex] == 0)
        {
          players[trackIndex].close();
          players[trackIndex] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[trackIndex]), "audio/x-wav");
          players[trackIndex].addPlayerListener(new PlaylistAdvancer());
          players[trackIndex].realize();
        }
        else
        {
          players[trackIndex].close();
          players[trackIndex] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[trackIndex]), "audio/midi");
        }

        // prefetch readies the player so that its VolumeControl can be fetched; the level is set
        // to 30 on the control's 0–100 scale before each start.
        players[trackIndex].prefetch();
        ((VolumeControl)players[trackIndex].getControl("VolumeControl")).setLevel(30);
        players[trackIndex].start();
        currentTrack = trackIndex;
        setPlaying(true);
      }
    }
    catch (Exception e) {}
  }

  static boolean setPlaying(boolean value)
  {
    return playing = value;
  }

  static int setSelected(int value)
  {
    return selectedTrack = value;
  }

  static int getQueueLength()
  {
    return queueLength;
  }

  static int[] getQueue()
  {
    return queue;
  }

  static void playSound(int trackIndex, boolean selectOnly, boolean queueRequest)
  {
    playInternal(trackIndex, selectOnly, queueRequest);
  }

  /**
   * Post-decrement returns the count before removal: with two queued entries it returns 2 and
   * leaves 1.
   */
  static int popQueue()
  {
    return queueLength--;
  }

  /**
   * Index 0 of both arrays is WAV and index 1 is MIDI; load tries them in that order and stores
   * the winning index in playerTypes.
   */
  static 
  {
    fileExtensions = new String[] { ".wav", ".mid" };
    mimeTypes = new String[] { "audio/x-wav", "audio/midi" };
  }
}
