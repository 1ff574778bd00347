/*
 * Handles DCC file transfers and a file viewer through three modes, and run on a background thread
 * does the work in every mode. The receiving constructor shows an Accept/Decline prompt, and
 * accepting starts run, which connects to the sender and hands the stream to
 * FileBrowser.saveIncoming. For sending, run opens a listening socket and lets the user pick a
 * file. It then announces the file to the peer as a CTCP DCC SEND through mIRC.sendRaw and streams
 * it once the peer connects. The constructor used fixes the mode field, which selects the branch.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DccTransfer
  implements Runnable, CommandListener
{
  private String fileName;
  private long remoteIp;
  private Display display;
  private String peerNick;
  private Displayable returnScreen;
  /**
   * Set once by the constructor and read only by run.
   */
  private int mode;
  private String port;
  /**
   * Byte count of the transfer: for a receive it comes from the offer, and for a send it is
   * overwritten with the picked file's size, cast to int.
   */
  private int fileSize;
  private Command acceptCommand = new Command("Accept", Command.OK, 1);
  
  private Command declineCommand = new Command("Decline", Command.CANCEL, 1);
  
  public DccTransfer(String targetNick, Display display, Displayable cancelScreen)
  {
    peerNick = targetNick;
    this.display = display;
    returnScreen = cancelScreen;
    // A null nick means there is no peer, so the browse-only mode is chosen; this constructor
    // shows nothing and starts no thread.
    mode = targetNick == null ? 2 : 1;
  }
  
  /**
   * Receiving constructor: ip holds an IPv4 address packed into its low 32 bits, as in a DCC
   * offer, and the prompt appears at once.
   */
  public DccTransfer(Display display, String fileName, long ip, String remotePort, int fileSize, String sender, Displayable returnScreen)
  {
    this.fileName = fileName;
    remoteIp = ip;
    port = remotePort;
    this.fileSize = fileSize;
    this.display = display;
    peerNick = sender;
    this.returnScreen = returnScreen;
    mode = 0;
    Alert a = new Alert("Dcc Send", new StringBuffer().append("Download File")
      .append(fileName).append(" (").append(fileSize / 1024).append("KB ) from").append(sender).toString(), null, AlertType.CONFIRMATION);
    a.addCommand(acceptCommand);
    a.addCommand(declineCommand);
    a.setCommandListener(this);
    display.setCurrent(a);
  }
  
  /**
   * One listener serves the offer prompt and the send alerts. Only Accept starts run, and every
   * command, Accept included, returns to returnScreen while any transfer goes on in its own
   * thread.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (c == acceptCommand) {
      new Thread(this).start();
    }
    display.setCurrent(returnScreen);
  }
  
  public final void run()
  {
    try
    {
      // 0: receive a file, 1: send a file, 2: browse files for viewing
      switch (mode)
      {
      case 0: 
      {
        // Unpacks the address octet by octet; the int mask is sign-extended to long but still
        // isolates bits 24 to 31 for any value below 2^32, so 3232235777 becomes 192.168.1.1.
        String ip = new StringBuffer().append(new Long((remoteIp & 0xFF000000) >> 24).toString()).append(".").append(new Long((remoteIp & 0xFF0000) >> 16).toString()).append(".").append(new Long((remoteIp & 0xFF00) >> 8).toString()).append(".").append(new Long(remoteIp & 0xFF).toString()).toString();
        
        System.err.println(new StringBuffer().append("IP: ").append(ip).append(":").append(port).toString());
        
        StreamConnection sc = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(ip).append(":").append(port).toString(), Connector.READ_WRITE);
        DataInputStream in = sc.openDataInputStream();
        
        // The save dialog runs on this thread and blocks until a directory is chosen, so the
        // socket is already open while the user picks.
        FileBrowser fb = new FileBrowser(display, returnScreen);
        
        fb.saveIncoming(in, fileSize, fileName);
        try
        {
          // Close failures are ignored because the data has already been written.
          in.close();
          sc.close();
        }
        catch (Exception ex) {}
        break;
      }
      case 1: 
        sendFileViaDcc();
        break;
      case 2: 
      {
        FileBrowser fb = new FileBrowser(display, returnScreen);
        
        fb.selectOnly = true;
        fb.pickFile(false);
        break;
      }
      default: 
        break;
      }
    }
    catch (Exception e)
    {
      // Errors from any mode are shown over whatever screen is current at that moment.
      mIRC.showError(e, display, display.getCurrent());
    }
  }
  
  private void sendFileViaDcc()
    throws IOException
  {
    // Port 0 lets the platform choose a free port, which is read back with getLocalPort for the
    // offer.
    ServerSocketConnection scn = (ServerSocketConnection)Connector.open("socket://:0");
    FileConnection fcs = null;
    DataInputStream in = null;
    try
    {
      System.err.println(new StringBuffer().append("LOCALADDRESS: ").append(scn.getLocalAddress())
        .append(":").append(scn.getLocalPort()).toString());
    
      String ip = scn.getLocalAddress();
      String[] octets = StringUtil.split(ip, ".");
    
      long ip2long = 0L;
      ip2long += 16777216L * Long.parseLong(octets[0]);
      ip2long += 65536L * Long.parseLong(octets[1]);
      ip2long += 256L * Long.parseLong(octets[2]);
      ip2long += Long.parseLong(octets[3]);
      FileBrowser fb = new FileBrowser(display, returnScreen);
      fileName = fb.pickFile(false);
      fcs = (FileConnection)Connector.open(new StringBuffer().append("file://").append(fileName)
        .toString(), Connector.READ);
      // Strips the directories so the peer sees only the base name: /E:/pics/a.jpg becomes a.jpg.
      while (fileName.indexOf("/") != -1) {
        fileName = fileName.substring(fileName.indexOf("/") + 1);
      }
      fileSize = ((int)fcs.fileSize());
    
      String sipaddr = scn.getLocalAddress();
      int sport = scn.getLocalPort();
      Alert a = new Alert("Send", new StringBuffer().append("Send").append(fileName).append(" ").append(peerNick).toString(), null, AlertType.CONFIRMATION);
      a.setCommandListener(this);
      a.setTimeout(1000);
      display.setCurrent(a);
    
      // The NOTICE is a readable hint, while the PRIVMSG wrapped in \001 is the CTCP request
      // carrying name, packed address, port and size.
      mIRC.sendRaw(new StringBuffer().append("NOTICE ").append(peerNick).append(" :DCC Send ").append(fileName).append(" (")
        .append(sipaddr).append(")").toString());
    
      mIRC.sendRaw(new StringBuffer().append("PRIVMSG ").append(peerNick).append(" :\001DCC SEND ").append(fileName).append(" ").append(ip2long).append(" ").append(sport).append(" ").append(fileSize).append("\001")
        .toString());
    
      // Blocks until the peer connects back to the advertised port.
      SocketConnection con = (SocketConnection)scn.acceptAndOpen();
      DataOutputStream out = con.openDataOutputStream();
      System.err.println("PRE SEND");
      in = fcs.openDataInputStream();
      // Sends 1024-byte blocks until a shorter one is written: 2500 bytes go as 1024, 1024 and
      // 452, and exactly 2048 ends with a zero-length block.
      int packet = 1024;
      int filepart = 0;
      while (packet == 1024)
      {
        System.err.println(new StringBuffer().append("WRITING: ").append(packet).toString());
        if (packet + filepart > fileSize)
        {
          packet = fileSize - filepart;
        }
        filepart += packet;
      
        byte[] buff = new byte[packet];
        in.readFully(buff);
        out.write(buff);
        out.flush();
      }
      System.err.println("AFT SEND");
      try
      {
        out.close();
        con.close();
      }
      catch (Exception ex) {}
      // On timeout the dismiss command reaches commandAction through the listener, which then
      // shows returnScreen.
      Alert al = new Alert("Send", new StringBuffer().append("Respon File").append(fileName).toString(), null, AlertType.CONFIRMATION);
      al.setCommandListener(this);
      al.setTimeout(3000);
      display.setCurrent(al);
    }
    finally
    {
      // Runs on every exit, including a failed open or accept, and always releases the listening
      // socket.
      if (in != null) {
        in.close();
      }
      if (fcs != null) {
        fcs.close();
      }
      scn.close();
    }
  }
}
