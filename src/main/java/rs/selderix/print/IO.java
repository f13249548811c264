/*
 * Byte link to one printer that the printer thread opens, writes CPCL to and closes after each
 * job.
 */
package rs.selderix.print;

public interface IO {
    boolean open();

    void write(byte[] data, int offset, int size);

    void write(byte[] data);

    int read(byte[] data, int offset, int size);

    int read(byte[] data);

    void close();

    void release();

    boolean isConnected();

    void flush();
}
