import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DccTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Waits for the file list to show the entry, selects it and presses the command. */
    private static void pick(String entry, String command) throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof List && indexOf((List) Phone.current(), entry) >= 0);
        List list = (List) Phone.current();
        list.setSelectedIndex(indexOf(list, entry), true);
        Phone.press(command);
    }

    private static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) return i;
        return -1;
    }

    private static boolean showsAlert(String title) {
        return Phone.current() instanceof Alert && title.equals(((Alert) Phone.current()).getTitle());
    }

    /**
     * The error Alert may be gone already: MicroEmulator shows an Alert at once but queues the
     * screen asked for just before it, which can then cover it. Either way the chat comes back.
     */
    private static void backToChatAfterAnError() throws Exception {
        Thread.sleep(300); // the transfer's thread fails within milliseconds of the step before
        Phone.waitFor(() -> Phone.current() instanceof ThemeConfig || showsAlert("Error"));
        if (Phone.current() instanceof Alert) Phone.press("OK");
        Phone.waitForScreen(ThemeConfig.class);
    }

    /** bob offers a file of this size from a peer socket; the user answers the offer. */
    private static Socket offer(Phone.Server server, ServerSocket peer, String name, String size, String answer)
        throws Exception {
        server.send(":bob!u@h PRIVMSG tester_ :\u0001DCC SEND " + name + " 2130706433 " + peer.getLocalPort()
            + " " + size + "\u0001");
        Phone.waitFor(() -> showsAlert("Dcc Send"));
        Phone.press(answer);
        return answer.equals("Accept") ? peer.accept() : null;
    }

    private static boolean refused(int port) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return false;
        } catch (ConnectException refused) {
            return true;
        }
    }

    /** Whether this JVM, which runs the phone, still has the file open. */
    private static boolean heldOpen(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath())) return true;
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void anAcceptedOfferLandsOnTheCardByteForByte() throws Exception {
        byte[] data = bytes(3000);
        try (Phone.Server server = Phone.joined();
             ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket sender = offer(server, peer, "got.bin", "3000", "Accept");
            OutputStream out = sender.getOutputStream();
            for (int at = 0; at < data.length; at += 700) {
                out.write(data, at, Math.min(700, data.length - at));
                out.flush();
                Thread.sleep(20);
            }
            pick("c/", "Read");
            Phone.press("Save As");
            File saved = new File(Phone.card, "c/got.bin");
            Phone.waitFor(() -> saved.length() == data.length);
            assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
            sender.close();
            Phone.quit(server);
        }
    }

    @Test
    public void aDeclinedOfferConnectsNowhereAndWritesNothing() throws Exception {
        try (Phone.Server server = Phone.joined();
             ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            offer(server, peer, "no.bin", "10", "Decline");
            peer.setSoTimeout(500);
            try {
                peer.accept();
                throw new AssertionError("the declined offer connected");
            } catch (SocketTimeoutException expected) {
            }
            assertFalse(new File(Phone.card, "c/no.bin").exists());
            Phone.quit(server);
        }
    }

    @Test
    public void aShortOfferKeepsTheConnectionAndABadSizeOrAFileThatExistsEndsInAnError() throws Exception {
        File existing = new File(Phone.card, "c/dup.bin");
        Files.write(existing.toPath(), "old".getBytes());
        try (Phone.Server server = Phone.joined();
             ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.send(":bob!u@h PRIVMSG tester_ :\u0001DCC SEND x\u0001");
            Phone.sync(server);

            offer(server, peer, "bad.bin", "-5", "Accept").close();
            backToChatAfterAnError();
            assertFalse(new File(Phone.card, "c/bad.bin").exists());

            Socket sender = offer(server, peer, "dup.bin", "3", "Accept");
            sender.getOutputStream().write("new".getBytes());
            pick("c/", "Read");
            Phone.press("Save As");
            backToChatAfterAnError();
            assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
            sender.close();
            Phone.quit(server);
        }
    }

    @Test
    public void dccSendOffersAFileFromTheCardAndSendsItsBytes() throws Exception {
        byte[] data = bytes(2500);
        Files.write(new File(Phone.card, "c/out.bin").toPath(), data);
        try (Phone.Server server = Phone.joined()) {
            Phone.press("Write");
            Phone.messageBox().setString("/dcc send bob");
            Phone.press("Send");
            pick("c/", "Read");
            pick("out.bin", "Read");
            assertTrue(server.read().startsWith("NOTICE bob :DCC Send out.bin ("));
            String[] offer = server.read().split(" ");
            assertEquals("\u0001DCC", offer[2].substring(1));
            assertEquals("2500\u0001", offer[7]);
            byte[] received = new byte[data.length];
            try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(offer[6]))) {
                new DataInputStream(peer.getInputStream()).readFully(received);
            }
            assertArrayEquals(data, received);
            Phone.waitFor(() -> !heldOpen(new File(Phone.card, "c/out.bin")) && refused(Integer.parseInt(offer[6])));
            Phone.quit(server);
        }
    }

    @Test
    public void filesBrowsesTheCardAndSaysWhatNoPlayerTakes() throws Exception {
        Files.write(new File(Phone.card, "c/note.txt").toPath(), "text".getBytes());
        try (Phone.Server server = Phone.joined()) {
            Phone.press("Files");
            pick("c/", "Read");
            pick("note.txt", "Read");
            Phone.waitFor(() -> showsAlert("Can't read file!!!"));
            Phone.press("OK");
            pick("..", "Read");
            pick("e/", "Undo");
            Phone.waitForScreen(ThemeConfig.class);
            Phone.quit(server);
        }
    }
}
