/*
 * Runs irc.connect() as a Runnable. An IOException is printed to standard output with its stack
 * trace instead of being thrown.
 */
import java.io.IOException;

final class ConnectTask implements Runnable {

    private final mIRC irc;

    ConnectTask(mIRC irc) {
        this.irc = irc;
    }

    public final void run() {
        try {
            irc.connect();
        } catch (IOException e) {
            System.out.println(new StringBuffer("IOException ").append(e).toString());
            e.printStackTrace();
        }
    }
}
