import javax.microedition.lcdui.Font;

/**
 * How ChatView lays out rows: the font of the chosen size, the row height and the frame's columns.
 */
public final class ViewConfig {
    public Font font;
    public int lineHeight;
    public int columns = 3;

    public ViewConfig() {
        // Size 4 is the own bitmap font. The system font then falls back to small, and rows take
        // the bitmap font's height.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            SettingsStore.fontSize == 4 ? Font.SIZE_SMALL : SettingsStore.fontSize);
        lineHeight = SettingsStore.fontSize == 4 ? mIRC.plainFont.getHeight() : font.getHeight();
    }
}
