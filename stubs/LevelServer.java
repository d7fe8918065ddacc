/*
 * Stand-in for the game's level server, for trying the MIDlet on this machine; it is not the real
 * server. Run: java stubs/LevelServer.java <port>
 * GET of any path that ends in a number n answers the level data that GameView reads: bytes 0-6
 * 0x89 'N' 'A' 'M' 0 0 0, byte 7 the frame count, bytes 8-9 the next level (n + 1 modulo the level
 * count), bytes 10-11 the level count, then each frame as a 4-byte big-endian length and a PNG.
 * The frames are plain coloured rectangles drawn here. Any other path: 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class LevelServer {
    static final int LEVEL_COUNT = 3;
    static final int FRAME_COUNT = 4;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LevelServer::answer);
        server.start();
        System.out.println("level server stand-in on http://localhost:" + port + "/level<n>");
    }

    static void answer(HttpExchange exchange) throws IOException {
        Matcher number = Pattern.compile("(\\d+)$").matcher(exchange.getRequestURI().getPath());
        byte[] body = number.find() ? level(Integer.parseInt(number.group(1))) : new byte[0];
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] level(int n) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'N', 'A', 'M', 0, 0, 0, FRAME_COUNT });
        out.writeShort((n + 1) % LEVEL_COUNT);
        out.writeShort(LEVEL_COUNT);
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            byte[] png = frame(40 + 20 * frame, 60 + 10 * frame, Color.getHSBColor((n * FRAME_COUNT + frame) / 12f, 0.7f, 0.9f));
            out.writeInt(png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    static byte[] frame(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
