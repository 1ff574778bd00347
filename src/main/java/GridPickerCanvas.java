/*
 * Shows a full-screen 5 by 5 grid of entries for ThemeConfig, where cell i shows the string
 * mIRC.strings returns for key i, and index 25 is a close button drawn as an X in the header. Keys
 * and taps move the selection. Committing a cell appends its string to ThemeConfig's message and
 * passes the message to show on the object from ThemeConfig.getIrc. Committing the close button
 * calls show without appending anything. Drawing and hit-testing both use the layout fields
 * computed in the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GridPickerCanvas
  extends Canvas
{
  private final ThemeConfig owner;
  /**
   * Cell index 0 to 24, or 25 for the close button; key handling wraps values that fall outside
   * this range.
   */
  private int selected;
  /**
   * Compared with selected on taps, so that a second tap on the same cell commits it.
   */
  private int previousSelected;
  private int canvasWidth;
  private int canvasHeight;
  private int gap;
  private int labelSize;
  private int gridX;
  private int gridY;
  private int gridWidth;
  private int gridHeight;
  private int buttonX;
  private int buttonY;
  private int buttonSize;
  
  public GridPickerCanvas(ThemeConfig themeConfig, int displayWidth, int displayHeight)
  {
    owner = themeConfig;
    selected = 0;
    previousSelected = 0;
    gap = 1;
    
    gridX = ((canvasWidth - gridWidth) / 2);
    gridY = ((canvasHeight - gridHeight) / 2);
    
    canvasWidth = displayWidth;
    canvasHeight = displayHeight;
    
    Font font = ThemeConfig.getIrc(owner).uiFont;
    // The header and button side is the larger of the font height and the width of "00": height 12
    // with "00" 14 wide gives 14.
    if (font.stringWidth("00") > font.getHeight()) {
      labelSize = font.stringWidth("00");
    } else {
      labelSize = font.getHeight();
    }
    // The header's height is removed before the grid is sized.
    canvasHeight -= labelSize;
    
    // The grid is square: in landscape its side is the remaining height, in portrait the full
    // width, and it is then centred.
    if (displayWidth > displayHeight)
    {
      gridWidth = (this.gridHeight = canvasHeight);
    }
    else
    {
      gridWidth = (this.gridHeight = displayWidth);
    }
    gridX = ((displayWidth - gridWidth) / 2);
    gridY = ((canvasHeight - gridHeight) / 2);
    
    // Places the close button at the right end of the header.
    buttonX = (gridX + gridWidth - gap - (labelSize + gap));
    buttonY = (gridY + gap + 2 * gap + gap);
    buttonSize = (labelSize - 2);
    
    if (StringUtil.supportsFullScreen()) {
      setFullScreenMode(true);
    }
  }
  
  public final void paint(Graphics g)
  {
    if (SettingsStore.fontSize != 4) {
      g.setFont(ThemeConfig.getIrc(owner).uiFont);
    }
    g.setColor(ThemeConfig.getPanelColor(owner));
    g.fillRect(gridX + gap, gridY + gap, gridWidth - 2 * gap, labelSize + 4 * gap);
    g.setColor(ThemeConfig.getTextColor(owner));
    g.drawString("Zebra", gridX + gap + 2 * gap, gridY + gap + 2 * gap, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(212, 208, 200);
    g.fillRect(buttonX, buttonY, buttonSize, buttonSize);
    g.setColor(selected == 25 ? 255 : 0, 0, 0);
    g.drawLine(buttonX + 2, buttonY + 2, buttonX + buttonSize - 2, buttonY + buttonSize - 2);
    g.drawLine(buttonX + buttonSize - 2, buttonY + 2, buttonX + 2, buttonY + buttonSize - 2);
    
    // Each cell is a fifth of the grid after its margins: gridWidth 176 gives cells of 34 pixels.
    int squareSize = (gridWidth - 2 * gap) / 5;
    for (int y = 0; y < 5; y++) {
      for (int x = 0; x < 5; x++)
      {
        int posX = gridX + 2 * gap + squareSize * x;
        int posY = buttonY + buttonSize + 3 * gap + squareSize * y;
        
        g.setColor(0);
        g.fillRect(posX, posY, squareSize, squareSize);
        g.setColor(16777215);
        
        // beveled frame below the header, redrawn for every cell
        int frameY = gridY + (labelSize + 4 * gap);
        int frameX = gridX;
        int frameSize = squareSize * 5;
        g.setColor(212, 208, 200);
        g.drawLine(frameX, frameY, frameSize, frameY);
        g.setColor(128, 128, 128);
        g.drawLine(frameSize, frameY, frameX + frameSize, frameY + frameSize);
        g.setColor(212, 208, 200);
        g.drawLine(frameX, frameY, frameX, frameY + frameSize);
        g.setColor(128, 128, 128);
        g.drawLine(frameX, frameY + frameSize, frameX + frameSize, frameY + frameSize);
        
        // Labels come from the string table by index, so cell 7 shows the entry for key 7.
        g.drawString(mIRC.strings.lookup(new StringBuffer().append(x + y * 5).toString(), null, true), posX + squareSize / 3, posY + squareSize / 3, Graphics.TOP | Graphics.LEFT);
        if (x + y * 5 == selected) {
          g.drawRect(posX, posY, squareSize - 1, squareSize - 1);
        }
      }
    }
  }
  
  private void commitSelection()
  {
    // The close button resets both indices, so the picker opens on cell 0 next time.
    if (selected == 25)
    {
      previousSelected = 0;
      selected = 0;
      
      ThemeConfig.getIrc(owner).show(ThemeConfig.getMessage(owner));
      return;
    }
    ThemeConfig.appendToMessage(owner, mIRC.strings
      .lookup(new StringBuffer().append(selected).toString(), null, true));
    ThemeConfig.getIrc(owner).show(ThemeConfig.getMessage(owner));
  }
  
  protected final void keyPressed(int keyCode)
  {
    if (SettingsStore.lightsEnabled) {
      ThemeConfig.wakeLights();
    }
    previousSelected = selected;
    if ((keyCode == KEY_NUM2) || (getGameAction(keyCode) == UP)) {
      selected -= 5;
    } else if ((keyCode == KEY_NUM8) || (getGameAction(keyCode) == DOWN)) {
      selected += 5;
    } else if ((keyCode == KEY_NUM4) || (getGameAction(keyCode) == LEFT)) {
      selected -= 1;
    } else if ((keyCode == KEY_NUM6) || (getGameAction(keyCode) == RIGHT)) {
      selected += 1;
    } else if ((keyCode == KEY_NUM5) || (getGameAction(keyCode) == FIRE)) {
      commitSelection();
    }
    // Wrap-around: up from cell 2 gives -3 and jumps to 25, down from 25 gives 30 and returns to
    // 0, and left and right wrap the same way.
    if (selected < 0) {
      selected = 25;
    }
    if (selected > 25) {
      selected = 0;
    }
    repaint();
  }
  
  protected final void pointerPressed(int x, int y)
  {
    int hitIndex = -1;
    int squareSize = (gridWidth - 2 * gap) / 5;
    // The close button is tested first, and cells are scanned column by column; because edges are
    // inclusive, a pixel on a shared border goes to the cell found first.
    if ((x >= buttonX) && (x <= buttonX + buttonSize) && (y >= buttonY) && (y <= buttonY + buttonSize))
    {
      hitIndex = 25;
    }
    else {
      for (int gx = 0; gx < 5; gx++) {
        for (int gy = 0; gy < 5; gy++)
        {
          int posX = gridX + 2 * gap + squareSize * gx;
          int posY = buttonY + buttonSize + 3 * gap + squareSize * gy;
          if ((x >= posX) && (x <= posX + squareSize) && (y >= posY) && (y <= posY + squareSize))
          {
            hitIndex = gx + gy * 5;
            // Setting both counters to 5 ends both loops after a hit.
            gy = 5;
            gx = 5;
          }
        }
      }
    }
    // Taps outside the button and the grid change nothing.
    if (hitIndex >= 0)
    {
      previousSelected = selected;
      selected = hitIndex;
      
      // A first tap only selects a cell; tapping the selected cell again commits it.
      if (previousSelected == selected) {
        commitSelection();
      } else {
        repaint();
      }
    }
  }
}
