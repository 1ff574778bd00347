import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's own font: each glyph is a frame of a sheet that SpriteSheet splits, ink on white,
 * for the characters 32 to 127 and then Cyrillic U+0410 to U+044F. Glyphs are drawn in the mIRC colour asked for.
 */
public final class BitmapFont {
    private final SpriteSheet sheet = new SpriteSheet();
    private final int glyphWidth;
    private final Image[][] coloured = new Image[16][];

    public BitmapFont(String sheetFile, int glyphWidth) throws IOException {
        this.glyphWidth = glyphWidth;
        sheet.loadFrames(sheetFile, glyphWidth);
    }

    public int measure(String text) {
        return text.length() * glyphWidth;
    }

    public int getHeight() {
        return sheet.frameHeight;
    }

    public void drawText(Graphics g, int x, int y, String text, int colourIndex) {
        for (int i = 0; i < text.length(); i++) {
            g.drawImage(glyph(text.charAt(i), colourIndex & 0x0F), x + i * glyphWidth, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image glyph(char c, int colourIndex) {
        int index = c < 0x410 ? c - 32 : c - 0x410 + 96;
        if (index < 0 || index >= sheet.frameCount) index = '?' - 32;
        if (coloured[colourIndex] == null) coloured[colourIndex] = new Image[sheet.frameCount];
        if (coloured[colourIndex][index] == null) {
            Image frame = sheet.getFrame(index);
            int[] pixels = new int[glyphWidth * sheet.frameHeight];
            frame.getRGB(pixels, 0, glyphWidth, 0, 0, glyphWidth, sheet.frameHeight);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (pixels[i] & 0xFFFFFF) == 0xFFFFFF ? 0 : 0xFF000000 | StringUtil.colorOf(colourIndex);
            }
            coloured[colourIndex][index] = Image.createRGBImage(pixels, glyphWidth, sheet.frameHeight, true);
        }
        return coloured[colourIndex][index];
    }
}
