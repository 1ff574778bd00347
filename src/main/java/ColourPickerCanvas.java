/*
 * Lets the user pick colour codes from a 4×4 palette that has a close box beside it. The
 * constructor sizes a square panel from the screen and the label font. paint draws the bevelled
 * panel, a title, the close box and the grid, and marks the selected cell with a dot. Keys and
 * taps move selectedIndex. Confirming a palette cell appends a code to the owner's message: first
 * a foreground as "%c%NN", then a background as ",NN". After the background pick, or when the
 * close box is confirmed, the message goes to the owner's client show method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ColourPickerCanvas extends Canvas
{

    private int canvasWidth;
    private int canvasHeight;
    /**
     * Values 0..15 are palette cells numbered x + 4·y across the grid, and 16 is the close box.
     */
    private int selectedIndex;
    /**
     * pointerPressed compares the new selection against this value to confirm when the same cell
     * is tapped a second time.
     */
    private int previousIndex;
    /**
     * True while picking the foreground and false while picking the background. confirm flips it
     * after every palette pick.
     */
    private boolean fontMode;
    private int pickedIndex;
    private int margin;
    /**
     * The larger of the label font's height and the width of "00". It sets the sizes of the title
     * bar and the close box.
     */
    private int labelHeight;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int gridX;
    private int gridY;
    private int cellSize;
    private final ThemeConfig owner;

    public ColourPickerCanvas(ThemeConfig owner, int width, int height)
    {
        this.owner = owner;
        this.selectedIndex = 0;
        this.previousIndex = 0;
        this.fontMode = true;
        this.margin = 1;
        this.panelX = (this.canvasWidth - this.panelWidth) / 2;
        this.panelY = (this.canvasHeight - this.panelHeight) / 2;
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.pickedIndex = 0;

        // fontSize 4 selects mIRC.plainFont. Any other value is passed to Font.getFont as a system
        // font size.
        if (SettingsStore.fontSize == 4)
        {
            if (mIRC.plainFont.measure("00") > mIRC.plainFont.getHeight())
            {
                this.labelHeight = mIRC.plainFont.measure("00");
            }
            else
            {
                this.labelHeight = mIRC.plainFont.getHeight();
            }
        }
        else
        {
            Font labelFont;
            if ((labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SettingsStore.fontSize)).stringWidth("00")
                > labelFont.getHeight())
            {
                this.labelHeight = labelFont.stringWidth("00");
            }
            else
            {
                this.labelHeight = labelFont.getHeight();
            }
        }

        // The label strip is taken off the usable height before the panel is sized.
        this.canvasHeight -= this.labelHeight;

        // The panel is a square. For example, on 176×208 with labelHeight 14, the usable height is
        // 194. The portrait branch then gives side 176, panelX 0 and panelY (194 − 176) / 2 = 9.
        if (width > height)
        {
            this.panelHeight = this.canvasHeight;
            this.panelWidth = this.canvasHeight;
        }
        else
        {
            this.panelHeight = width;
            this.panelWidth = width;
        }

        this.panelX = (width - this.panelWidth) / 2;
        this.panelY = (this.canvasHeight - this.panelHeight) / 2;
        // Continuing the example, the close box lands at the right end of the title bar: gridX = 0
        // + 176 − 1 − 15 = 160, gridY = 9 + 4 = 13, and cellSize is 12.
        this.gridX = this.panelX + this.panelWidth - this.margin - (this.labelHeight + this.margin);
        this.gridY = this.panelY + this.margin + 2 * this.margin + this.margin;
        this.cellSize = this.labelHeight - 2;

        if (StringUtil.supportsFullScreen())
        {
            this.setFullScreenMode(true);
        }
    }

    public final void paint(Graphics graphics)
    {

        if (SettingsStore.fontSize != 4)
        {
            graphics.setFont(ThemeConfig.getIrc(this.owner).uiFont);
        }

        graphics.setColor(212, 208, 200);
        graphics.drawLine(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY);
        graphics.setGrayScale(128);
        graphics.drawLine(this.panelX + this.panelWidth, this.panelY, this.panelX + this.panelWidth,
            this.panelY + this.panelHeight);
        graphics.setColor(212, 208, 200);
        graphics.drawLine(this.panelX, this.panelY, this.panelX, this.panelY + this.panelHeight);
        graphics.setGrayScale(128);
        graphics.drawLine(this.panelX, this.panelY + this.panelHeight, this.panelX + this.panelWidth,
            this.panelY + this.panelHeight);

        graphics.setColor(ThemeConfig.getPanelColor(this.owner));
        graphics.fillRect(this.panelX + this.margin, this.panelY + this.margin,
            this.panelWidth - 2 * this.margin, this.labelHeight + 4 * this.margin);

        graphics.setColor(ThemeConfig.getTextColor(this.owner));
        if (SettingsStore.fontSize == 4)
        {
            mIRC.plainFont.drawText(graphics,
                this.panelX + this.margin + 2 * this.margin,
                this.panelY + this.margin + 2 * this.margin,
                this.fontMode ? "Font" : "Background", 0);
        }
        else
        {
            graphics.drawString(
                this.fontMode ? "Font" : "Background",
                this.panelX + this.margin + 2 * this.margin,
                this.panelY + this.margin + 2 * this.margin, Graphics.TOP | Graphics.LEFT);
        }

        // Index 16 is the close box drawn at gridX/gridY
        graphics.setColor(212, 208, 200);
        graphics.fillRect(this.gridX, this.gridY, this.cellSize, this.cellSize);
        graphics.setColor(this.selectedIndex == 16 ? 255 : 0, 0, 0);
        graphics.drawLine(this.gridX + 2, this.gridY + 2, this.gridX + this.cellSize - 2,
            this.gridY + this.cellSize - 2);
        graphics.drawLine(this.gridX + this.cellSize - 2, this.gridY + 2, this.gridX + 2,
            this.gridY + this.cellSize - 2);

        // Each cell is a quarter of the inner panel width, e.g. (176 − 2) / 4 = 43. Here row is
        // the x step and col the y step, so row + (col << 2) counts left to right, then down,
        // matching the ±1 and ±4 key moves.
        int cellWidth = (this.panelWidth - 2 * this.margin) / 4;

        for (int row = 0; row < 4; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                int cellX = this.panelX + 2 * this.margin + cellWidth * row;
                int cellY = this.gridY + this.cellSize + 3 * this.margin + cellWidth * col;
                graphics.setColor(StringUtil.colorOf(row + (col << 2)));
                graphics.fillRect(cellX, cellY, cellWidth, cellWidth);

                if (row + (col << 2) == this.selectedIndex)
                {
                    // The dot shows the committed foreground over the candidate cell. If that cell
                    // is the foreground itself, the dot uses entry 1 instead, or entry 0 when the
                    // cell is entry 1, so the dot's index always differs from the cell's.
                    graphics.setColor(StringUtil.colorOf(
                        this.selectedIndex == this.pickedIndex
                            ? (this.selectedIndex == 1 ? 0 : 1)
                            : this.pickedIndex));
                    graphics.fillRoundRect(cellX + cellWidth / 4, cellY + cellWidth / 4,
                        cellWidth / 2, cellWidth / 2, cellWidth / 2, cellWidth / 2);
                }
            }
        }
    }

    /**
     * Index 16 resets to foreground mode at cell 0 and shows the message. A palette index is
     * appended as two digits, e.g. foreground 4 gives "%c%04" and a later background 12 gives
     * ",12".
     */
    private void confirm()
    {
        if (this.selectedIndex == 16)
        {
            this.previousIndex = 0;
            this.selectedIndex = 0;
            this.fontMode = true;
            ThemeConfig.getIrc(this.owner).show(ThemeConfig.getMessage(this.owner));
        }
        else
        {
            ThemeConfig.appendToMessage(this.owner, new StringBuffer().append(this.fontMode ? "%c%" : ",")
                .append(this.selectedIndex < 10 ? "0" : "").append(this.selectedIndex).toString());
            // This is an assignment that toggles fontMode and tests the new value. After a
            // background pick it is true again and the message is shown. After a foreground pick
            // it is false, so the foreground is kept for the dot and the selection jumps to the
            // close box.
            if (this.fontMode = !this.fontMode)
            {
                ThemeConfig.getIrc(this.owner).show(ThemeConfig.getMessage(this.owner));
            }
            else
            {
                this.pickedIndex = this.selectedIndex;
                this.previousIndex = 16;
                this.selectedIndex = 16;
                this.repaint();
            }
        }
    }

    protected final void keyPressed(int key)
    {
        if (SettingsStore.lightsEnabled)
        {
            ThemeConfig.wakeLights();
        }
        this.previousIndex = this.selectedIndex;

        if (key == KEY_NUM2 || this.getGameAction(key) == UP)
        {
            this.selectedIndex -= 4;
        }
        else if (key == KEY_NUM8 || this.getGameAction(key) == DOWN)
        {
            this.selectedIndex += 4;
        }
        else if (key == KEY_NUM4 || this.getGameAction(key) == LEFT)
        {
            this.selectedIndex--;
        }
        else if (key == KEY_NUM6 || this.getGameAction(key) == RIGHT)
        {
            this.selectedIndex++;
        }
        else if (key == KEY_NUM5 || this.getGameAction(key) == FIRE)
        {
            this.confirm();
        }

        // Moves wrap across 17 positions: 2 UP gives −2, which becomes 16, while 14 DOWN (18) and
        // 16 RIGHT (17) both become 0.
        if (this.selectedIndex < 0)
        {
            this.selectedIndex = 16;
        }

        if (this.selectedIndex > 16)
        {
            this.selectedIndex = 0;
        }

        this.repaint();
    }

    protected final void pointerPressed(int mouseX, int mouseY)
    {
        int hitIndex = -1;
        int cellWidth = (this.panelWidth - 2 * this.margin) / 4;

        // The close box is tested first, so a tap on it never reaches the grid scan.
        if (mouseX >= this.gridX && mouseX <= this.gridX + this.cellSize && mouseY >= this.gridY
            && mouseY <= this.gridY + this.cellSize)
        {
            hitIndex = 16;
        }
        else
        {
            for (int col = 0; col < 4; col++)
            {
                for (int row = 0; row < 4; row++)
                {
                    int cellX = this.panelX + 2 * this.margin + cellWidth * col;
                    int cellY = this.gridY + this.cellSize + 3 * this.margin + cellWidth * row;

                    // Edges are inclusive, so a pixel on a shared border belongs to the first
                    // matching cell in scan order. Setting row and col to 4 leaves both loops at
                    // once. Here col is the x index, which gives paint's numbering.
                    if (mouseX >= cellX && mouseX <= cellX + cellWidth && mouseY >= cellY
                        && mouseY <= cellY + cellWidth)
                    {
                        hitIndex = col + (row << 2);
                        row = 4;
                        col = 4;
                    }
                }
            }
        }

        if (hitIndex >= 0)
        {
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = hitIndex;

            // Tapping the already selected cell confirms it, while a first tap only moves the
            // selection. Taps outside the close box and the grid change nothing.
            if (this.previousIndex == this.selectedIndex)
            {
                this.confirm();
            }
            else
            {
                this.repaint();
            }
        }
    }
}
