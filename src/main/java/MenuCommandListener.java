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
        if (command == mIRC.cmdFirst)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.firstField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdSecond)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.secondField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdThird)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.thirdField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }

        if (command == mIRC.cmdFourth)
        {
            ColourEditorCanvas editorCanvas = new ColourEditorCanvas(
                mIRC.fourthField(this.irc));
            mIRC.display.setCurrent(editorCanvas);
        }
    }
}
