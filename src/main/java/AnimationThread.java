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
            ProgressCanvas canvas = this.view;
            ProgressCanvas progressCanvas = canvas;
            canvas.count++;
            canvas = this.view;
            progressCanvas = canvas;
            canvas.selectedIndex++;

            if (this.view.selectedIndex >= 6)
            {
                canvas = this.view;
                int i = 0;
                progressCanvas = canvas;
                canvas.selectedIndex = 0;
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
