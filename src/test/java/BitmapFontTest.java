import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * glyphs.png holds 104 glyphs, each 2 pixels wide but '0' (glyph 18, 3 wide) and 'Ж' (glyph 69,
 * 4 wide), 3 pixels high; its column x has the colour 0xRR0000 with RR = x.
 */
public class BitmapFontTest
{
    private static final int WHITE = 0xffffff;
    private BitmapFont font;
    private Image screen;
    private Graphics g;

    // Starts the host, whose images the font draws with
    @BeforeClass
    public static void start() throws Exception
    {
        // The font's Image calls need the host running.
        GameDriver.startToMenu();
    }

    // Makes the test font and a white screen to draw on
    @Before
    public void setUp()
    {
        int[] widths = new int[104];
        for(int i = 0; i < widths.length; i++)
        {
            widths[i] = 2;
        }
        widths[18] = 3;
        widths[69] = 4;
        font = new BitmapFont("/glyphs.png", widths, (byte)0);
        screen = Image.createImage(40, 12);
        g = screen.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 12);
    }

    // Returns the colour of a screen pixel
    private int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the value compares with 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    // Each glyph is drawn from its x, the sum of the widths before it
    @Test
    public void glyphsComeFromTheirOffsets()
    {
        font.drawString(g, "0Ж", 10, 2, 0);
        assertEquals(WHITE, pixel(9, 2));
        // Glyph 18 starts at 18 * 2 = 36, so screen x 10 shows column 36.
        assertEquals(36 << 16, pixel(10, 2));
        // x 12 is column 38, the last of '0'; y 4 is its last row.
        assertEquals(38 << 16, pixel(12, 4));
        // Glyph 69 starts at 69 * 2 + 1 = 139, because '0' is one pixel wider. With spacing 0 it
        // follows at x 13.
        assertEquals(139 << 16, pixel(13, 2));
        assertEquals(142 << 16, pixel(16, 2));
        assertEquals(WHITE, pixel(17, 2));
        // Row 5 lies below the 3-pixel glyphs.
        assertEquals(WHITE, pixel(10, 5));
        assertEquals(3, font.getHeight());
    }

    // HCENTER centres the string on x, RIGHT ends it at x and BOTTOM ends it at y
    @Test
    public void anchorsPlaceTheString()
    {
        font.drawString(g, "0", 20, 1, Graphics.TOP | Graphics.HCENTER);
        assertEquals(WHITE, pixel(18, 1));
        // "0" is 3 wide, and HCENTER moves x back by 3 >> 1 = 1, to 19.
        assertEquals(36 << 16, pixel(19, 1));
        assertEquals(38 << 16, pixel(21, 1));
        font.drawString(g, "0", 30, 9, Graphics.BOTTOM | Graphics.RIGHT);
        // RIGHT and BOTTOM place the glyph at 30 - 3 = 27 and 9 - 3 = 6.
        assertEquals(36 << 16, pixel(27, 6));
        assertEquals(38 << 16, pixel(29, 8));
        assertEquals(WHITE, pixel(30, 8));
        assertEquals(WHITE, pixel(29, 9));
    }

    // A character with no glyph moves on by a space, and the caller's clip holds and stays
    @Test
    public void unknownCharactersAndTheClip()
    {
        g.setClip(0, 0, 15, 12);
        font.drawString(g, "A0", 11, 2, 0);
        // Latin 'A' is not in the table, so it draws nothing and moves the pen 2, the space's
        // width.
        assertEquals(WHITE, pixel(11, 2));
        assertEquals(WHITE, pixel(12, 2));
        assertEquals(36 << 16, pixel(13, 2));
        assertEquals(37 << 16, pixel(14, 2));
        // x 15 lies outside the caller's clip, so the third column of '0' is cut.
        assertEquals(WHITE, pixel(15, 2));
        assertEquals(15, g.getClipWidth());
        assertEquals(12, g.getClipHeight());
    }
}
