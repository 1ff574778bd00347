/*
 * Drives the main form of the MIDlet through the Phone helper: it checks the default field values,
 * saves, chooses and deletes profiles, persists settings, and edits a colour field through its
 * colour editor. The phone is started once for the class, and each restart reruns the MIDlet on
 * the same record store, so the assertions after a restart read back what the form saved. The
 * profile test ends by deleting every profile it made, leaving the Profile group empty again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainFormTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Casts to TextField, so the label must name a text field; an unknown label fails inside
     * Phone.item with an AssertionError.
     */
    private static String text(String label) {
        return ((TextField) Phone.item(label)).getString();
    }

    @Test
    public void startShowsTheMainFormWithTheDefaultProfile() {
        assertEquals(0, ((ChoiceGroup) Phone.item("Profile")).size());
        assertEquals("6667", text("Port"));
        assertEquals("mirc", text("Ident"));
        assertEquals("250,250,250", text("Background"));
    }

    @Test
    public void profilesAreSavedChosenAndDeletedAcrossRestarts() throws Exception {
        Phone.type("Name", "home");
        Phone.type("Server", "irc.home");
        Phone.type("Charset", "UTF-8");
        Phone.press("Save");
        Phone.type("Name", "work");
        Phone.type("Server", "irc.work");
        // New stores the work fields as a second profile; after the restart, work is expected both
        // in the list and as the selection.
        Phone.press("New");
        Phone.restart();
        ChoiceGroup profiles = (ChoiceGroup) Phone.item("Profile");
        assertEquals(2, profiles.size());
        assertEquals("work", profiles.getString(profiles.getSelectedIndex()));
        assertEquals("irc.work", text("Server"));

        // choose also fires the form's item state listener, and that is what loads the profile's
        // stored fields into the form.
        Phone.choose("Profile", 0);
        assertEquals("irc.home", text("Server"));
        assertEquals("UTF-8", text("Charset"));
        Phone.type("Nick", "me");
        Phone.press("Save");
        // Delete removes the chosen profile, home, so only work is left after the restart.
        Phone.press("Delete");
        Phone.restart();
        profiles = (ChoiceGroup) Phone.item("Profile");
        assertEquals(1, profiles.size());
        assertEquals("work", profiles.getString(0));
        assertEquals("irc.work", text("Server"));
        Phone.press("Delete");
        Phone.restart();
        assertEquals(0, ((ChoiceGroup) Phone.item("Profile")).size());
    }

    @Test
    public void settingsAreSavedAcrossRestarts() throws Exception {
        Phone.type("Highlight", "1,2,3");
        Phone.choose("Font size", 3);
        Phone.choose("Touch", 2);
        // Each call sets one flag of the multiple choice group: indexes 0 and 2 end up on, and
        // index 1 stays off.
        Phone.choose("Options", 0);
        Phone.choose("Options", 2);
        Phone.press("Save");
        Phone.restart();
        assertEquals("1,2,3", text("Highlight"));
        assertEquals(3, ((ChoiceGroup) Phone.item("Font size")).getSelectedIndex());
        assertEquals(2, ((ChoiceGroup) Phone.item("Touch")).getSelectedIndex());
        boolean[] options = new boolean[3];
        ((ChoiceGroup) Phone.item("Options")).getSelectedFlags(options);
        assertArrayEquals(new boolean[] {true, false, true}, options);
        // Font size index 3 is stored as fontSize 4, and Options flag 2 becomes lightsEnabled.
        assertEquals(4, SettingsStore.fontSize);
        assertTrue(SettingsStore.lightsEnabled);
    }

    @Test
    public void aColourFieldOpensTheColourEditorAndFireReturnsTheEditedColour() throws Exception {
        Phone.type("Foreground", "10,20,30");
        // Calls the field's ItemCommandListener directly, which is the same path a user's item
        // command takes.
        Phone.itemCommand("Foreground", mIRC.cmdForeground);
        Phone.waitForScreen(ColourEditorCanvas.class);
        ColourEditorCanvas editor = (ColourEditorCanvas) Phone.current();
        editor.keyPressed(editor.getKeyCode(Canvas.RIGHT)); // the green channel
        // UP raises the green channel by one, from 20 to 21, which is why the form is expected to
        // read "10,21,30".
        editor.keyPressed(editor.getKeyCode(Canvas.UP));
        // KEY_NUM5 confirms the edit, and the editor then returns to the main screen with the new
        // colour.
        editor.keyPressed(Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.current() == mIRC.mainScreen);
        assertEquals("10,21,30", text("Foreground"));
    }
}
