/*
 * Static helpers for device feedback. They vibrate for SettingsStore.vibrateDuration, play three
 * MP3 clips for info, message and action sounds, and control the lights through Nokia's
 * DeviceControl. Each load method builds its player from the configured file under /sounds/,
 * realizes and prefetches it, and sets its volume. The matching play method only starts the
 * player, so the load must succeed first. Load failures are silently ignored.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaFeedback
{
    private static Player infoPlayer;
    private static Player actionPlayer;
    private static Player messagePlayer;
    private static VolumeControl infoVolume;
    private static VolumeControl actionVolume;
    private static VolumeControl messageVolume;
    /**
     * The last mode passed to setLights, recorded even for values the switch ignores.
     */
    public static int lightsMode = 0;

    public static void vibrate()
    {
        mIRC.display.vibrate(SettingsStore.vibrateDuration);
    }

    public static void loadInfoSound()
    {
        try
        {
            (infoPlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.infoSound).toString()),
                    "audio/mpeg")).realize();
            infoPlayer.prefetch();
            (infoVolume = (VolumeControl)infoPlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            infoPlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void loadMessageSound()
    {
        try
        {
            (messagePlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.messageSound).toString()),
                    "audio/mpeg")).realize();
            messagePlayer.prefetch();
            (messageVolume = (VolumeControl)messagePlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            messagePlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void loadActionSound()
    {
        try
        {
            (actionPlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.actionSound).toString()),
                    "audio/mpeg")).realize();
            actionPlayer.prefetch();
            (actionVolume = (VolumeControl)actionPlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            actionPlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void playInfo()
    {
        // Requires loadInfoSound to have succeeded. Otherwise infoPlayer is null, and the
        // resulting NullPointerException is not caught because only MediaException is.
        try
        {
            infoPlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void playMessage()
    {
        try
        {
            messagePlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void playAction()
    {
        try
        {
            actionPlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void setLights(int mode)
    {
        lightsMode = mode;

        // Mode 1 sets light 0 to level 0 and mode 0 restores SettingsStore.lightsLevel. Any other
        // value changes no light.
        switch (mode)
        {
            case 1:
                DeviceControl.setLights(0, 0);
                break;

            case 0:
                DeviceControl.setLights(0, SettingsStore.lightsLevel);
        }
    }
}
