/*
 * Tests that CapturedImage writes its messages into an in-memory stream, and then reads those
 * bytes back. Each test sets the client size and the zoom, creates an area around a screen point,
 * and triggers a send. Every message is read as an int type, an int byte length and that many
 * bytes. Type 1 holds the pointer as text, and type 2 holds an image that ImageIO can decode.
 */
package control.image;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The rules of the projected area: where it lies, when it moves, and what it sends. */
class CapturedImageTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The image writes to the same buffer that input() later copies, so each test sees exactly
     * what was sent.
     */
    private final CapturedImage image = new CapturedImage(out);
    /**
     * The real screen height is read so that the bottom-edge test works on any display, which
     * means these tests need a non-headless environment.
     */
    private final int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;

    @Test
    void theAreaStaysOnScreenAndItsEdgeBandCountsAsInside() throws IOException {
        image.setAndroidDimensions(480, 800);
        image.setZoom(1f);
        image.createArea(100, screenHeight - 10);
        image.sendCoordinates(100, screenHeight - 10);
        // pinned to the left and bottom edges: the area spans 0..480 and the bottom 800 rows
        assertArrayEquals(new long[] {100, 790}, pointer(new DataInputStream(input())));
        assertTrue(image.isInsideArea(10, screenHeight - 400));
        assertTrue(image.isInsideArea(10, screenHeight - 5));
        // The asserts treat points 40 in from the right edge and 10 below the top as outside,
        // while a point 5 above the bottom counts as inside.
        assertFalse(image.isInsideArea(440, screenHeight - 400));
        assertFalse(image.isInsideArea(240, screenHeight - 790));
    }

    @Test
    void aPointerPastTheMarginMovesTheAreaThreeTimesTheOvershoot() throws Exception {
        image.setAndroidDimensions(480, 800);
        image.setZoom(1f);
        new Robot().mouseMove(640, 512);
        image.createArea(640, 512);
        // the right margin starts at 880 - 48 = 832: 840 overshoots it by 8, the area moves 24
        image.changeCoordinates(200, 0);
        DataInputStream in = new DataInputStream(input());
        // The area first spans 400..880 by 112..912, and the 24 shift puts its left edge at 424.
        assertArrayEquals(new long[] {840 - 424, 400}, pointer(in));
        // The shift adds a screenshot message of the area's full 480 x 800 size at zoom 1.
        assertEquals(2, in.readInt());
        BufferedImage screenshot = ImageIO.read(new ByteArrayInputStream(in.readNBytes(in.readInt())));
        assertEquals(480, screenshot.getWidth());
        assertEquals(800, screenshot.getHeight());
        assertEquals(0, in.available());
    }

    @Test
    void thePointerIsSentInTheClientsPixelsAtTheZoom() throws IOException {
        image.setAndroidDimensions(480, 800);
        image.setZoom(0.5f);
        image.createArea(640, 512);
        // a 240 x 400 area from 520, 312: 180, 288 into it are 360, 576 client pixels
        image.sendCoordinates(700, 600);
        assertArrayEquals(new long[] {360, 576}, pointer(new DataInputStream(input())));
    }

    private ByteArrayInputStream input() {
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static long[] pointer(DataInputStream in) throws IOException {
        assertEquals(1, in.readInt());
        String json = new String(in.readNBytes(in.readInt()), UTF_8);
        // All characters except digits and commas are dropped, so the first two numbers in the
        // text become x and y.
        String[] xy = json.replaceAll("[^0-9,]", "").split(",");
        return new long[] {Long.parseLong(xy[0]), Long.parseLong(xy[1])};
    }
}
