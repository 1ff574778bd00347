/*
 * A timer task that turns the lights to mode 1 (level 0) once more than lightsTimeout seconds have
 * passed since the last recorded activity. It then resets that time so the timeout starts over.
 */
import java.util.TimerTask;

final class InactivityTask extends TimerTask
{
    InactivityTask(ThemeConfig theme)
    {
    }

    public final void run()
    {
        if (System.currentTimeMillis() - ThemeConfig.lastActivity() > SettingsStore.lightsTimeout * 1000)
        {
            MediaFeedback.setLights(1);

            ThemeConfig.setLastActivity(System.currentTimeMillis());
        }
    }
}
