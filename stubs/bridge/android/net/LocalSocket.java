/*
 * Stand-in for Android's LocalSocket on a plain JVM (see LocalServerSocket): one accepted Unix
 * domain connection, with the peer's uid read from the socket's peer credentials.
 */
package android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalSocket implements AutoCloseable {
    private final SocketChannel channel;

    LocalSocket(SocketChannel channel) {
        this.channel = channel;
    }

    static Path pathOf(String name) {
        return Paths.get(System.getProperty("control.localsocket.dir", "/data/local/tmp"), name + ".sock");
    }

    public InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    public OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    /** The peer's uid, from the kernel's peer credentials of the connection. */
    public Credentials getPeerCredentials() throws IOException {
        String user = channel.getOption(jdk.net.ExtendedSocketOptions.SO_PEERCRED).user().getName();
        try {
            Process id = new ProcessBuilder("id", "-u", user).start();
            int uid = Integer.parseInt(new String(id.getInputStream().readAllBytes()).trim());
            return new Credentials(-1, uid, -1);
        } catch (NumberFormatException e) {
            throw new IOException("unknown peer user " + user);
        }
    }

    @Override public void close() throws IOException {
        channel.close();
    }
}
