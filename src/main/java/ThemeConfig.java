/*
 * A Canvas that shows ChatView rows over a fill of the profile's background colour and holds the
 * message being written for the message box in mIRC. addLine turns a line with mIRC codes into
 * pieces, each led by one style char, and hands them to the view. Keys and touches on the scroll
 * bar strip move the view. Every use of the view locks it, so adding a line cannot interleave with
 * painting, resizing or scrolling. The static fields are shared state: scrollAreaHeight follows
 * sizeChanged, and lastActivity is reset on keys while the lights timer runs.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The chat screen: ChatView over the theme's background, and the message being written.
 */
public final class ThemeConfig extends Canvas implements CommandListener {

    /** ChatView draws its touch frame */
    static boolean showGrid;
    /** Gap above and below ChatView's scroll bar */
    static int scrollMargin;
    /** Height of the screen the scroll bar runs along */
    static int scrollAreaHeight;
    /** Time of the last key, for the lights */
    private static long lastActivity;

    /** Style char of plain text: black on white */
    private static final int PLAIN = 0x01;

    private final mIRC irc;
    private final ViewConfig config = new ViewConfig();
    private final ChatView view;
    private Timer lightsTimer;
    /**
     * Set by mIRC from the message box before the chat or a picker is shown, and grown by
     * appendToMessage and by Copy.
     */
    String message = "";

    private final Command writeCommand = new Command("Write", Command.SCREEN, 1);
    private final Command copyCommand = new Command("Copy", Command.SCREEN, 2);
    private final Command filesCommand = new Command("Files", Command.SCREEN, 3);
    private final Command quitCommand = new Command("Quit", Command.EXIT, 4);

    public ThemeConfig(mIRC irc) {
        this.irc = irc;
        irc.uiFont = config.font;
        showGrid = SettingsStore.touchMode == 2;
        scrollAreaHeight = getHeight();
        view = new ChatView(config, getWidth(), getHeight(), 0, getHeight() - config.lineHeight, 0, true);
        addCommand(writeCommand);
        addCommand(copyCommand);
        addCommand(filesCommand);
        addCommand(quitCommand);
        setCommandListener(this);
        // wakeLights runs before the timer starts, so InactivityTask's first run, one second
        // later, sees a current lastActivity.
        if (SettingsStore.lightsEnabled) {
            wakeLights();
            lightsTimer = new Timer();
            lightsTimer.schedule(new InactivityTask(this), 1000, 1000);
        }
    }

    /**
     * Parses decimal "R,G,B": "255,128,0" gives 0xFF8000, and a part that is not a number counts
     * as 0.
     */
    public static int themeColor(String rgb) {
        String[] parts = StringUtil.split(rgb, ",");
        return StringUtil.parseInt(parts[0]) << 16 | StringUtil.parseInt(parts[1]) << 8
            | StringUtil.parseInt(parts[2]);
    }

    public static long lastActivity() {
        return lastActivity;
    }

    public static void setLastActivity(long time) {
        lastActivity = time;
    }

    /** A key was pressed: the lights come on and the inactivity time starts again. */
    public static void wakeLights() {
        MediaFeedback.setLights(0);
        setLastActivity(System.currentTimeMillis());
    }

    /**
     * These static helpers take the owner to reach its private state; the two colour getters
     * ignore it and read the settings on each call.
     */
    static mIRC getIrc(ThemeConfig owner) {
        return owner.irc;
    }

    static int getPanelColor(ThemeConfig owner) {
        return themeColor(SettingsStore.colorHighlight);
    }

    static int getTextColor(ThemeConfig owner) {
        return themeColor(SettingsStore.colorForeground);
    }

    static String getMessage(ThemeConfig owner) {
        return owner.message;
    }

    /** Adds a code or a smiley to the message being written. */
    static void appendToMessage(ThemeConfig owner, String code) {
        owner.message += code;
    }

    /** Shows a line with mIRC codes as ChatView rows. */
    public void addLine(String text) {
        Vector pieces = new Vector();
        StringBuffer piece = new StringBuffer("\r");
        // Style bits: foreground index in bits 0 to 3, background in bits 4 to 7, then 0x100 for
        // 0x02, 0x200 for 0x16 or 0x1D, and 0x400 for 0x1F. PLAIN is foreground 1 on background 0.
        int style = PLAIN;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int next;
            switch (c) {
                case 0x02: next = style ^ 0x100; break;
                case 0x16: case 0x1D: next = style ^ 0x200; break;
                case 0x1F: next = style ^ 0x400; break;
                case 0x0F: next = PLAIN; break;
                case 0x03:
                    int end = digits(text, i + 1);
                    if (end == i + 1) {
                        // A bare 0x03 resets both colours but keeps the three flag bits.
                        next = style & ~0xFF | PLAIN;
                        break;
                    }
                    next = style & ~0x0F | StringUtil.parseInt(text.substring(i + 1, end)) & 0x0F;
                    i = end - 1;
                    int backEnd = end < text.length() && text.charAt(end) == ',' ? digits(text, end + 1) : end;
                    if (backEnd > end + 1) {
                        i = backEnd - 1;
                        next = next & ~0xF0 | (StringUtil.parseInt(text.substring(end + 1, backEnd)) & 0x0F) << 4;
                    }
                    break;
                default:
                    piece.append(c);
                    continue;
            }
            // a piece ends where the style changes; the first keeps the line's '\r' until text follows it
            if (next != style && piece.length() > (pieces.isEmpty() ? 1 : 0)) {
                pieces.addElement((char) style + piece.toString());
                piece.setLength(0);
            }
            style = next;
        }
        // An empty line still yields one piece: the style char and '\r'.
        if (piece.length() > 0) pieces.addElement((char) style + piece.toString());
        String[] row = new String[pieces.size()];
        pieces.copyInto(row);
        synchronized (view) {
            // The view follows new lines only if it was already showing the end.
            boolean atEnd = view.isAtEnd();
            view.addWrappedLines(row);
            if (atEnd) view.scrollToEnd();
        }
        repaint();
    }

    /** @return the index after up to two digits from the index given */
    private static int digits(String text, int from) {
        int end = from;
        while (end < text.length() && end < from + 2 && Character.isDigit(text.charAt(end))) end++;
        return end;
    }

    protected void paint(Graphics g) {
        g.setColor(themeColor(SettingsStore.colorBackground));
        g.fillRect(0, 0, getWidth(), getHeight());
        synchronized (view) {
            view.paint(g);
        }
    }

    protected void sizeChanged(int w, int h) {
        scrollAreaHeight = h;
        synchronized (view) {
            view.resize(w, h, 0);
        }
    }

    protected void keyPressed(int key) {
        if (SettingsStore.lightsEnabled) wakeLights();
        synchronized (view) {
            switch (getGameAction(key)) {
                case UP: view.scrollLineUp(); break;
                case DOWN: view.scrollLineDown(); break;
                case LEFT: view.pageUp(); break;
                case RIGHT: view.pageDown(); break;
            }
        }
        repaint();
    }

    /**
     * A tap is treated as a drag, so it jumps the view to the tapped point.
     */
    protected void pointerPressed(int x, int y) {
        pointerDragged(x, y);
    }

    /** On the scroll bar, in touch mode, the view follows the pointer. */
    protected void pointerDragged(int x, int y) {
        // Touch mode 0 is Off; only the rightmost strip, one row height wide, scrolls. The y value
        // is clamped to 0 through the height less one row.
        if (SettingsStore.touchMode == 0 || x < getWidth() - config.lineHeight) return;
        synchronized (view) {
            view.scrollToPosition(Math.min(Math.max(y, 0), getHeight() - config.lineHeight));
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == writeCommand) {
            irc.show(message);
        } else if (c == copyCommand) {
            synchronized (view) {
                message += view.getSelectedText(true, false, false);
            }
            irc.show(message);
        } else if (c == filesCommand) {
            // The transfer runs on its own thread so the command handler returns at once.
            new Thread(new DccTransfer(null, mIRC.display, this)).start();
        } else if (c == quitCommand) {
            // The timer is stopped before quitting, so InactivityTask no longer runs.
            if (lightsTimer != null) lightsTimer.cancel();
            irc.quit();
        }
    }
}
