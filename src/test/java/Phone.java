import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, as the program is started, with its level server
 * pointed at a server on localhost that answers what the test sets. Surefire gives each test class
 * a JVM of its own, so each class starts the MIDlet once.
 */
class Phone {
	static final int WIDTH = 176;
	static final int HEIGHT = 220;
	static final int BAR = 0x2060c0;
	static final int GLYPH = 0x303030;

	static HttpServer server;
	static List requests = new Vector();
	static volatile int status = 404;
	static volatile byte[] reply = new byte[0];
	static volatile long replyDelayMs;
	static PopeyeMIDlet midlet;
	static GameScreen screen;

	static GameScreen start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", Phone::answer);
		server.start();
		File jad = File.createTempFile("phone", ".jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Test, , PopeyeMIDlet\nMIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
				+ "Level-Server-URL: http://localhost:" + server.getAddress().getPort() + "/level\n");
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "PopeyeMIDlet" });
		for (int wait = 0; screen == null && wait < 100; wait++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() instanceof PopeyeMIDlet) {
				midlet = (PopeyeMIDlet) MIDletBridge.getCurrentMIDlet();
				screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
			}
		}
		return screen;
	}

	static void answer(HttpExchange exchange) throws java.io.IOException {
		requests.add(exchange.getRequestURI().getPath());
		try {
			Thread.sleep(replyDelayMs);
		} catch (InterruptedException e) {
		}
		byte[] body = reply;
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A new view on the screen's progress, made as the screen makes its own, that gets its fetches. */
	static GameView newView(InputHandler input, boolean resumed) throws Exception {
		GameView view = GameView.create(screen, progress(), input, null, resumed);
		screenField("view").set(screen, view);
		return view;
	}

	static Progress progress() throws Exception {
		return (Progress) screenField("progress").get(screen);
	}

	private static java.lang.reflect.Field screenField(String name) throws Exception {
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** What the view shows on a 176 by 220 screen, as RGB pixels. */
	static int[] render(GameView view) {
		Image image = Image.createImage(WIDTH, HEIGHT);
		view.paint(image.getGraphics(), WIDTH, HEIGHT);
		return pixels(image);
	}

	/** What the screen shows: its own view and what it draws over it. */
	static int[] renderScreen() {
		Image image = Image.createImage(WIDTH, HEIGHT);
		screen.paint(image.getGraphics());
		return pixels(image);
	}

	private static int[] pixels(Image image) {
		int[] pixels = new int[WIDTH * HEIGHT];
		image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		for (int index = 0; index < pixels.length; index++) {
			pixels[index] &= 0xffffff;
		}
		return pixels;
	}

	/** Characters of the one-line text box in the middle of the screen (6-pixel small font). */
	static int boxChars(int[] pixels) {
		int dark = 0;
		for (int x = 0; x < WIDTH; x++) {
			dark += pixels[(HEIGHT / 2) * WIDTH + x] == GLYPH ? 1 : 0;
		}
		return dark / 6;
	}

	/** Whether the left (or right) soft-key label's bar shows at the bottom of the screen. */
	static boolean softKey(int[] pixels, boolean left) {
		return pixels[(HEIGHT - 2) * WIDTH + (left ? 1 : WIDTH - 2)] == BAR;
	}

	static int pixel(int[] pixels, int x, int y) {
		return pixels[y * WIDTH + x];
	}
}
