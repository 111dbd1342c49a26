/*
 * Stand-in for Android's LocalServerSocket, so ShellBridgeMain runs as its own program on a plain
 * JVM: a Unix domain socket named after the abstract name, in the device's /data/local/tmp.
 */
package android.net;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class LocalServerSocket implements AutoCloseable {
    private final ServerSocketChannel channel;

    public LocalServerSocket(String name) throws IOException {
        Path path = LocalSocket.pathOf(name);
        Files.createDirectories(path.getParent());
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    public LocalSocket accept() throws IOException {
        return new LocalSocket(channel.accept());
    }

    @Override public void close() throws IOException {
        channel.close();
    }
}
