import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Vibration and platform requests through SoundManager, as GameScreen initialises it. */
public class SoundManagerTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void vibrationReachesTheDisplayOnlyWhileEnabledAndOpenUrlAnswersAsThePlatform() throws Exception {
		final Device device = DeviceFactory.getDevice();
		final int[] vibrations = new int[1];
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations[0]++;
					}
					return method.invoke(device, args);
				}));
		try {
			SoundManager.setVibrationEnabled(false);
			SoundManager.vibrate2(100);
			assertEquals(0, vibrations[0]);
			SoundManager.setVibrationEnabled(true);
			SoundManager.vibrate2(100);
			assertEquals(1, vibrations[0]);
		} finally {
			DeviceFactory.setDevice(device);
		}
		assertEquals(Phone.midlet.platformRequest("http://localhost/"), SoundManager.openUrl("http://localhost/"));
	}
}
