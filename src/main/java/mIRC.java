import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: splash, the main form with profiles and settings, the connection and the message box.
 */
public final class mIRC extends MIDlet implements CommandListener, ItemStateListener {

    public static Display display;
    public static Form mainScreen;
    public static LocalizedStrings strings = new LocalizedStrings("/strings.txt");
    public static BitmapFont plainFont;
    public static BitmapFont boldFont;
    public static BitmapFont activeFont;

    /** Item commands of the four colour fields */
    static Command cmdHighlight = new Command("Edit", Command.ITEM, 1);
    static Command cmdForeground = new Command("Edit", Command.ITEM, 1);
    static Command cmdBackground = new Command("Edit", Command.ITEM, 1);
    static Command cmdNickColour = new Command("Edit", Command.ITEM, 1);

    /** Font sizes offered, as SettingsStore.fontSize: small, medium, large, own font */
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, 4};

    private static OutputStream out;
    private static boolean soundsLoaded;

    public Font uiFont;
    private ThemeConfig chat;
    private StreamConnection connection;
    private String currentNick;
    private String channel = "";

    private ChoiceGroup profiles;
    private TextField nameField, serverField, portField, nickField, altNickField, realNameField;
    private TextField identField, passwordField, charsetField, quitField;
    private TextField highlightField, foregroundField, backgroundField, nickColourField;
    private ChoiceGroup fontChoice, touchChoice, optionChoice;
    private TextBox messageBox;

    private final Command connectCommand = new Command("Connect", Command.SCREEN, 1);
    private final Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private final Command newCommand = new Command("New", Command.SCREEN, 3);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 5);
    private final Command sendCommand = new Command("Send", Command.OK, 1);
    private final Command colourCommand = new Command("Colour", Command.SCREEN, 2);
    private final Command smilesCommand = new Command("Smiles", Command.SCREEN, 3);
    private final Command backCommand = new Command("Back", Command.BACK, 4);

    protected void startApp() {
        display = Display.getDisplay(this);
        ProgressCanvas splash = new ProgressCanvas(SettingsStore.readBarValue());
        display.setCurrent(splash);
        splash.start();
        SettingsStore.loadConfig();
        try {
            plainFont = new BitmapFont("/font.png", 6);
            boldFont = new BitmapFont("/fontb.png", 7);
        } catch (IOException e) {
            e.printStackTrace();
        }
        activeFont = plainFont;
        loadSounds();
        buildMainScreen();
        SettingsStore.saveBarValue(splash.stopWorker());
        display.setCurrent(mainScreen);
    }

    /** With Sound on, loads the three sounds once: at the start, or at Connect after Sound is switched on. */
    private static void loadSounds() {
        if (!SettingsStore.soundEnabled || soundsLoaded) return;
        MediaFeedback.loadInfoSound();
        MediaFeedback.loadActionSound();
        MediaFeedback.loadMessageSound();
        soundsLoaded = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    private void buildMainScreen() {
        mainScreen = new Form("mIRC");
        profiles = new ChoiceGroup("Profile", Choice.POPUP);
        mainScreen.append(profiles);
        nameField = field("Name", TextField.ANY);
        serverField = field("Server", TextField.ANY);
        portField = field("Port", TextField.NUMERIC);
        nickField = field("Nick", TextField.ANY);
        altNickField = field("Alt nick", TextField.ANY);
        realNameField = field("Real name", TextField.ANY);
        identField = field("Ident", TextField.ANY);
        passwordField = field("Password", TextField.PASSWORD);
        charsetField = field("Charset", TextField.ANY);
        quitField = field("Quit message", TextField.ANY);
        MenuCommandListener colourEditor = new MenuCommandListener(this);
        highlightField = colourField("Highlight", cmdHighlight, colourEditor);
        foregroundField = colourField("Foreground", cmdForeground, colourEditor);
        backgroundField = colourField("Background", cmdBackground, colourEditor);
        nickColourField = colourField("Nick colour", cmdNickColour, colourEditor);
        fontChoice = new ChoiceGroup("Font size", Choice.EXCLUSIVE,
            new String[] {"Small", "Medium", "Large", "Own font"}, null);
        mainScreen.append(fontChoice);
        if (StringUtil.hasTouchScreen()) {
            touchChoice = new ChoiceGroup("Touch", Choice.EXCLUSIVE, new String[] {"Off", "On", "Frame"}, null);
            mainScreen.append(touchChoice);
        }
        optionChoice = new ChoiceGroup("Options", Choice.MULTIPLE,
            new String[] {"Sound", "Vibrate", "Lights"}, null);
        mainScreen.append(optionChoice);
        mainScreen.addCommand(connectCommand);
        mainScreen.addCommand(saveCommand);
        mainScreen.addCommand(newCommand);
        mainScreen.addCommand(deleteCommand);
        mainScreen.addCommand(exitCommand);
        mainScreen.setCommandListener(this);
        mainScreen.setItemStateListener(this);
        listProfiles();
        fillForm();
    }

    private TextField field(String label, int constraints) {
        TextField field = new TextField(label, "", 64, constraints);
        mainScreen.append(field);
        return field;
    }

    private TextField colourField(String label, Command edit, MenuCommandListener listener) {
        TextField field = field(label, TextField.ANY);
        field.setDefaultCommand(edit);
        field.setItemCommandListener(listener);
        return field;
    }

    static TextField highlightField(mIRC irc) {
        return irc.highlightField;
    }

    static TextField foregroundField(mIRC irc) {
        return irc.foregroundField;
    }

    static TextField backgroundField(mIRC irc) {
        return irc.backgroundField;
    }

    static TextField nickColourField(mIRC irc) {
        return irc.nickColourField;
    }

    private void listProfiles() {
        String[] names = SettingsStore.loadProfileNames();
        profiles.deleteAll();
        for (int i = 0; i < names.length; i++) profiles.append(names[i], null);
        if (SettingsStore.selectedIndex >= 0) profiles.setSelectedIndex(SettingsStore.selectedIndex, true);
    }

    private void fillForm() {
        nameField.setString(SettingsStore.appName);
        serverField.setString(SettingsStore.server);
        portField.setString(String.valueOf(SettingsStore.port));
        nickField.setString(SettingsStore.nick);
        altNickField.setString(SettingsStore.altNick);
        realNameField.setString(SettingsStore.realName);
        identField.setString(SettingsStore.ident);
        passwordField.setString(SettingsStore.password);
        charsetField.setString(SettingsStore.charset);
        quitField.setString(SettingsStore.quitMessage);
        highlightField.setString(SettingsStore.colorHighlight);
        foregroundField.setString(SettingsStore.colorForeground);
        backgroundField.setString(SettingsStore.colorBackground);
        nickColourField.setString(SettingsStore.colorNick);
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (FONT_SIZES[i] == SettingsStore.fontSize) fontChoice.setSelectedIndex(i, true);
        }
        if (touchChoice != null) touchChoice.setSelectedIndex(SettingsStore.touchMode, true);
        optionChoice.setSelectedFlags(new boolean[] {SettingsStore.soundEnabled,
            SettingsStore.vibrateOnHighlight, SettingsStore.lightsEnabled});
    }

    private void readForm() {
        SettingsStore.appName = nameField.getString();
        SettingsStore.server = serverField.getString();
        SettingsStore.port = StringUtil.parseInt(portField.getString());
        SettingsStore.nick = nickField.getString();
        SettingsStore.altNick = altNickField.getString();
        SettingsStore.realName = realNameField.getString();
        SettingsStore.ident = identField.getString();
        SettingsStore.password = passwordField.getString();
        SettingsStore.charset = charsetField.getString();
        SettingsStore.quitMessage = quitField.getString();
        SettingsStore.colorHighlight = highlightField.getString();
        SettingsStore.colorForeground = foregroundField.getString();
        SettingsStore.colorBackground = backgroundField.getString();
        SettingsStore.colorNick = nickColourField.getString();
        SettingsStore.fontSize = FONT_SIZES[fontChoice.getSelectedIndex()];
        if (touchChoice != null) SettingsStore.touchMode = touchChoice.getSelectedIndex();
        SettingsStore.soundEnabled = optionChoice.isSelected(0);
        SettingsStore.vibrateOnHighlight = optionChoice.isSelected(1);
        SettingsStore.lightsEnabled = optionChoice.isSelected(2);
    }

    /** A profile chosen from the list is loaded into the form. */
    public void itemStateChanged(Item item) {
        if (item != profiles) return;
        SettingsStore.selectedIndex = profiles.getSelectedIndex();
        SettingsStore.saveSelectedIndex();
        SettingsStore.loadProfile(SettingsStore.selectedIndex);
        fillForm();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == connectCommand) {
            readForm();
            loadSounds();
            chat = new ThemeConfig(this);
            display.setCurrent(chat);
            new Thread(new ConnectTask(this)).start();
        } else if (c == saveCommand || c == newCommand) {
            readForm();
            if (c == newCommand || SettingsStore.selectedIndex < 0) {
                SettingsStore.selectedIndex = profiles.size();
                SettingsStore.addProfile();
                SettingsStore.saveSelectedIndex();
            } else {
                SettingsStore.saveProfile(SettingsStore.selectedIndex);
            }
            SettingsStore.saveSettings();
            listProfiles();
        } else if (c == deleteCommand && SettingsStore.selectedIndex >= 0) {
            SettingsStore.deleteProfile(SettingsStore.selectedIndex);
            SettingsStore.saveSelectedIndex();
            SettingsStore.loadProfile(SettingsStore.selectedIndex);
            listProfiles();
            fillForm();
        } else if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == sendCommand) {
            chat.message = "";
            display.setCurrent(chat);
            send(messageBox.getString());
        } else if (c == colourCommand) {
            chat.message = messageBox.getString();
            display.setCurrent(new ColourPickerCanvas(chat, chat.getWidth(), chat.getHeight()));
        } else if (c == smilesCommand) {
            chat.message = messageBox.getString();
            display.setCurrent(new GridPickerCanvas(chat, chat.getWidth(), chat.getHeight()));
        } else if (c == backCommand) {
            chat.message = messageBox.getString();
            display.setCurrent(chat);
        }
    }

    /** Opens the message box on the message being written. */
    public void show(String text) {
        if (messageBox == null) {
            messageBox = new TextBox("Message", "", 512, TextField.ANY);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(colourCommand);
            messageBox.addCommand(smilesCommand);
            messageBox.addCommand(backCommand);
            messageBox.setCommandListener(this);
        }
        messageBox.setString(text);
        display.setCurrent(messageBox);
    }

    /** Sends what was written: "/COMMAND args" raw, other text to the channel. */
    private void send(String text) {
        String[] lines = StringUtil.split(toCodes(text), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0) continue;
            if (line.toLowerCase().startsWith("/dcc send ")) {
                new Thread(new DccTransfer(line.substring(10).trim(), display, chat)).start();
            } else if (line.startsWith("/")) {
                sendRaw(line.substring(1));
            } else {
                sendRaw("PRIVMSG " + channel + " :" + line);
                chat.addLine(formatMessage(currentNick, line));
            }
        }
    }

    /** %b% %c% %u% %i% %o% become IRC codes, %n% a new line. */
    private static String toCodes(String text) {
        String[] tokens = {"%b%", "%c%", "%u%", "%i%", "%o%", "%n%"};
        String codes = "\u0002\u0003\u001f\u0016\u000f\n";
        for (int i = 0; i < tokens.length; i++) {
            text = StringUtil.replaceToken(text, tokens[i], codes.substring(i, i + 1));
        }
        return text;
    }

    /** Opens the server of the profile, registers and shows every line until the connection ends. */
    public void connect() throws IOException {
        connection = (StreamConnection) Connector.open("socket://" + SettingsStore.server + ":" + SettingsStore.port);
        InputStream in = connection.openInputStream();
        out = connection.openOutputStream();
        currentNick = SettingsStore.nick;
        if (SettingsStore.password.length() > 0) sendRaw("PASS " + SettingsStore.password);
        sendRaw("NICK " + currentNick);
        sendRaw("USER " + SettingsStore.ident + " 0 * :" + SettingsStore.realName);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                receive(new String(line.toByteArray(), SettingsStore.charset));
                line.reset();
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }

    private void receive(String line) {
        if (line.startsWith("PING")) {
            sendRaw("PONG" + line.substring(4));
            return;
        }
        String[] words = StringUtil.split(line, " ");
        String from = line.startsWith(":") ? words[0].substring(1) : "";
        String nick = from.indexOf('!') > 0 ? from.substring(0, from.indexOf('!')) : from;
        String command = words.length > 1 ? words[1] : "";
        int colon = line.indexOf(" :");
        String text = colon < 0 ? "" : line.substring(colon + 2);
        if (command.equals("433") && !currentNick.equals(SettingsStore.altNick)) {
            currentNick = SettingsStore.altNick;
            sendRaw("NICK " + currentNick);
        } else if (command.equals("JOIN") && nick.equals(currentNick)) {
            channel = text.length() > 0 ? text : words[2];
        } else if (command.equals("NOTICE") && SettingsStore.soundEnabled) {
            MediaFeedback.playInfo();
        } else if (command.equals("PRIVMSG") && words.length > 2) {
            privateMessage(nick, words[2], text);
            return;
        }
        chat.addLine(line);
    }

    private void privateMessage(String nick, String target, String text) {
        if (text.startsWith("\u0001ACTION ")) {
            if (SettingsStore.soundEnabled) MediaFeedback.playAction();
            String action = text.substring(8, text.length() - (text.endsWith("\u0001") ? 1 : 0));
            chat.addLine(StringUtil.replaceToken(StringUtil.replaceToken(toCodes(SettingsStore.ctcpFormat),
                "%nick%", nick), "%s0-%", action));
            return;
        }
        if (text.startsWith("\u0001DCC SEND ")) {
            try {
                String[] offer = StringUtil.split(text.substring(10, text.length() - 1), " ");
                new DccTransfer(display, offer[0], Long.parseLong(offer[1]), offer[2],
                    StringUtil.parseInt(offer[3]), nick, chat);
                return;
            } catch (IndexOutOfBoundsException e) {
                // a short offer is shown as a message
            } catch (NumberFormatException e) {
                // so is one whose address is not a number
            }
        }
        if (target.equals(currentNick)) {
            if (SettingsStore.soundEnabled) MediaFeedback.playMessage();
        } else if (SettingsStore.vibrateOnHighlight && text.indexOf(currentNick) >= 0) {
            MediaFeedback.vibrate();
        }
        chat.addLine(formatMessage(nick, text));
    }

    /** A message as the chat shows it, through SettingsStore.messageFormat. */
    private static String formatMessage(String nick, String text) {
        return toCodes(StringUtil.replaceToken(SettingsStore.messageFormat, "%nick%", nick)) + text;
    }

    /** Writes a line to the server, in the profile charset. */
    public static synchronized void sendRaw(String line) {
        try {
            out.write((line + "\r\n").getBytes(SettingsStore.charset));
            out.flush();
        } catch (IOException e) {
            showError(e, display, display.getCurrent());
        }
    }

    /** Says QUIT with the quit message and goes back to the main form. */
    void quit() {
        sendRaw("QUIT :" + SettingsStore.quitMessage);
        try {
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        display.setCurrent(mainScreen);
    }

    public static void showError(Exception e, Display display, Displayable next) {
        display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR), next);
    }

    public static String getDefaultRealName() {
        return strings.lookup("RealName");
    }

    public static String getDefaultIdent() {
        return strings.lookup("Ident");
    }
}
