/*
 * Prints over a plain TCP socket to a host given as name or name:port, with port 9100 when none is
 * given. Each open() makes a new socket with a 2000 ms read timeout; isConnected() is always
 * false, so the printer thread calls open() before every job, and close() flushes and drops the
 * socket.
 */
package rs.selderix.print;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class NetworkIO implements IO {
    private InetAddress _addr = null;
    private int _port = 9100;
    private Socket _sock = null;
    private OutputStream _os = null;
    private InputStream _is = null;

    /**
     * An address that fails to resolve or has a non-numeric port leaves _addr null, and open()
     * then always returns false.
     */
    public NetworkIO(String address) {
        String[] parts = address.split(":");
        try {
            _addr = InetAddress.getByName(parts[0]);
            if (parts.length > 1) {
                _port = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            _addr = null;
        }
    }

    @Override
    public boolean open() {
        boolean opened = false;
        if (_addr != null) {
            try {
                _sock = new Socket(_addr, _port);
                _sock.setSoTimeout(2000);
                _is = _sock.getInputStream();
                _os = _sock.getOutputStream();
                opened = true;
            } catch (Exception e) {
                // Ignore
            }
        }
        return opened;
    }

    @Override
    public void write(byte[] data, int offset, int size) {
        // A failed write is thrown on, so the job does not count as printed.
        try {
            _os.write(data, offset, size);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int offset, int size) {
        try {
            // With the 2000 ms timeout a silent printer ends the read with a timeout exception,
            // reported here as -1.
            return _is.read(data, offset, size);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int read(byte[] data) {
        return read(data, 0, data.length);
    }

    @Override
    public void close() {
        // Pending output is flushed before the socket is closed; errors from both are ignored.
        flush();
        try {
            _sock.close();
        } catch (Exception e) {
            // Ignore
        }
        _sock = null;
        _is = null;
        _os = null;
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void flush() {
        try {
            _os.flush();
        } catch (Exception e) {
            /* Ignore */
        }
    }
}
