import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void connectRegistersThenSendsTextAndRawCommands() throws Exception {
        try (Phone.Server server = Phone.joined()) {
            Phone.press("Write");
            Phone.messageBox().setString("hello %b%world%o%%n%/JOIN #other");
            Phone.press("Send");
            assertEquals("PRIVMSG #test :hello \u0002world\u000f", server.read());
            assertEquals("JOIN #other", server.read());
            Phone.quit(server);
        }
    }

    @Test
    public void copyTurnsTheStylesOfTheSelectedLineBackIntoCodes() throws Exception {
        try (Phone.Server server = Phone.joined()) {
            server.send(":bob!u@h PRIVMSG #test :\u0002bold\u0002 \u001funder\u001f and \u000304,08red\u0003 plain");
            Phone.sync(server);
            Phone.press("Copy");
            assertEquals("%c%01bob : %b%bold%b% %u%under%u% and %c%04,08red%c%01,00 plain%c%",
                Phone.messageBox().getString());
            Phone.press("Send");
            assertEquals("PRIVMSG #test :\u000301bob : \u0002bold\u0002 \u001funder\u001f and \u000304,08red\u000301,00 plain\u0003",
                server.read());
            Phone.quit(server);
        }
    }

    @Test
    public void colourAndSmileyCodesAreAddedToTheMessage() throws Exception {
        try (Phone.Server server = Phone.joined()) {
            Phone.press("Write");
            Phone.messageBox().setString("hi ");
            Phone.press("Colour");
            Phone.keys(54, 54, 54, 54, 53, 54, 56, 56, 53);
            assertEquals("hi %c%04,08", Phone.messageBox().getString());
            Phone.press("Smiles");
            Phone.keys(54, 53);
            assertEquals("hi %c%04,08:(", Phone.messageBox().getString());
            Phone.press("Send");
            assertEquals("PRIVMSG #test :hi \u000304,08:(", server.read());
            Phone.quit(server);
        }
    }

    @Test
    public void theTextAfterTheNickIsDrawnOnTheNicksWhiteStripNotOnTheBackground() throws Exception {
        Phone.type("Background", "0,0,64");
        try (Phone.Server server = Phone.joined()) {
            server.send(":bob!u@h PRIVMSG #test :hello");
            server.send(":bob!u@h PRIVMSG #test :the selected line");
            Phone.sync(server);
            int[] pixels = Phone.screenshot();
            int width = Phone.current().getWidth();
            int selected = 0;
            while (pixels[selected * width] != 0x0A1E1E) selected++;
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SettingsStore.fontSize);
            assertEquals(0xFFFFFF, pixels[(selected - font.getHeight()) * width + font.stringWidth("bob : hello")]);
            Phone.quit(server);
        }
        Phone.type("Background", "250,250,250");
    }

    @Test
    public void aLongLineWrapsAndIsCopiedWholeWithUtf8TextReadBack() throws Exception {
        try (Phone.Server server = Phone.joined()) {
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < 60; i++) words.append(" word").append(i);
            server.out.write((":bob!u@h PRIVMSG #test :\u043f\u0440\u0438\u0432\u0435\u0442" + words + "\r\n").getBytes("UTF-8"));
            Phone.sync(server);
            Phone.press("Copy");
            String copied = "%c%01bob : \u043f\u0440\u0438\u0432\u0435\u0442" + words + "%c%";
            assertEquals(copied, Phone.messageBox().getString());
            Phone.messageBox().setString("");
            Phone.press("Back");
            // to the top, then a page down onto the line, which runs past the screen to the buffer's end
            Phone.waitForScreen(ThemeConfig.class);
            ThemeConfig chat = (ThemeConfig) Phone.current();
            for (int i = 0; i < 10; i++) chat.keyPressed(chat.getKeyCode(Canvas.LEFT));
            chat.keyPressed(chat.getKeyCode(Canvas.RIGHT));
            Phone.press("Copy");
            assertEquals(copied, Phone.messageBox().getString());
            Phone.press("Back");
            Phone.quit(server);
        }
    }
}
