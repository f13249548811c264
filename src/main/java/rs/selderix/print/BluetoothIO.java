/*
 * Links to one paired Bluetooth device over an RFCOMM socket and reads and writes its streams.
 * open() connects a socket only when none is held, then takes its streams and listens for
 * link-loss broadcasts; close() undoes all of that and may run from the idle timer, the broadcast
 * or the caller. Each open, write and read re-arms a one-minute idle timer on a main-looper
 * handler. isConnected() only reports whether a socket is held.
 */
package rs.selderix.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothIO implements IO {
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Posted 60000 ms after the last open, write or read, each of which removes and reposts it, so
     * the link closes only after a minute without traffic; the handler's main looper runs it on
     * the main thread.
     */
    private            Runnable                    DISABLER          = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };
    private            BluetoothDevice             _device           = null;
    private            BluetoothSocket             _socket           = null;
    private            Handler                     _h                = null;
    private            Context                     _ctx              = null;
    private            InputStream                 _is               = null;
    private            OutputStream                _os               = null;
    /**
     * Registered in open() only after a successful connect and unregistered in close(); it reacts
     * only to ACL-disconnect broadcasts whose device address matches this one.
     */
    private            BroadcastReceiver           DISCONNECT_HANDLER= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (_device.getAddress().equals(d.getAddress())) {
                    close();
                }
            }
        }
    };

    /**
     * Turns the adapter on and looks up the device, throwing when none is found; no connection is
     * made until open().
     */
    public BluetoothIO(Context ctx, final String address) throws Exception {
        _ctx = ctx;
        _h = new Handler(_ctx.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        _device = adapter.getRemoteDevice(address);
        if (_device == null) {
            throw new Exception("Device not found");
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean open() {
        boolean opened = false;
        // The idle timer is re-armed first; an open that throws closes and stops it again.
        _h.removeCallbacks(DISABLER);
        _h.postDelayed(DISABLER, 60000);
        if (_device != null) {
            // An existing socket is reused as is, without checking the link.
            if (_socket != null) {
                opened = true;
            } else {
                try {
                    _socket = _device.createRfcommSocketToServiceRecord(SPP_UUID);
                    if (!_socket.isConnected()) {
                        _socket.connect();
                    }
                    // Streams are taken and the receiver registered only for a connected socket;
                    // otherwise the socket is closed and dropped so isConnected() stays false.
                    if (_socket.isConnected()) {
                        _is = _socket.getInputStream();
                        _os = _socket.getOutputStream();
                        _ctx.registerReceiver(
                                DISCONNECT_HANDLER,
                                new IntentFilter(
                                        BluetoothDevice.ACTION_ACL_DISCONNECTED
                                )
                        );
                        opened = true;
                    } else {
                        try {
                            _socket.close();
                        } catch (IOException ioe) {
                            // Ignore
                        }
                        _socket = null;
                    }
                } catch (Exception e) {
                    // Any failure closes and drops the socket, so the next open() starts from
                    // scratch.
                    close();
                }
            }
        }
        return opened;
    }

    @Override
    public void write(byte[] data, int offset, int size) {
        // A failed write, or one after the link dropped, is thrown on, so the job does not count
        // as printed.
        try {
            _h.removeCallbacks(DISABLER);
            _h.postDelayed(DISABLER, 60000);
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
        _h.removeCallbacks(DISABLER);
        _h.postDelayed(DISABLER, 60000);
        int rOffset = offset;
        int rSize = size;
        long start = System.currentTimeMillis();
        // Polls available() every 10 ms until size bytes have arrived or about 2000 ms have
        // passed; for example, asking for 4 bytes when only 3 come back returns 3 after the
        // timeout.
        while (rSize > 0 && (System.currentTimeMillis() - start) <= 2000) {
            try {
                int avail = _is.available();
                if (avail > 0) {
                    int count = _is.read(data, rOffset, rSize);
                    rOffset += count;
                    rSize -= count;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early with the count read so far.
                    return (size - rSize);
                }
            } catch (Exception e) {
                // Any stream failure, including a read after close() nulled the stream, reports
                // -1.
                return -1;
            }
        }
        return (size - rSize);
    }

    @Override
    public int read(byte[] data) {
        return read(data, 0, data.length);
    }

    @Override
    public void release() {
    }

    @Override
    public void close() {
        _h.removeCallbacks(DISABLER);
        // The receiver is unregistered only when a socket is held, the only state in which open()
        // registered it.
        if (_socket != null) {
            try {
                _ctx.unregisterReceiver(DISCONNECT_HANDLER);
            } catch (Exception | Error e) {
                // Ignore unregister if any
            }
            try {
                _socket.close();
            } catch (Exception se) {
            }
        }
        // Fields are cleared even when no socket is held, so repeated close() calls are harmless.
        _socket = null;
        _is = null;
        _os = null;
    }

    @Override
    public boolean isConnected() {
        return (_socket != null);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
