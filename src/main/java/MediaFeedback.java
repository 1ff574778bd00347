import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaFeedback
{
    private static Player firstPlayer;
    private static Player secondPlayer;
    private static Player thirdPlayer;
    private static VolumeControl firstVolume;
    private static VolumeControl secondVolume;
    private static VolumeControl thirdVolume;
    public static int lightsMode = 0;

    public static void vibrate()
    {
        mIRC.display.vibrate(SettingsStore.vibrateDuration);
    }

    public static void loadFirstSound()
    {
        try
        {
            (firstPlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.infoSound).toString()),
                    "audio/mpeg")).realize();
            firstPlayer.prefetch();
            (firstVolume = (VolumeControl)firstPlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            firstPlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void loadThirdSound()
    {
        try
        {
            (thirdPlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.messageSound).toString()),
                    "audio/mpeg")).realize();
            thirdPlayer.prefetch();
            (thirdVolume = (VolumeControl)thirdPlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            thirdPlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void loadSecondSound()
    {
        try
        {
            (secondPlayer = Manager.createPlayer(
                "audio/mpeg".getClass().getResourceAsStream(new StringBuffer()
                        .append("/sounds/").append(SettingsStore.actionSound).toString()),
                    "audio/mpeg")).realize();
            secondPlayer.prefetch();
            (secondVolume = (VolumeControl)secondPlayer.getControl("VolumeControl"))
                .setLevel(SettingsStore.soundVolume);
            secondPlayer.setLoopCount(1);
        }
        catch (Exception exception)
        {
        }
    }

    public static void playFirst()
    {
        try
        {
            firstPlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void playThird()
    {
        try
        {
            thirdPlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void playSecond()
    {
        try
        {
            secondPlayer.start();
        }
        catch (MediaException mediaException)
        {
        }
    }

    public static void setLights(int mode)
    {
        lightsMode = mode;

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
