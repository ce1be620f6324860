/*
 * Receives files over TCP into one folder, one client at a time, on a single daemon thread. For
 * each connection the thread reads bytes up to the first newline as the name and keeps only its
 * last path element. It then streams the rest of the connection into a ".part" file and moves that
 * onto the final name, so a file under the final name is always complete. stop closes the server
 * socket, which makes the blocked accept throw and ends the loop, then waits for the thread. run
 * and stop are synchronized on the singleton, and a non-null thread means it is listening.
 */
package spry.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/** Receives files over TCP: a name line, then the file's bytes until the connection closes. */
public class ListenServer {

    private static final ListenServer instance = new ListenServer();
    private ServerSocket server;
    private Thread thread;

    public static ListenServer getInstance() {
        return instance;
    }

    public synchronized void run(File dir, int port) {
        // A second call while listening is ignored, even with another folder or port.
        if (thread != null) {
            return;
        }
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            // A port that cannot be bound leaves thread null, so run may be tried again.
            throw new UncheckedIOException(e);
        }
        // The loop holds its own socket, so it stops on the socket it was started with, even if a
        // later run replaces the field.
        ServerSocket socket = server;
        thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept(); InputStream in = new BufferedInputStream(client.getInputStream())) {
                    StringBuilder name = new StringBuilder();
                    // Each byte becomes one char, so only single-byte names arrive unchanged. A
                    // trailing '\r' is removed by the trim below.
                    for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
                        name.append((char) c);
                    }
                    // getName drops the directories: "some/dir/sent.stdf" becomes dir/sent.stdf.
                    Path target = new File(dir, new File(name.toString().trim()).getName()).toPath();
                    Path part = target.resolveSibling(target.getFileName() + ".part");
                    // Copies until the client closes its side; a leftover .part from an earlier
                    // failed transfer is overwritten.
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // After stop the closed socket makes accept throw, and that is expected, so it
                    // is not logged. Other errors are logged and the loop moves on to the next
                    // client.
                    if (!socket.isClosed()) {
                        Logger.getLogger("spry.server").warning(e.toString());
                    }
                }
            }
        }, "ListenServer");
        // Daemon, so a listener that is never stopped does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        try {
            server.close();
            // join waits until the thread finishes the client it is currently serving.
            thread.join();
        } catch (IOException | InterruptedException e) {
            Logger.getLogger("spry.server").warning(e.toString());
        }
        // Cleared so that a later run opens a new ServerSocket and thread.
        thread = null;
    }
}
