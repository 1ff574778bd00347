import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts mIRC in MicroEmulator's Headless host in this JVM, presses its commands and fields the way
 * a user would, and plays an IRC server on loopback.
 */
final class Phone {
    static File card;

    static void start() throws Exception {
        File home = Files.createTempDirectory("mirc").toFile();
        // Set before Headless starts, so the emulated file system, and with it the record store,
        // sit under a fresh temporary home for each run.
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem");
        // The c and e roots must exist before the emulator starts for the file browser to list
        // them.
        new File(card, "c").mkdirs();
        new File(card, "e").mkdirs();
        // With the system class loader the MIDlet's classes are the test's own, so static fields
        // such as mIRC.mainScreen can be read from here.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "mIRC"});
        // mainScreen stays null until startApp has built the form.
        waitFor(() -> mIRC.mainScreen != null && current() == mIRC.mainScreen);
    }

    /** Starts the MIDlet again, as a phone would after Exit: the record store stays. */
    static void restart() throws Exception {
        Displayable before = mIRC.mainScreen;
        ((mIRC) MIDletBridge.getCurrentMIDlet()).startApp();
        // A new form instance shows that startApp has rebuilt the screen from the record store
        // rather than the old form still being shown.
        waitFor(() -> mIRC.mainScreen != before && current() == mIRC.mainScreen);
    }

    static Displayable current() {
        return mIRC.display.getCurrent();
    }

    /** The chat screen as drawn, 0xRRGGBB a pixel. */
    static int[] screenshot() {
        ThemeConfig chat = (ThemeConfig) current();
        Image image = Image.createImage(chat.getWidth(), chat.getHeight());
        chat.paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Drops the alpha byte so pixels compare against plain 0xRRGGBB values.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries at 20 ms each give about ten seconds before failing.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out; current screen: " + current());
    }

    static void waitForScreen(Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(current()));
    }

    /** Presses the command with this label on the current screen. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        // The command list and listener are private to the emulator's Displayable; the listener is
        // called on the test thread, and the first command with the label wins.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.get(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Presses keys on the current canvas, waiting for each screen the key leads to. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            waitForScreen(Canvas.class);
            Canvas canvas = (Canvas) current();
            // Any other canvas fails the cast.
            if (canvas instanceof ColourPickerCanvas) ((ColourPickerCanvas) canvas).keyPressed(code);
            else ((GridPickerCanvas) canvas).keyPressed(code);
        }
    }

    static Item item(String label) {
        Form form = mIRC.mainScreen;
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) return form.get(i);
        }
        throw new AssertionError("no item " + label);
    }

    /** Chooses an entry of a choice group on the main form, as a user's selection does. */
    static void choose(String label, int index) throws Exception {
        ChoiceGroup choice = (ChoiceGroup) item(label);
        choice.setSelectedIndex(index, true);
        // setSelectedIndex does not notify the form, so the listener is called here as a user's
        // selection would call it.
        Field listener = Form.class.getDeclaredField("itemStateListener");
        listener.setAccessible(true);
        ((ItemStateListener) listener.get(mIRC.mainScreen)).itemStateChanged(choice);
    }

    /** Fires the item command of a main form field. */
    static void itemCommand(String label, Command command) throws Exception {
        Field listener = Item.class.getDeclaredField("commandListener");
        listener.setAccessible(true);
        ((ItemCommandListener) listener.get(item(label))).commandAction(command, item(label));
    }

    static void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    static TextBox messageBox() throws Exception {
        waitForScreen(TextBox.class);
        return (TextBox) current();
    }

    /** Connects as "tester" to a new server, which refuses the nick, pings and puts the client in #test. */
    static Server joined() throws Exception {
        Server server = new Server().connect("tester");
        assertEquals("NICK tester", server.read());
        assertEquals("USER mirc 0 * :mIRC user", server.read());
        // The 433 reply makes the client register again with the alternative nick.
        server.send(":irc 433 * tester :Nickname is already in use");
        assertEquals("NICK tester_", server.read());
        server.send("PING :abc");
        assertEquals("PONG :abc", server.read());
        server.send(":tester_!u@h JOIN :#test");
        return server;
    }

    /** Once the server has its PONG, the lines sent before the PING are on the chat screen. */
    static void sync(Server server) throws Exception {
        // Lines are handled in the order they arrive, so the reply comes only after everything
        // sent before it.
        server.send("PING :sync");
        assertEquals("PONG :sync", server.read());
    }

    static void quit(Server server) throws Exception {
        waitForScreen(ThemeConfig.class);
        press("Quit");
        // The client quits with an empty message.
        assertEquals("QUIT :", server.read());
        waitFor(() -> current() == mIRC.mainScreen);
    }

    /** An IRC server on loopback that one client connects to. */
    static final class Server implements AutoCloseable {
        /**
         * Backlog of one, since only one client connects.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client;
        BufferedReader in;
        OutputStream out;

        Server() throws Exception {
            // accept fails after ten seconds if the client never connects.
            socket.setSoTimeout(10000);
        }

        /** Fills the main form for this server, presses Connect and reads the registration. */
        Server connect(String nick) throws Exception {
            type("Server", "127.0.0.1");
            type("Port", String.valueOf(socket.getLocalPort()));
            type("Nick", nick);
            type("Alt nick", nick + "_");
            press("Connect");
            client = socket.accept();
            client.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(client.getInputStream(), "windows-1251"));
            out = client.getOutputStream();
            waitForScreen(ThemeConfig.class);
            return this;
        }

        String read() throws Exception {
            return in.readLine();
        }

        void send(String line) throws Exception {
            out.write((line + "\r\n").getBytes("windows-1251"));
            out.flush();
        }

        public void close() throws Exception {
            // client is null when connect never got as far as accept.
            if (client != null) client.close();
            socket.close();
        }
    }
}
