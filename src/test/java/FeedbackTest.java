import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class FeedbackTest {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A player that notes its start, in place of one of MediaFeedback's. */
    private static void record(String player, String sound) throws Exception {
        set(MediaFeedback.class, player, Proxy.newProxyInstance(Player.class.getClassLoader(),
            new Class<?>[] {Player.class}, (proxy, method, args) -> {
                if (method.getName().equals("start")) events.add(sound);
                return null;
            }));
    }

    /** The emulated phone, noting each vibration. */
    private static void recordVibration() throws Exception {
        Device device = DeviceFactory.getDevice();
        set(DeviceFactory.class, "device", Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[] {Device.class}, (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) events.add("vibrate " + args[0]);
                return method.invoke(device, args);
            }));
    }

    private static void options(boolean sound, boolean vibrate, boolean lights) throws Exception {
        ((ChoiceGroup) Phone.item("Options")).setSelectedFlags(new boolean[] {sound, vibrate, lights});
        Phone.press("Save");
    }

    private static ThemeConfig chat() {
        return (ThemeConfig) Phone.current();
    }

    @Test
    public void chatEventsPlayTheirSoundsAndALineNamingTheUserVibrates() throws Exception {
        options(true, true, false);
        try (Phone.Server server = Phone.joined()) {
            assertNotNull(get(MediaFeedback.class, "infoPlayer"));
            server.send(":irc NOTICE tester_ :the placeholder sounds play without breaking the chat");
            Phone.sync(server);
            record("infoPlayer", "info");
            record("actionPlayer", "action");
            record("messagePlayer", "message");
            recordVibration();
            server.send(":irc NOTICE tester_ :notice");
            server.send(":bob!u@h PRIVMSG #test :\u0001ACTION waves\u0001");
            server.send(":bob!u@h PRIVMSG tester_ :private");
            server.send(":bob!u@h PRIVMSG #test :hello tester_");
            server.send(":bob!u@h PRIVMSG #test :hello all");
            Phone.sync(server);
            assertEquals(Arrays.asList("info", "action", "message", "vibrate 1000"), events);
            Phone.press("Copy");
            assertEquals("%c%01bob : hello all%c%", Phone.messageBox().getString());
            Phone.press("Back");
            Phone.quit(server);
        }
    }

    @Test
    public void lightsGoOffAfterTheTimeoutOnlyWhenLightsIsOnAndAKeyTurnsThemOn() throws Exception {
        options(false, false, true);
        SettingsStore.lightsTimeout = 1;
        try (Phone.Server server = Phone.joined()) {
            Thread.sleep(500);
            assertEquals(0, MediaFeedback.lightsMode);
            Thread.sleep(2000);
            assertEquals(1, MediaFeedback.lightsMode);
            chat().keyPressed(chat().getKeyCode(Canvas.UP));
            assertEquals(0, MediaFeedback.lightsMode);
            Phone.quit(server);
        }
        options(false, false, false);
        try (Phone.Server server = Phone.joined()) {
            Thread.sleep(2500);
            assertEquals(0, MediaFeedback.lightsMode);
            Phone.quit(server);
        }
    }

    @Test
    public void theOwnFontDrawsChatTextAsGlyphCellsOfTheSheet() throws Exception {
        ((ChoiceGroup) Phone.item("Font size")).setSelectedIndex(3, true);
        Phone.press("Save");
        try (Phone.Server server = Phone.joined()) {
            server.send(":bob!u@h PRIVMSG #test :\u000304,01WWWW");
            Phone.sync(server);
            int[] pixels = Phone.screenshot();
            int width = chat().getWidth();
            int first = 0;
            while (pixels[first] != 0xFF0000) first++;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 5; x++) assertEquals(0xFF0000, pixels[first + y * width + x]);
            }
            assertTrue(pixels[first + 5] != 0xFF0000);
            assertEquals(0xFF0000, pixels[first + 6]);
            Phone.press("Write");
            Phone.messageBox();
            Phone.press("Smiles");
            Phone.keys(54, 53);
            assertEquals(":(", Phone.messageBox().getString());
            Phone.press("Send");
            assertEquals("PRIVMSG #test ::(", server.read());
            Phone.quit(server);
        }
        ((ChoiceGroup) Phone.item("Font size")).setSelectedIndex(1, true);
        Phone.press("Save");
    }

    @Test
    public void touchModeTwoDrawsTheFrameAndADragOnTheScrollBarScrolls() throws Exception {
        ((ChoiceGroup) Phone.item("Touch")).setSelectedIndex(2, true);
        Phone.press("Save");
        try (Phone.Server server = Phone.joined()) {
            Phone.sync(server);
            chat().pointerDragged(chat().getWidth() - 1, chat().getHeight() / 2);
            for (int i = 0; i < 40; i++) server.send(":bob!u@h PRIVMSG #test :line " + i);
            Phone.sync(server);
            assertEquals(0xB4B4FF, Phone.screenshot()[1]);
            chat().pointerDragged(chat().getWidth() - 1, 0);
            Phone.press("Copy");
            assertTrue(Phone.messageBox().getString().contains("433"));
            Phone.press("Back");
            Phone.quit(server);
        }
    }
}
