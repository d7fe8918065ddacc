/*
 * Runs the MIDlet once for the whole class, in method-name order a_, b_, c_, as each test goes on
 * from the state the one before left. The reply delay set before Phone.start keeps the first fetch
 * open, so the screen stays on the loading view throughout.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator starts, pauses, resumes and ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.replyDelayMs = 60000;
		Phone.start();
	}

	@Test
	public void a_startShowsTheLoadingView() throws Exception {
		assertSame(Phone.screen, Display.getDisplay(Phone.midlet).getCurrent());
		Thread.sleep(300);
		int[] shown = Phone.renderScreen();
		int chars = Phone.boxChars(shown);
		// The loading label has 7 to 10 characters, and the retry soft key is absent.
		assertTrue("loading label shown: " + chars, chars >= 7 && chars <= 10);
		assertTrue(Phone.softKey(shown, false));
		assertFalse(Phone.softKey(shown, true));
		assertEquals("/level0", Phone.requests.get(0));
	}

	@Test
	public void b_pauseStopsTheLoopAndStartResumesIt() throws Exception {
		Phone.midlet.pauseApp();
		Thread.sleep(100);
		// idleTicks grows only while the loop runs: it stands still while paused and grows again
		// after startApp.
		int idle = GameCanvas.idleTicks;
		Thread.sleep(300);
		assertEquals(idle, GameCanvas.idleTicks);
		Phone.midlet.startApp();
		Thread.sleep(300);
		assertTrue(GameCanvas.idleTicks > idle);
	}

	@Test
	public void c_backWhileLoadingDropsTheFetchAndLeaves() throws Exception {
		final Throwable[] thrown = new Throwable[1];
		// Records any exception thrown on any thread while the MIDlet shuts down.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		// Slot 4 is set to 1, so the check below shows that leaving wrote 0 back to record 2.
		Phone.progress().set(4, 1);
		// Key -7 is expected to end in GameScreen.sendEvent group 1, which saves slot 4 as 0 and
		// destroys the MIDlet.
		Phone.screen.keyPressed(-7);
		for (int wait = 0; MIDletBridge.getCurrentMIDlet() == Phone.midlet && wait < 40; wait++) {
			Thread.sleep(50);
		}
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(Phone.screen.fetchThread);
		assertNull("shutdown freed the text buffers", TextRenderer.getInstance().getBuffer(false));
		assertEquals(0, HashUtil.readRecord(2, 6, false, Phone.screen)[4]);
		assertNull(thrown[0]);
	}
}
