/*
 * Stand-in for a CPCL network printer: a plain TCP listener on 127.0.0.1 that keeps every byte it
 * receives. A printer's stored address points at it as host:port.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpPrinter implements AutoCloseable {
    private final ServerSocket _server;
    private final ByteArrayOutputStream _received = new ByteArrayOutputStream();
    private int _connections;
    private int _done;

    /** Listens on the port, or on a free one for port 0. */
    public TcpPrinter(int port) throws Exception {
        _server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "tcp-printer");
        t.setDaemon(true);
        t.start();
    }

    public String address() {
        return "127.0.0.1:" + _server.getLocalPort();
    }

    public synchronized int connections() {
        return _connections;
    }

    /** Waits until the given number of connections were read to their end. */
    public synchronized boolean awaitDone(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (_done < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return _done >= count;
    }

    /** What arrived so far, as text (CPCL is ASCII). */
    public synchronized String received() {
        return new String(_received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void serve() {
        while (!_server.isClosed()) {
            try (Socket s = _server.accept()) {
                synchronized (this) {
                    _connections++;
                }
                InputStream is = s.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) {
                    synchronized (this) {
                        _received.write(buf, 0, n);
                    }
                }
                synchronized (this) {
                    _done++;
                    notifyAll();
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws Exception {
        _server.close();
    }
}
