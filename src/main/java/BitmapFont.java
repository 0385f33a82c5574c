import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    /**
     * Glyph i of a font image draws character i of this table: punctuation 0-17, digits 18-27,
     * а-я 31-62, А-Я 63-94, the space at 95 and punctuation after.
     */
    private static final String CHARACTERS = "#$&+?!%-(=)/@.,:;'0123456789<>*"
            + "абвгдежзийклмнопрстуфхцчшщъыьэюяАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ \"_[]{}~^";
    /**
     * Glyph 95 by the table; advance() reads its width for any character the font lacks, so widths
     * needs at least 96 entries.
     */
    private static final int SPACE = CHARACTERS.indexOf(' ');
    private Image image;
    private int[] widths;
    /**
     * x of each glyph in the image: the sum of the widths before it.
     */
    private int[] offsets;
    private int spacing;

    // Loads the glyph image and places the glyphs side by side
    public BitmapFont(String imageResource, int[] widths, byte spacing)
    {
        try
        {
            image = Image.createImage(imageResource);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        this.widths = widths;
        this.spacing = spacing;
        offsets = new int[widths.length];
        // offsets[0] stays 0. For example, widths 2, 2, 3 give offsets 0, 2, 4.
        for(int i = 1; i < widths.length; i++)
        {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    // Returns the height of the glyphs
    public int getHeight()
    {
        return image.getHeight();
    }

    // Returns the glyph of a character, or -1 when the font has none
    private int glyphOf(char c)
    {
        int i = CHARACTERS.indexOf(c);
        // indexOf already gives -1 for a character that is not in the table. This check also drops
        // table characters past the end of widths, so a font may cover only the first glyphs.
        if(i >= widths.length)
        {
            return -1;
        }
        return i;
    }

    // Returns how far a character moves the pen; one with no glyph moves it by a space
    private int advance(char c)
    {
        int i = glyphOf(c);
        if(i < 0)
        {
            i = SPACE;
        }
        return widths[i] + spacing;
    }

    // Draws a string at a position placed by the MIDP anchor bits
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int width = 0;
        for(int i = 0; i < s.length(); i++)
        {
            width += advance(s.charAt(i));
        }
        // HCENTER wins over RIGHT, and without either x stays where it is. The width includes the
        // spacing after the last character, and >> 1 rounds down: a width of 3 moves x back by 1.
        if((anchor & Graphics.HCENTER) != 0)
        {
            x -= width >> 1;
        } else
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        // BOTTOM wins over VCENTER. TOP, BASELINE and 0 all leave y as given.
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getHeight();
        } else
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= getHeight() >> 1;
        }
        // clipRect only narrows the clip, so the caller's clip still limits each glyph. It must be
        // put back before the next glyph.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for(int i = 0; i < s.length(); i++)
        {
            int glyph = glyphOf(s.charAt(i));
            if(glyph >= 0)
            {
                // Only this glyph's region of the image shows through the clip.
                g.clipRect(x, y, widths[glyph], getHeight());
                // The image is shifted left by the glyph's offset so that its column lands at x.
                // Anchor 0 is TOP | LEFT.
                g.drawImage(image, x - offsets[glyph], y, 0);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // The pen moves on even for a character that drew nothing.
            x += advance(s.charAt(i));
        }
    }
}
