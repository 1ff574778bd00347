/*
 * Edits one RGB colour stored in a TextField as "r,g,b" text. The constructor parses the three
 * numbers into static channel values. LEFT and RIGHT pick a channel, UP and DOWN change it with
 * wraparound, and each change repaints at once through serviceRepaints. paint shows a swatch of
 * the colour above the three values. Key 5 or FIRE writes the values back into the same field and
 * switches to mIRC.mainScreen. All editing state is static, so every instance shares it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ColourEditorCanvas extends Canvas implements CommandListener
{
    /**
     * Channel values stay within 0..255 because the key handlers wrap them instead of clamping.
     * channelIndex picks the edited channel: 0 is red, 1 is green and 2 is blue.
     */
    private static int blue = 0;
    private static String hexBlue;
    private static int channelIndex = 0;
    private static int fontHeight = 0;
    private static int green = 0;
    private static String hexGreen;
    /**
     * The first paint of the first instance measures the size and font height, and every later
     * instance reuses them because these fields are static.
     */
    private static boolean firstPaint = true;
    private static int red = 0;
    private static String hexRed;
    /**
     * keyRepeated sets this just before it forwards to keyPressed. keyPressed reads it to pick the
     * step and then clears it, so only held keys use the large step.
     */
    private static boolean repeating = false;
    private static int step;
    private static int canvasHeight;
    private static int canvasWidth;
    private final TextField colourField;

    public ColourEditorCanvas(TextField colourField)
    {
        String[] components;
        this.colourField = colourField;
        // Expects at least three comma-separated parts, read in order as red, green and blue.
        // channelIndex is not reset, so the channel selected in the previous editor stays
        // selected.
        ColourEditorCanvas.red = StringUtil.parseInt(
            (components = StringUtil.split(colourField.getString(), ","))[0]);
        ColourEditorCanvas.green = StringUtil.parseInt(components[1]);
        ColourEditorCanvas.blue = StringUtil.parseInt(components[2]);

        try
        {
            this.setCommandListener(this);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {}

    public final void keyPressed(int key)
    {
        // The step has to be chosen before repeating is cleared: a held key moves the channel by
        // 20 and a single press moves it by 1.
        if (repeating)
        {
            step = 20;
        }
        else
        {
            step = 1;
        }

        repeating = false;

        if (this.getGameAction(key) == RIGHT)
        {
            // RIGHT and LEFT cycle through 0, 1, 2 with wraparound, so LEFT on red selects blue.
            channelIndex++;

            if (channelIndex > 2)
            {
                channelIndex = 0;
            }

            this.repaint();
            this.serviceRepaints();
        }

        if (this.getGameAction(key) == LEFT)
        {
            channelIndex--;

            if (channelIndex < 0)
            {
                channelIndex = 2;
            }

            this.repaint();
            this.serviceRepaints();
        }

        if (this.getGameAction(key) == UP)
        {
            if (channelIndex == 0)
            {
                // Overflow jumps to 0 rather than wrapping by the remainder: with a step of 20,
                // red 250 becomes 270 and is then set to 0, not 14.
                red += step;
                if (red > 255)
                {
                    red = 0;
                }
            }

            if (channelIndex == 1)
            {
                green += step;
                if (green > 255)
                {
                    green = 0;
                }
            }

            if (channelIndex == 2)
            {
                blue += step;
                if (blue > 255)
                {
                    blue = 0;
                }
            }

            this.repaint();
            this.serviceRepaints();
        }

        if (this.getGameAction(key) == DOWN)
        {
            if (channelIndex == 0)
            {
                // Underflow likewise jumps straight to 255: green 5 minus a repeat step of 20
                // gives -15, which becomes 255.
                red -= step;
                if (red < 0)
                {
                    red = 255;
                }
            }

            if (channelIndex == 1)
            {
                green -= step;
                if (green < 0)
                {
                    green = 255;
                }
            }

            if (channelIndex == 2)
            {
                blue -= step;
                if (blue < 0)
                {
                    blue = 255;
                }
            }

            this.repaint();
            this.serviceRepaints();
        }

        // Key 5 is matched by its key code, while the directions are matched only by game action.
        // The committed text keeps the form the constructor splits, e.g. red 255, green 0, blue
        // 128 gives "255,0,128".
        if (key == KEY_NUM5 || this.getGameAction(key) == FIRE)
        {
            colourField.setString(new StringBuffer().append(red).append(",").append(green).append(",")
                .append(blue).toString());
            mIRC.display.setCurrent(mIRC.mainScreen);
            System.gc();
        }
    }

    public final void keyRepeated(int key)
    {
        // Called while a key is held, so the forwarded press uses the step of 20.
        repeating = true;
        this.keyPressed(key);
    }

    protected final void paint(Graphics graphics)
    {
        if (firstPaint)
        {
            firstPaint = false;
            ColourEditorCanvas.canvasWidth = this.getWidth();
            ColourEditorCanvas.canvasHeight = this.getHeight();
            fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        }

        graphics.setColor(0, 0, 0);
        // The layout follows the cached size: a dotted grey frame at (5,5) covers the top half and
        // the swatch is filled one pixel inside it. R, G and B sit at a quarter, a half and three
        // quarters of the width, two text lines above the bottom.
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor(127, 127, 127);
        graphics.drawRect(5, 5, canvasWidth - 10, canvasHeight / 2);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(red, green, blue);
        graphics.fillRect(6, 6, canvasWidth - 10 - 1, canvasHeight / 2 - 1);
        graphics.setColor(255, 255, 255);
        // Only the selected channel's label and value are drawn bold.
        if (channelIndex != 0)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        else
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        graphics.drawString("R", canvasWidth / 4, canvasHeight - 2 * fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(Integer.toString(red), canvasWidth / 4, canvasHeight - fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        if (channelIndex != 1)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        else
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        graphics.drawString("G", canvasWidth / 2, canvasHeight - 2 * fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(Integer.toString(green), canvasWidth / 2, canvasHeight - fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        if (channelIndex != 2)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        else
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        graphics.drawString("B", 3 * canvasWidth / 4, canvasHeight - 2 * fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(Integer.toString(blue), 3 * canvasWidth / 4, canvasHeight - fontHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        // Each hex string is padded to two digits, e.g. 10 gives "a" and then "0a".
        ColourEditorCanvas.hexRed = Integer.toHexString(red);
        if (hexRed.length() < 2)
        {
            hexRed = new StringBuffer().append("0").append(hexRed).toString();
        }
        ColourEditorCanvas.hexGreen = Integer.toHexString(green);
        if (hexGreen.length() < 2)
        {
            hexGreen = new StringBuffer().append("0").append(hexGreen).toString();
        }
        ColourEditorCanvas.hexBlue = Integer.toHexString(blue);
        if (hexBlue.length() < 2)
        {
            hexBlue = new StringBuffer().append("0").append(hexBlue).toString();
        }
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(20, 250, 250);
        graphics.drawString("Colour", canvasWidth / 2, canvasHeight,
            Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(0, 0, 127);
        graphics.setColor(0, 0, 255);
        graphics.setColor(128, 64, 0);
        graphics.setColor(255, 128, 0);
    }
}
