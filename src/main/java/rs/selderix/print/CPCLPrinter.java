/*
 * Drives one stored printer: a background thread polls a job queue and, when no job is running,
 * makes sure the IO link is open and hands the next job to the main thread. There handleMessage
 * wraps it in a PrintTask run on a fresh thread, which renders each PDF page to a bitmap, turns it
 * into CPCL image commands and writes them to the IO. The task reports back through the same
 * handler, which completes or cancels the job and clears _pTask so polling can start the next one.
 */
package rs.selderix.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobId;
import android.print.PrinterId;
import android.printservice.PrintJob;
import android.util.Log;

import cs.U;
import cs.orm.ORMHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Queue;

import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;

public class CPCLPrinter extends Thread implements Handler.Callback {
    private static final Charset GBK = Charset.forName("GBK");
    private static final int MSG_START = 100;
    private static final int MSG_OK = 101;
    private static final int MSG_FAIL = 102;
    /**
     * Bitmap rows sent per EG command; a 605-row page goes out as 75 blocks of 8 rows and one of
     * 5.
     */
    private static final int BLOCK_SIZE = 8;
    /**
     * Non-null from job start until the task's OK or FAIL message is handled; run() starts nothing
     * while it is set.
     */
    private volatile PrintTask _pTask = null;
    /**
     * Set here before a start message is sent and cleared by handleMessage once _pTask is set, so
     * no second job is started while that message waits on a busy main thread.
     */
    private volatile boolean _starting = false;
    private Handler _h = null;
    private Queue<PrintJob> _jobs = new LinkedList<>();
    private Printer _printer = null;
    private IO _io = null;
    private int _status = 3;
    private final Context _ctx;

    public CPCLPrinter(String id, Context ctx) {
        _ctx = ctx;
        _h = new Handler(_ctx.getMainLooper(), this);
        try {
            _printer = ORMHelper.load(Printer.class, U.pair("_id", Long.parseLong(id)));
            if (_printer != null) {
                // An address with six colon-separated parts is taken as a Bluetooth device
                // address; anything else goes to NetworkIO as a host with an optional port.
                if (_printer.address().split(":").length == 6) {
                    _io = new BluetoothIO(_ctx, _printer.address());
                } else {
                    _io = new NetworkIO(_printer.address());
                }
                // The polling thread is started only when the printer record loads and its IO is
                // built; any exception leaves it unstarted.
                start();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (_printer != null && obj instanceof PrinterId) {
            long id = Long.parseLong(((PrinterId) obj).getLocalId());
            return (id == _printer.id());
        } else {
            return super.equals(obj);
        }
    }

    private void doPDFPrint(final PrintJob job, final long paper, final ParcelFileDescriptor fd, int nCopies) {
        File spoolF = null;
        try {
            Paper ps = null;
            // The job's media size id selects the paper among the printer's allowed papers; an
            // unknown id fails the job.
            for (Paper p : _printer.getAllowedPapers()) {
                if (p.id() == paper) {
                    ps = p;
                    break;
                }
            }
            if (ps == null) {
                throw new Exception("No paper size found");
            }
            // The job's data is copied into a file and the renderer opened on that file, as
            // PdfRenderer needs a seekable descriptor.
            FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
            // Create spool file
            spoolF = new File(_ctx.getFilesDir(), "spool.cache");
            spoolF.deleteOnExit();
            FileOutputStream spool = new FileOutputStream(spoolF);
            byte[] temp = new byte[0x4097];
            int count;
            while ((count = fis.read(temp)) > 0) {
                spool.write(temp, 0, count);
            }
            spool.close();
            fis.close();
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(spoolF, ParcelFileDescriptor.MODE_READ_ONLY));
            // Do print
            while (nCopies-- > 0) {
                // Each copy runs over every page again; a copy count of 0 sends nothing yet still
                // reports success.
                for (int j = 0; j < renderer.getPageCount(); j++) {
                    PdfRenderer.Page pg = renderer.openPage(j);
                    Log.d("UP", "Page size is " + ps.width() + " x " + ps.height());
                    // Target width is the paper width divided by 25.4 (millimetres to inches)
                    // times 168; e.g. with densityDpi 420 (420/72 is 5 in integer math) a
                    // 164-point page starts at w = 820, 58 mm paper gives a scale of about 0.468,
                    // and w becomes 383. The height uses the same scale, keeping the page's aspect
                    // ratio.
                    int w = _ctx.getResources().getDisplayMetrics().densityDpi / 72 * pg.getWidth();
                    double scale = ps.width() / 25.4 * 168.0d / w;
                    w = (int) (w * scale);
                    int h = (int) (_ctx.getResources().getDisplayMetrics().densityDpi / 72 * pg.getHeight() * scale);
                    Log.d("UP", "Bitmap size is " + w + " x " + h);
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canv = new Canvas(bmp);
                    // Filling white first matters: transparent pixels read back as 0, which the
                    // converter would print as black.
                    canv.drawColor(0xFFFFFFFF);
                    pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    pg.close();
                    // A margin shifts the page right and down onto a same-size white bitmap, so
                    // whatever is pushed past the right and bottom edges is cut off.
                    if (ps.margins().left != 0 || ps.margins().top != 0) {
                        Bitmap bd = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas cc = new Canvas(bd);
                        cc.drawColor(0xFFFFFFFF);
                        cc.drawBitmap(
                                bmp,
                                ps.margins().left,
                                ps.margins().top,
                                new Paint(Paint.FILTER_BITMAP_FLAG)
                        );
                        bmp.recycle();
                        bmp = bd;
                    }
                    // Send and print
                    int offset = 0;
                    _io.write(("! 0 200 200 " + bmp.getHeight() + " 1\r\n").getBytes(GBK));
                    // For label paper, GAP-SENSE here and FORM after the image make the printer
                    // feed to the next gap.
                    if (ps.type() == Paper.TYPE_LABEL) {
                        _io.write("GAP-SENSE\r\n".getBytes(GBK));
                    }
                    while (offset < bmp.getHeight()) {
                        int bs = Math.min(bmp.getHeight() - offset, BLOCK_SIZE);
                        _io.write(
                                extractGraphicsDataForCPCL(0, offset, bmp, bs).getBytes(GBK)
                        );
                        offset += bs;
                    }
                    if (ps.type() == Paper.TYPE_LABEL) {
                        _io.write("FORM\r\n".getBytes(GBK));
                    }
                    _io.write("PRINT\r\n".getBytes(GBK));
                    _io.flush();
                    bmp.recycle();
                }
            }
            renderer.close();
            Log.d("UP", "Print done");
            _h.sendMessage(_h.obtainMessage(MSG_OK, job));
        } catch (Exception e) {
            Log.d("UP", "Print fail", e);
            _h.sendMessage(_h.obtainMessage(MSG_FAIL, job));
        } finally {
            if (spoolF != null) {
                spoolF.delete();
            }
            // Closing after every job, failed or not, means run() reopens the link for the next
            // one.
            _io.close();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (!_starting && _pTask == null) {
                boolean hasJobs = false;
                synchronized (_jobs) {
                    hasJobs = !_jobs.isEmpty();
                }
                if (hasJobs) {
                    // If the link cannot be opened, the job stays queued and the open is retried
                    // on the next 100 ms pass.
                    if (_io.isConnected() || _io.open()) {
                        synchronized (_jobs) {
                            // A job cancelled since the check above leaves nothing to start.
                            if (!_jobs.isEmpty()) {
                                _starting = true;
                                _h.sendMessage(_h.obtainMessage(MSG_START, _jobs.poll()));
                            }
                        }
                    }
                }
            }
        }
    }

    public int getStatus() {
        return _status;
    }

    public void print(PrintJob job) {
        synchronized (_jobs) {
            _jobs.add(job);
        }
    }

    /**
     * Removes only jobs still waiting in the queue and marks them cancelled; a running job is
     * unaffected.
     */
    public void cancel(PrintJobId id) {
        synchronized (_jobs) {
            for (PrintJob j : _jobs) {
                if (j.getId().equals(id)) {
                    _jobs.remove(j);
                    j.cancel();
                    // Leaving the loop right after remove() keeps the iterator from advancing over
                    // the changed list.
                    break;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs on the main thread. START builds the task, which marks the job started, before
        // clearing _starting, so run() never sees both flags clear while a job is beginning.
        PrintJob job = (PrintJob) message.obj;
        switch (message.what) {
            case MSG_START:
                Log.d("UP", "Starting job");
                _pTask = new PrintTask(job);
                _starting = false;
                new Thread(_pTask).start();
                break;
            case MSG_FAIL:
                job.cancel();
                _pTask = null;
                break;
            case MSG_OK:
                job.complete();
                _pTask = null;
                break;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    private String extractGraphicsDataForCPCL(int xpos, int ypos, Bitmap m_bmp, int size) {
        String m_data = null;
        try {
            int blackPix;
            // Rounds the row width up to a multiple of 8 pixels: a 383-pixel row becomes 384, sent
            // as 48 bytes, while 384 stays 384.
            int loopWidth = 8 - m_bmp.getWidth() % 8;
            if (loopWidth == 8)
                loopWidth = m_bmp.getWidth();
            else
                loopWidth += m_bmp.getWidth();

            // EG header: bytes per row, rows in this block, then the x and y where the block is
            // placed.
            m_data = "EG " + Integer.toString(loopWidth / 8) + " " + Integer.toString(size) + " " + Integer.toString(xpos) + " " + Integer.toString(ypos) + " ";

            int hexdec = 0x80;
            int hexdecValue = 0x00;
            for (int y = ypos; y < (ypos + size); y++) {
                for (int x = 0; x < loopWidth; x++) {
                    if (x < m_bmp.getWidth())         //Check bounds
                    {
                        int pixel = m_bmp.getPixel(x, y);
                        // Alpha is ignored; a pixel is black when the average of red, green and
                        // blue is below 128, e.g. (100,100,100) gives 155 and sets the bit.
                        int red = (pixel >> 16) & 0xFF;
                        int green = (pixel >> 8) & 0xFF;
                        int blue = pixel & 0xFF;

                        blackPix = 255 - (red + green + blue) / 3;
                    } else {
                        blackPix = 0;    //We have reached the end of the bitmap, so set padding to white.
                    }

                    // Only the block that starts at row 0 has this pixel, so only the first EG
                    // command of a page carries the forced bit.
                    if (x == 0 && y == 0)
                        blackPix = 255;    //Force the top-left pixel to black.

                    if (blackPix >= 0x80)
                        hexdecValue = hexdecValue | hexdec;

                    // Bits fill from the most significant end; after 8 pixels the byte is written
                    // as two uppercase hex digits and the mask resets. Because loopWidth is a
                    // multiple of 8, each row ends on a byte boundary.
                    hexdec = hexdec >> 1;
                    if (hexdec == 0) {
                        String hexString = Integer.toHexString(hexdecValue);
                        hexString = leftPad(hexString);
                        m_data += hexString.toUpperCase();
                        hexdec = 0x80;
                        hexdecValue = 0x00;
                    }
                }
            }
            m_data += "\r\n";
        } catch (Exception e) {
            m_data = e.getMessage();
        }
        return m_data;
    }

    private String leftPad(String num) {
        if (num.length() == 1)
            return "0" + num;
        return num;
    }

    private class PrintTask implements Runnable {
        PrintJob _job = null;
        long _paperId = 0;
        ParcelFileDescriptor _fd = null;
        int _nCopies = 0;

        /**
         * Built on the main thread in handleMessage; reads the media size id as the paper id, the
         * copy count and the document data, then marks the job started.
         */
        public PrintTask(PrintJob job) {
            _job = job;
            _paperId = Long.parseLong(
                    job.getInfo().getAttributes().getMediaSize().getId()
            );
            _nCopies = _job.getInfo().getCopies();
            _fd = _job.getDocument().getData();
            _job.start();
        }

        @Override
        public void run() {
            doPDFPrint(_job, _paperId, _fd, _nCopies);
        }
    }
}
