/*
 * Stand-in for JSR-135's GUIControl, which no registry serves and MicroEmulator 2.0.4 leaves out.
 * Only the member FileBrowser calls. MicroEmulator's players hand out no GUIControl, so FileBrowser
 * shows its Back command instead of a video item.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    Object initDisplayMode(int mode, Object arg);
}
