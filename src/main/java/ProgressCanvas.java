/*
 * Shows a full-screen splash with a progress bar and two centered captions. The constructor
 * derives the layout once from the screen size. start repaints and launches an AnimationThread
 * given this canvas, and stopWorker clears that thread's running flag and returns count.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends Canvas {
    /**
     * Progress value drawn by paint and returned by stopWorker; nothing in this class changes it
     * after construction.
     */
    int count;
    int selectedIndex;
    private int progressShown = 0;
    
    private int width;
    private int height;
    private int unit;
    private int maxProgress;
    private int barLeft;
    private int barTop;
    
    private AnimationThread loader;
    
    
    public ProgressCanvas(int p_max) {
        this.setFullScreenMode(true);
        
        width = getWidth();
        height = getHeight();
        // Layout unit of one fifteenth of the width; the bar is twelve units wide.
        unit = width / 15;
        
        barLeft = (width-unit*3)/9;
        barTop = (height-unit)/2;
        
        selectedIndex = 0;
        count = 0;
        
        maxProgress = p_max;
    }
    
    
    public final void start() {
        repaint();
        loader = new AnimationThread(this);
        loader.start();
    }
    
    
    /**
     * Must follow start, since loader is only created there.
     */
    public final int stopWorker() {
        loader.running = false;
        return count;
    }
    
    
    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, 320);
        
        if (maxProgress > 0) {
            
            g.setColor(50, 50, 50);
            g.fillRect(barLeft-1, barTop-1, (unit<<1)*6+2, unit/2+2);
            g.setColor(91, 90, 90);
            g.fillRect(barLeft, barTop, (unit<<1)*6, unit/9);
            g.setColor(100, 0, 0);
            
            // Raises the maximum when count-1 exceeds it, so the fill never exceeds the bar.
            // Example: unit 16 gives a 192-pixel bar, and count 6 with maxProgress 10 fills
            // 192*5/10 = 96 pixels.
            if ((count-1) > maxProgress)
                maxProgress = count-1;
            
            int progressWidth = ((unit<<1)*6)*(count-1)/maxProgress;
            g.fillRect(barLeft, barTop, progressWidth, unit/2);
        }
        // Draws the same two captions on each of the six passes, the second in bold.
        for (int index = 0; index < 6; index++) {
            if (index == selectedIndex)
                g.setColor(0, 0, 0);
            
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(80, 20, 10);
            StringBuffer text = new StringBuffer();
            text.append('m');
            text.append('I');
            text.append('R');
            text.append('C');
            g.drawString(text.toString(), width >> 1, height / 5, Graphics.HCENTER | Graphics.TOP);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(50, 50, 1);
            text = new StringBuffer();
            
            text.append('о');
            text.append('т');
            text.append(' ');
            text.append('К');
            text.append('о');
            text.append('Д');
            text.append('е');
            text.append('Р');
            text.append('а');
            
            g.drawString(text.toString(), width >> 1, height / 3, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
