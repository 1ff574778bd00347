/*
 * Lets the user walk the device file system in a JSR-75 List to pick a file, to pick a directory
 * to save into, or to play a file in a media Player. pickFile starts a thread that lists the
 * current directory and then polls every 10 ms on the caller's thread. listDirectory and
 * commandAction only set the shared fields pendingEntries, pendingOpen and result. The polling
 * loop acts on those fields: it rebuilds the list, opens players and finally returns the chosen
 * path. saveIncoming calls pickFile in save mode and writes a stream into the chosen directory.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;

public final class FileBrowser
  implements Runnable, CommandListener
{
  private Command readCommand = new Command("Read", Command.OK, 1);
  
  private Command saveAsCommand = new Command("Save As", Command.OK, 2);
  
  private Command displayCommand = new Command("Display", Command.OK, 2);
  
  private Command closeCommand = new Command("Close", Command.BACK, 2);
  
  private Command undoCommand = new Command("Undo", Command.CANCEL, 4);
  
  private Command backCommand = new Command("Back", Command.BACK, 2);
  
  private String currentPath = "/";
  /**
   * A listing waiting to be shown; when it is non-null the polling loop rebuilds the list and then
   * clears it.
   */
  private Enumeration pendingEntries = null;
  /**
   * When true, Read on a file displays it instead of choosing it, so with pickFile(false) the loop
   * ends only through Undo.
   */
  public boolean selectOnly = false;
  
  /**
   * Null keeps pickFile looping, and an empty string means Undo and is returned as null. Otherwise
   * it holds a file path, or for Save As a directory path ending in a slash.
   */
  private String result = null;
  
  /**
   * Name of a file in currentPath waiting to be opened by the polling loop.
   */
  private String pendingOpen = null;
  private Displayable returnScreen;
  private Display display;
  private List fileList;
  
  public FileBrowser(Display display, Displayable cancelScreen)
  {
    this.display = display;
    returnScreen = cancelScreen;
  }
  
  public final String pickFile(boolean saving)
  {
    if (saving) {
      fileList = new List("Save", List.IMPLICIT);
    } else {
      fileList = new List("Accept", List.IMPLICIT);
    }
    Thread readThread = new Thread(this);
    readThread.start();
    // Each pass handles any new listing, then any pending open, then sleeps 10 ms.
    while (result == null)
    {
      if (pendingEntries != null)
      {
        fileList.deleteAll();
        // Outside the root every listing begins with .. so the user can go up.
        if (!currentPath.equals("/")) {
          fileList.append("..", null);
        }
        while (pendingEntries.hasMoreElements())
        {
          String entry = pendingEntries.nextElement().toString();
          // when saving, only directories are listed
          if (saving && !entry.endsWith("/")) {
            continue;
          }
          fileList.append(entry, null);
        }
        pendingEntries = null;
        
        // Commands are added again on each rebuild, and Read is also the select action.
        fileList.addCommand(readCommand);
        fileList.setSelectCommand(readCommand);
        fileList.addCommand(displayCommand);
        fileList.addCommand(undoCommand);
        if (saving) {
          fileList.addCommand(saveAsCommand);
        }
        fileList.setCommandListener(this);
        // While a file is being opened the list is rebuilt but not shown, so it does not replace
        // the loading form.
        if (pendingOpen == null) {
          display.setCurrent(fileList);
        }
      }
      if (pendingOpen != null)
      {
        try
        {
          FileConnection fcs = (FileConnection)Connector.open(new StringBuffer().append("file://").append(currentPath).append(pendingOpen).toString(), Connector.READ);
          
          // The player is built on the polling thread rather than in commandAction, with a MIME
          // type derived from the file name.
          player = Manager.createPlayer(fcs.openDataInputStream(), StringUtil.mimeType(pendingOpen));
          player.realize();
          Form f = new Form(pendingOpen);
          f.addCommand(closeCommand);
          GUIControl gc;
          // Mode 0 is USE_GUI_PRIMITIVE, whose Item fills the form; a player without a GUIControl
          // gets a Back command as well as Close.
          if ((gc = (GUIControl)player.getControl("GUIControl")) != null) {
            f.append((Item)gc.initDisplayMode(0, null));
          } else {
            f.addCommand(backCommand);
          }
          f.setCommandListener(this);
          player.start();
          display.setCurrent(f); } catch (Exception ex) {
          ex.printStackTrace();
          // On failure an alert is shown, followed by the list.
          display.setCurrent(new Alert("Can't read file!!!"), fileList);
        }
        pendingOpen = null;
      }
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException ex) {}
    }
    display.setCurrent(returnScreen);
    if ((result != null) && (result.equals(""))) {
      return null;
    }
    return result;
  }
  
  public final void run()
  {
    try
    {
      // The first listing is taken on this separate thread, while the calling thread is already in
      // the polling loop.
      listDirectory();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      mIRC.showError(ex, display, returnScreen);
    }
  }
  
  private Player player;
  
  public final void commandAction(Command c, Displayable d)
  {
    System.err.println(new StringBuffer().append("COMMAND:").append(c).toString());
    String lastFile;
    // Close also stops and frees the player; errors there are ignored because the list is already
    // back on screen.
    if (c == closeCommand)
    {
      display.setCurrent(fileList);
      try
      {
        player.stop();
        player.deallocate();
      }
      catch (Exception ex) {}
    }
    else if (c == backCommand)
    {
      display.setCurrent(fileList);
    }
    else if (c == undoCommand)
    {
      result = "";
    }
    else if (c == saveAsCommand)
    {
      // Save As returns the directory being viewed, which ends with a slash.
      result = currentPath;
    }
    else if (c == readCommand)
    {
      lastFile = fileList.getString(fileList.getSelectedIndex());
      
      if (lastFile.equals(".."))
      {
        // Going up keeps all but the last two parts of the split path, each rejoined with a
        // trailing slash.
        String back = "";
        String[] parts = StringUtil.split(currentPath, "/");
        for (int i = 0; i < parts.length - 2; i++) {
          back = new StringBuffer().append(back).append(parts[i]).append("/").toString();
        }
        currentPath = back;
      }
      else if (lastFile.endsWith("/"))
      {
        // Entering a directory appends its name, which ends in a slash: /E:/ plus pics/ gives
        // /E:/pics/.
        currentPath = new StringBuffer().append(currentPath).append(lastFile).toString();
      }
      else if (!selectOnly)
      {
        result = new StringBuffer().append(currentPath).append(lastFile).toString();
      }
      else
      {
        // In view-only mode, Read on a file falls through to the display branch below.
        c = displayCommand;
      }
      try
      {
        // Every Read lists currentPath again, even after a file was chosen and the loop is about
        // to return.
        listDirectory();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        mIRC.showError(ex, display, returnScreen);
      }
    }
    if (c == displayCommand)
    {
      lastFile = fileList.getString(fileList.getSelectedIndex());
      String match = lastFile.toLowerCase();
      // Directories and .. cannot be displayed, so nothing happens for them.
      if ((match.endsWith("/")) || (match.equals(".."))) {
        return;
      }
      Form f = new Form(match);
      Gauge g = new Gauge("Accept", false, Gauge.INDEFINITE, Gauge.INCREMENTAL_UPDATING);
      f.append(g);
      display.setCurrent(f);
      // Only the name is recorded here; the polling loop opens it from currentPath and replaces
      // this progress form.
      pendingOpen = lastFile;
    }
  }
  
  public final void saveIncoming(InputStream in, int fileSize, String fileName)
    throws IOException
  {
    // A negative size is refused before any prompt appears.
    if (fileSize < 0) {
      throw new IOException("Invalid file size");
    }
    while (fileName.indexOf("/") != -1) {
      fileName = fileName.substring(fileName.indexOf("/") + 1);
    }
    // Blocks in the directory picker, whose path ends with a slash, so the bare file name is
    // appended directly.
    String savePath = pickFile(true);
    System.err.println(new StringBuffer().append("FILENAME: ").append(savePath).append(fileName).toString());
    FileConnection fcs = (FileConnection)Connector.open(new StringBuffer().append("file://").append(savePath).append(fileName).toString(), Connector.WRITE);
    
    // JSR-75 create throws if the file already exists, so an existing name ends the download with
    // an exception.
    fcs.create();
    DataOutputStream out = fcs.openDataOutputStream();
    int packet = 1024;
    int filepart = 0;
    // Uses the same 1024-byte block scheme as the sender: reading stops after the first block
    // shorter than 1024, which may be empty.
    while (packet == 1024)
    {
      if (packet + filepart > fileSize) {
        packet = fileSize - filepart;
      }
      filepart += packet;
      
      byte[] buff = new byte[packet];
      new DataInputStream(in).readFully(buff);
      out.write(buff);
      out.flush();
    }
    out.close();
  }
  
  private void listDirectory()
    throws IOException
  {
    Enumeration entries = null;
    System.err.println(new StringBuffer().append("DIR: ").append(currentPath).toString());
    // At the root, the registered file system roots such as E:/ are listed instead of a directory.
    if (currentPath.equals("/"))
    {
      entries = FileSystemRegistry.listRoots();
    }
    else
    {
      FileConnection connection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(currentPath)
        .toString(), Connector.READ);
      if (connection != null) {
        entries = connection.list();
      }
      connection.close();
    }
    // Only published here; pickFile's thread shows it on its next pass.
    pendingEntries = entries;
  }
}
