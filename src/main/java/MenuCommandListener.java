/*
 * Maps four item commands to the colour editor. Each one opens a new ColourEditorCanvas on the
 * matching text field of the client and makes it current. The editor later writes the chosen
 * "r,g,b" back into that field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class MenuCommandListener implements ItemCommandListener
{

    private final mIRC irc;

    MenuCommandListener(mIRC client)
    {
        this.irc = client;
    }

    public final void commandAction(Command command, Item item)
    {
        // Commands are compared by reference in separate ifs, so a command that matches none of
        // the four does nothing. The editor's channel selection is static and carries over between
        // fields, while its values are re-read from each field.
        if (command == mIRC.cmdHighlight)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.highlightField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdForeground)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.foregroundField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdBackground)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.backgroundField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdNickColour)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.nickColourField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }
    }
}
