/*
 * Each test checks SoundManager through what it shows: the stub players' MIDP states and its
 * private static fields, read by reflection. The MIDlet is started once for the class, so the
 * GameScreen has set SoundManager up before any test runs. Every test then enables sound and loads
 * the five names again. Waits poll the players, because the stub's Clip and Sequencer end their
 * media on Java Sound's own threads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Tracks, vibration and platform requests through SoundManager, as GameScreen initialises it; the
 * tracks play through the media device's stand-in (stubs/javax/microedition/media/Manager.java).
 */
public class SoundManagerTest {
	/** Tracks 0-2 have a WAV resource, track 3 only a MIDI one, track 4 neither. */
	private static final String[] NAMES = { "tone", "tone", "tone", "tune", "none" };

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void loadTracks() {
		// Sound is enabled before loading so that each test starts enabled, even after the test
		// that disables it.
		SoundManager.setEnabled(true);
		SoundManager.load(NAMES, NAMES.length);
	}

	/**
	 * The fields are static, so get takes null; int fields come back boxed as Integer, which
	 * assertEquals compares as objects.
	 */
	private static Object field(String name) throws Exception {
		Field field = SoundManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static Player player(int track) throws Exception {
		return ((Player[]) field("players"))[track];
	}

	/** Waits up to three seconds for the track's player to reach the state. */
	private static void waitFor(int track, int state) throws Exception {
		// Up to 300 polls of 10 ms gives the three seconds. If the state is still not reached, the
		// assertion after the loop fails and reports the state last seen.
		for (int wait = 0; player(track).getState() != state && wait < 300; wait++) {
			Thread.sleep(10);
		}
		assertEquals(state, player(track).getState());
	}

	@Test
	public void loadTakesTheWavThenTheMidiResourceAndLeavesATrackWithNeitherSilent() throws Exception {
		// Type 0 marks the WAV player of track 0 and type 1 the MIDI player of track 3.
		int[] types = (int[]) field("playerTypes");
		assertNotNull(player(0));
		assertEquals(0, types[0]);
		assertNotNull(player(3));
		assertEquals(1, types[3]);
		assertNull(player(4));
		SoundManager.playTrack(4, 0);
		assertEquals(-1, field("currentTrack"));
	}

	@Test
	public void whileATrackPlaysOnlyQueuedRequestsWaitAndThreeAtMost() throws Exception {
		SoundManager.playTrack(0, 0);
		assertEquals(Player.STARTED, player(0).getState());
		SoundManager.playTrack(1, 0);
		// While track 0 plays, several requests are expected not to be queued: the request with
		// second argument 0, and tracks 5 and -1, which lie outside the five names. Of the four
		// requests left, only the first three are kept, so the queue reads 1, 2, 1.
		SoundManager.playTrack(5, 8);
		SoundManager.playTrack(-1, 8);
		SoundManager.playTrack(1, 8);
		SoundManager.playTrack(2, 8);
		SoundManager.playTrack(1, 8);
		SoundManager.playTrack(2, 8);
		assertArrayEquals(new int[] { 1, 2, 1 }, Arrays.copyOf(SoundManager.getQueue(), SoundManager.getQueueLength()));
		assertEquals(0, field("currentTrack"));
	}

	@Test
	public void whenAWavTrackEndsTheQueuedTracksPlayInTurnUntilTheQueueIsEmpty() throws Exception {
		SoundManager.playTrack(0, 0);
		SoundManager.playTrack(1, 8);
		SoundManager.playTrack(2, 8);
		// Track 1 can only start after track 0's Clip ends and its END_OF_MEDIA reaches
		// SoundManager. Track 2 must then start and run to its end, which returns it to
		// PREFETCHED.
		waitFor(1, Player.STARTED);
		waitFor(2, Player.STARTED);
		waitFor(2, Player.PREFETCHED);
		assertEquals(0, SoundManager.getQueueLength());
		assertEquals(2, field("currentTrack"));
	}

	@Test
	public void afterAMidiTrackHasEndedAnotherTrackStarts() throws Exception {
		SoundManager.playTrack(3, 0);
		assertEquals(Player.STARTED, player(3).getState());
		// The Sequencer's end-of-track meta event puts the MIDI player back in PREFETCHED before
		// track 0 is asked for.
		waitFor(3, Player.PREFETCHED);
		SoundManager.playTrack(0, 0);
		assertEquals(Player.STARTED, player(0).getState());
	}

	@Test
	public void disablingStopsTheTrackAndQueueUntilEnabledAndReleaseAllClosesEveryPlayer() throws Exception {
		SoundManager.playTrack(0, 0);
		SoundManager.playTrack(1, 8);
		SoundManager.setEnabled(false);
		// Stopping alone would leave PREFETCHED, so REALIZED shows the player was also
		// deallocated.
		assertEquals(Player.REALIZED, player(0).getState());
		assertEquals(0, SoundManager.getQueueLength());
		SoundManager.playTrack(1, 0);
		// UNREALIZED means a request made while sound is disabled never even realizes the player.
		assertEquals(Player.UNREALIZED, player(1).getState());
		SoundManager.setEnabled(true);
		SoundManager.playTrack(1, 0);
		assertEquals(Player.STARTED, player(1).getState());
		SoundManager.releaseAll();
		// Only tracks 0-3 have players; track 4's is null.
		for (int track = 0; track < 4; track++) {
			assertEquals(Player.CLOSED, player(track).getState());
		}
	}

	@Test
	public void vibrationReachesTheDisplayOnlyWhileEnabledAndOpenUrlAnswersAsThePlatform() throws Exception {
		final Device device = DeviceFactory.getDevice();
		final int[] vibrations = new int[1];
		// The proxy counts vibrate calls and forwards every call to the real device. The finally
		// block puts the real device back.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations[0]++;
					}
					return method.invoke(device, args);
				}));
		try {
			SoundManager.setVibrationEnabled(false);
			SoundManager.vibrate(100);
			assertEquals(0, vibrations[0]);
			SoundManager.setVibrationEnabled(true);
			SoundManager.vibrate(100);
			assertEquals(1, vibrations[0]);
		} finally {
			DeviceFactory.setDevice(device);
		}
		assertEquals(Phone.midlet.platformRequest("http://localhost/"), SoundManager.openUrl("http://localhost/"));
	}
}
