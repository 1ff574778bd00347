/**
 * Ticks the canvas every 40 ms until running is set false, cycling selectedIndex through 0..5 (a
 * 240 ms loop).
 */
final class AnimationThread extends Thread
{
    public boolean running;
    private final ProgressCanvas view;

    public AnimationThread(ProgressCanvas canvas)
    {
        this.view = canvas;
        this.running = true;
    }

    public final void run()
    {
        while (this.running)
        {
            this.view.count++;
            this.view.selectedIndex++;

            if (this.view.selectedIndex >= 6)
            {
                this.view.selectedIndex = 0;
            }

            this.view.repaint();

            try
            {
                this.sleep(40L);
            }
            catch (InterruptedException interruptedException)
            {
            }
        }
    }
}
