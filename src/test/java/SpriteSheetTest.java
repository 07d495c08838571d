/*
 * Checks sprite drawing and recolouring against known colours. The game's own animation is
 * expected to alternate its frames. Palette 1 is expected to turn the image into its own three
 * colours, whether the image is separate or embedded. A global palette set beforehand is expected
 * to recolour only the matching colour.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    // the colours of the sheets' image, and those of palette 1 in the test sheets b1c0 and b1c1
    static final int RED = 0xE02010, BLUE = 0x1030D0, GREEN = 0x20B040;
    static final int YELLOW = 0xF0F000, CYAN = 0x00F0F0, MAGENTA = 0xF000F0;

    static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameTest.start();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so pixels compare with the plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void gameDrawsTheShippedAnimationAndLoopsIt() {
        SpriteAnimator animator = game.animator;
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        int[] topLeft = new int[3];
        int[] bottomLeft = new int[3];
        int[] rightPart = new int[3];
        // Holding the animator's lock keeps Game's run thread from advancing frames between these
        // paints. Frame 2 is expected to match frame 0.
        synchronized (animator) {
            animator.setAnimation(0);
            for (int frame = 0; frame < 3; frame++) {
                game.paint(screen.getGraphics());
                // Samples one pixel in from the top-left, one 10 down on the left part, and one 17
                // across on the right part.
                topLeft[frame] = pixel(screen, animator.x + 1, animator.y + 1);
                bottomLeft[frame] = pixel(screen, animator.x + 1, animator.y + 10);
                rightPart[frame] = pixel(screen, animator.x + 17, animator.y + 1);
                animator.advance();
            }
        }
        // frame 1 flips the left part vertically and the right part horizontally
        assertEquals(RED + " " + BLUE + " " + RED, topLeft[0] + " " + topLeft[1] + " " + topLeft[2]);
        assertEquals(BLUE + " " + RED + " " + BLUE, bottomLeft[0] + " " + bottomLeft[1] + " " + bottomLeft[2]);
        assertEquals(GREEN + " " + RED + " " + GREEN, rightPart[0] + " " + rightPart[1] + " " + rightPart[2]);
    }

    @Test
    public void paletteOneRecoloursSeparateAndEmbeddedImages() throws Exception {
        Image separate = new SpriteSheet(1, 0, 1).images[0];
        Image embedded = new SpriteSheet(1, 1, 1).images[0];
        // Both images must give the same three colours at the points used above.
        for (int i = 0; i < 2; i++) {
            Image image = i == 0 ? separate : embedded;
            assertEquals(YELLOW, pixel(image, 1, 1));
            assertEquals(CYAN, pixel(image, 1, 10));
            assertEquals(MAGENTA, pixel(image, 17, 1));
        }

        // the parts are drawn through palette 1's tile names too
        SpriteAnimator animator = new SpriteAnimator(new SpriteSheet(1, 0, 1));
        Image drawn = Image.createImage(32, 16);
        animator.draw(drawn.getGraphics());
        assertEquals(YELLOW, pixel(drawn, 1, 1));
    }

    @Test
    public void globalPaletteRecoloursThroughGame() throws Exception {
        // matched on the high nibbles of R, G and B; blue and green have no entry and stay
        SpriteSheet.globalPalette = new byte[][] { { (byte) 0xE5, 0x2F, 0x1A } };
        SpriteSheet.globalPaletteMap = new int[] { CYAN };
        // The statics are set before the sheet is built and reset to null in finally, so sheets
        // built in other tests see no global palette.
        try {
            Image image = new SpriteSheet(0, 0).images[0];
            assertEquals(CYAN, pixel(image, 1, 1));
            assertEquals(BLUE, pixel(image, 1, 10));
            assertEquals(GREEN, pixel(image, 17, 1));
        } finally {
            SpriteSheet.globalPalette = null;
            SpriteSheet.globalPaletteMap = null;
        }
    }
}
