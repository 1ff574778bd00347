import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static ThemeConfig chat() throws Exception {
        Phone.waitForScreen(ThemeConfig.class);
        return (ThemeConfig) Phone.current();
    }

    private static TextBox messageBox() throws Exception {
        Phone.waitForScreen(TextBox.class);
        return (TextBox) Phone.current();
    }

    /** Presses keys on the current canvas, waiting for each screen the key leads to. */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.waitForScreen(Canvas.class);
            Canvas canvas = (Canvas) Phone.current();
            if (canvas instanceof ColourPickerCanvas) ((ColourPickerCanvas) canvas).keyPressed(code);
            else ((GridPickerCanvas) canvas).keyPressed(code);
        }
    }

    private static Phone.Server joined() throws Exception {
        Phone.Server server = new Phone.Server().connect("tester");
        assertEquals("NICK tester", server.read());
        assertEquals("USER mirc 0 * :mIRC user", server.read());
        server.send(":irc 433 * tester :Nickname is already in use");
        assertEquals("NICK tester_", server.read());
        server.send("PING :abc");
        assertEquals("PONG :abc", server.read());
        server.send(":tester_!u@h JOIN :#test");
        return server;
    }

    /** Once the server has its PONG, the lines sent before the PING are on the chat screen. */
    static void sync(Phone.Server server) throws Exception {
        server.send("PING :sync");
        assertEquals("PONG :sync", server.read());
    }

    private static void quit(Phone.Server server) throws Exception {
        chat();
        Phone.press("Quit");
        assertEquals("QUIT :", server.read());
        Phone.waitFor(() -> Phone.current() == mIRC.mainScreen);
    }

    @Test
    public void connectRegistersThenSendsTextAndRawCommands() throws Exception {
        try (Phone.Server server = joined()) {
            Phone.press("Write");
            messageBox().setString("hello %b%world%o%%n%/JOIN #other");
            Phone.press("Send");
            assertEquals("PRIVMSG #test :hello \u0002world\u000f", server.read());
            assertEquals("JOIN #other", server.read());
            quit(server);
        }
    }

    @Test
    public void copyTurnsTheStylesOfTheSelectedLineBackIntoCodes() throws Exception {
        try (Phone.Server server = joined()) {
            server.send(":bob!u@h PRIVMSG #test :\u0002bold\u0002 \u001funder\u001f and \u000304,08red\u0003 plain");
            sync(server);
            Phone.press("Copy");
            assertEquals("%c%01bob : %b%bold%b% %u%under%u% and %c%04,08red%c%01,00 plain%c%",
                messageBox().getString());
            Phone.press("Send");
            assertEquals("PRIVMSG #test :\u000301bob : \u0002bold\u0002 \u001funder\u001f and \u000304,08red\u000301,00 plain\u0003",
                server.read());
            quit(server);
        }
    }

    @Test
    public void colourAndSmileyCodesAreAddedToTheMessage() throws Exception {
        try (Phone.Server server = joined()) {
            Phone.press("Write");
            messageBox().setString("hi ");
            Phone.press("Colour");
            keys(54, 54, 54, 54, 53, 54, 56, 56, 53);
            assertEquals("hi %c%04,08", messageBox().getString());
            Phone.press("Smiles");
            keys(54, 53);
            assertEquals("hi %c%04,08:(", messageBox().getString());
            Phone.press("Send");
            assertEquals("PRIVMSG #test :hi \u000304,08:(", server.read());
            quit(server);
        }
    }

    @Test
    public void aLongLineWrapsAndIsCopiedWholeWithUtf8TextReadBack() throws Exception {
        try (Phone.Server server = joined()) {
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < 40; i++) words.append(" word").append(i);
            server.out.write((":bob!u@h PRIVMSG #test :\u043f\u0440\u0438\u0432\u0435\u0442" + words + "\r\n").getBytes("UTF-8"));
            sync(server);
            Phone.press("Copy");
            assertEquals("%c%01bob : \u043f\u0440\u0438\u0432\u0435\u0442" + words + "%c%", messageBox().getString());
            Phone.press("Back");
            quit(server);
        }
    }
}
