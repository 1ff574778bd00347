/*
 * Cuts a horizontal strip image into equal-width frames. loadFrames makes one immutable Image per
 * frame and appends it to frames, which it never clears, and getFrame returns a frame by index.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public Vector frames = new Vector();
    public Image sheet;
    public int frameHeight = 0;
    public int frameCount = 0;

    public final void loadFrames(String sheetFile, int frameWidth) throws IOException
    {
        this.sheet = Image.createImage(sheetFile);
        this.frameHeight = this.sheet.getHeight();
        // Integer division drops leftover columns: a 100-pixel-wide sheet with 24-pixel frames
        // gives 4 frames and ignores the last 4 pixels.
        this.frameCount = this.sheet.getWidth() / frameWidth;

        for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++)
        {
            Image frameImage = Image.createImage(frameWidth, this.frameHeight);
            // Shifting the sheet left by frameWidth × frameIndex puts that frame at the buffer's
            // origin. createImage(frameImage) then makes an immutable copy.
            frameImage.getGraphics().drawImage(this.sheet, -frameWidth * frameIndex, 0,
                Graphics.TOP | Graphics.LEFT);
            this.frames.addElement(Image.createImage(frameImage));
        }
    }

    public final Image getFrame(int index)
    {
        return (Image)this.frames.elementAt(index);
    }
}
