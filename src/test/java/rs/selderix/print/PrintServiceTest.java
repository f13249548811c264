/*
 * Tests the print service RenteTix through a PrintSpooler harness: printers are stored through the
 * ORM, found by discovery as PrinterInfo, tracked, and sent jobs made from a generated one-page
 * PDF. Each job is checked for its sequence of states and for the CPCL text that reaches either a
 * TcpPrinter or an overridden Bluetooth socket stream. ShadowPdfRenderer and native graphics let
 * the service rasterize the PDF under Robolectric, and the tests compare where the black box lands
 * in the dots with where it was drawn. A job's paper must belong to its printer, queued jobs start
 * one after the other, and a failed write or a cancel before the start ends the job as cancelled.
 */
package rs.selderix.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import cs.orm.ORMHelper;
import cs.orm.OrmReset;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.SettingsActivity;
import standin.PrintSpooler;
import standin.ShadowPdfRenderer;
import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PrintServiceTest {
    // There are 72 PDF points to the inch and 25.4 mm to the inch, so one mm is about 2.835
    // points.
    private static final float MM = 72 / 25.4f;
    // the page: 58 x 40 mm; the black box: x 29..43.5 mm, y 10..20 mm from the top
    private static final float PAGE_W = 58 * MM, PAGE_H = 40 * MM;
    private static final float BOX_X = 29 * MM, BOX_Y = 10 * MM, BOX_W = 14.5f * MM, BOX_H = 10 * MM;

    private TcpPrinter _tcp;
    private PrintSpooler _spooler;

    @Before
    public void setUp() throws Exception {
        OrmReset.reset();
        _tcp = new TcpPrinter(0);
        _spooler = new PrintSpooler(RenteTix.class);
    }

    @After
    public void tearDown() throws Exception {
        _tcp.close();
    }

    // The JSON row describes a 58 mm wide printer; once stored, it has three allowed papers: index
    // 0 is a 58 x 40 mm label and index 2 is a receipt.
    static Printer printer(String name, String address, int dpi) throws Exception {
        Printer p = new Printer();
        ORMHelper.readJSON(p, new JSONObject().put("_id", 0).put("USED", 1).put("NAME", name)
                .put("ADDRESS", address).put("DPI", dpi).put("WIDTH", 58));
        assertTrue(p.store());
        return p;
    }

    // Each call reruns discovery, then matches the printer by its id, written as a decimal string,
    // in the PrinterId's local id; a printer that is not found fails the test.
    private PrinterInfo discovered(Printer p) throws Exception {
        _spooler.startDiscovery();
        for (PrinterInfo info : _spooler.printers) {
            if (info.getId().getLocalId().equals(String.valueOf(p.id()))) {
                return info;
            }
        }
        throw new AssertionError("not discovered: " + p.name());
    }

    /** A one-page PDF of 58 x 40 mm with a black box. */
    static File pdf() throws Exception {
        // PDF y runs up from the bottom, so the box's lower edge is PAGE_H - BOX_Y - BOX_H, that
        // is 40 - 10 - 10 = 20 mm above the bottom.
        File f = File.createTempFile("job", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(PAGE_W, PAGE_H));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(BOX_X, PAGE_H - BOX_Y - BOX_H, BOX_W, BOX_H);
                cs.fill();
            }
            doc.save(f);
        }
        return f;
    }

    private PrintJobId print(PrinterInfo info, Paper paper, int copies, int endState) throws Exception {
        // Each job gets a fresh PDF file, and the wait gives the service up to 10 s to reach the
        // expected end state.
        PrintJobId job = _spooler.queue(info.getId(), paper.getMediaSize(), copies, pdf());
        assertTrue("job ends in " + endState, _spooler.waitFor(job, endState, 10000));
        return job;
    }

    @Test
    public void discoveryReportsEveryStoredPrinter() throws Exception {
        Printer p = printer("K319 склад", "00:11:22:33:44:55", 300);
        printer("Сеть", _tcp.address(), 203);
        PrinterInfo info = discovered(p);
        assertEquals(2, _spooler.printers.size());
        assertEquals("K319 склад", info.getName());
        PrinterCapabilitiesInfo caps = info.getCapabilities();
        // The stored dpi becomes the vertical resolution, while the horizontal one differs: 210
        // here for 300 dpi, and 168 for 203 dpi in the print test.
        assertEquals(300, caps.getResolutions().get(0).getVerticalDpi());
        assertEquals(210, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        List<PrintAttributes.MediaSize> sizes = caps.getMediaSizes();
        assertEquals(3, sizes.size());
        assertEquals("Этикетка 58x40 мм", caps.getDefaults().getMediaSize().getLabel(null));
        // Sizes are in thousandths of an inch and truncated: 58 mm is 2283.46 mils and 40 mm is
        // 1574.8, hence 2283 and 1574.
        assertEquals(2283, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(1574, caps.getDefaults().getMediaSize().getHeightMils());
        // Media size ids are paper ids, and the default is the printer's first allowed paper.
        assertEquals(String.valueOf(p.getAllowedPapers().get(0).id()), caps.getDefaults().getMediaSize().getId());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(info.getInfoIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trackingAnotherPrinterReplacesItsConnection() throws Exception {
        PrinterInfo a = discovered(printer("A", _tcp.address(), 203));
        PrinterInfo b = discovered(printer("B", "127.0.0.1:1", 203));
        _spooler.startTracking(a.getId());
        // tracked reads the service's private _printer field by reflection; a CPCLPrinter compares
        // equal to the PrinterId it serves.
        CPCLPrinter first = tracked();
        assertTrue(first.equals(a.getId()));
        _spooler.stopTracking(a.getId());
        _spooler.startTracking(a.getId());
        // Stopping and restarting the same printer keeps the same connection object, while
        // tracking another printer replaces it and the old thread ends within 2 s.
        assertSame(first, tracked());
        _spooler.startTracking(b.getId());
        assertTrue(tracked().equals(b.getId()));
        first.join(2000);
        assertFalse(first.isAlive());
    }

    private CPCLPrinter tracked() throws Exception {
        Field f = RenteTix.class.getDeclaredField("_printer");
        f.setAccessible(true);
        return (CPCLPrinter) f.get(_spooler.service);
    }

    @Test
    public void printSendsShiftedLabelAsCpcl() throws Exception {
        Printer p = printer("Сеть", _tcp.address(), 203);
        Paper label = p.getAllowedPapers().get(0);
        label.margins().left = 16;
        label.margins().top = 8;
        assertTrue(p.store());
        PrinterInfo info = discovered(p);
        _spooler.startTracking(info.getId());

        PrintJobId job = print(info, label, 2, PrintJobInfo.STATE_COMPLETED);
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), _spooler.states(job));
        assertTrue(_tcp.awaitDone(1, 5000));
        String cpcl = _tcp.received();
        // The -1 limit keeps the trailing empty string, so two copies give three parts with the
        // last one empty, which proves the text ends with the second PRINT.
        String[] pages = cpcl.split("PRINT\r\n", -1);
        assertEquals("two copies", 3, pages.length);
        assertEquals("", pages[2]);
        // 58 mm at 168 dots per inch wide: 383 dots, 48 bytes a row; the height keeps the page's ratio
        assertTrue(pages[0], pages[0].startsWith("! 0 200 200 264 1\r\nGAP-SENSE\r\nEG 48 8 0 0 "));
        assertTrue(pages[0].endsWith("FORM\r\n"));
        assertEquals(pages[0], pages[1]);

        // A page is 264 rows of 48 bytes, 384 dots wide, one more than the 383 dots the page
        // covers.
        boolean[][] dots = dots(pages[0], 48, 264);
        int minX = 999, maxX = -1, minY = 999, maxY = -1;
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[y].length; x++) {
                // The dot at 0,0 is black on every page, so it is left out and the box alone sets
                // the bounds.
                if (dots[y][x] && (x > 0 || y > 0)) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // These are dots per point on each axis, and the left margin 16 and top margin 8 shift the
        // box in dots: minX ≈ 29/58 × 383 + 16 = 207.5, maxX ≈ 287.25 + 16 = 303.25, minY = 10/40
        // × 264 + 8 = 74 and maxY = 132 + 8 = 140, each within 2 dots.
        float sx = 383 / PAGE_W, sy = 264 / PAGE_H;
        assertEquals(BOX_X * sx + 16, minX, 2);
        assertEquals((BOX_X + BOX_W) * sx + 16, maxX, 2);
        assertEquals(BOX_Y * sy + 8, minY, 2);
        assertEquals((BOX_Y + BOX_H) * sy + 8, maxY, 2);
        assertTrue("the first dot is always black", dots[0][0]);
    }

    /** The dots of the EG strips of one page, rows of the given bytes. */
    private static boolean[][] dots(String page, int bytes, int height) {
        // Each EG line gives its width in bytes, a row count, an x, a top row and hex data, and
        // every strip is placed from the left edge without reading its x. A byte is two hex
        // digits, and the byte for row r and column byte b starts at character (r × bytes + b) ×
        // 2, so row 1, byte 2 is at characters 100 and 101; bits fill dots most significant first,
        // from left to right.
        boolean[][] dots = new boolean[height][bytes * 8];
        for (String line : page.split("\r\n")) {
            if (!line.startsWith("EG ")) {
                continue;
            }
            String[] f = line.split(" ");
            // Every strip must be as wide as a page row, or the bit positions would land in the
            // wrong columns.
            assertEquals(String.valueOf(bytes), f[1]);
            int rows = Integer.parseInt(f[2]), top = Integer.parseInt(f[4]);
            for (int r = 0; r < rows; r++) {
                for (int b = 0; b < bytes; b++) {
                    int v = Integer.parseInt(f[5].substring((r * bytes + b) * 2, (r * bytes + b) * 2 + 2), 16);
                    for (int bit = 0; bit < 8; bit++) {
                        dots[top + r][b * 8 + bit] = (v & (0x80 >> bit)) != 0;
                    }
                }
            }
        }
        return dots;
    }

    @Test
    public void receiptHasNoGapSenseAndUnknownPaperIsCancelled() throws Exception {
        Printer p = printer("Сеть", _tcp.address(), 203);
        PrinterInfo info = discovered(p);
        _spooler.startTracking(info.getId());
        Paper receipt = p.getAllowedPapers().get(2);
        assertEquals(Paper.TYPE_RECEIPT, receipt.type());
        print(info, receipt, 1, PrintJobInfo.STATE_COMPLETED);
        assertTrue(_tcp.awaitDone(1, 5000));
        String cpcl = _tcp.received();
        // A receipt page still has 264 in its header but goes straight to its EG strips, with no
        // gap sensing and no FORM before PRINT.
        assertTrue(cpcl.startsWith("! 0 200 200 264 1\r\nEG "));
        assertTrue(cpcl.endsWith("\r\nPRINT\r\n"));
        assertFalse(cpcl.contains("GAP-SENSE"));
        assertFalse(cpcl.contains("FORM"));

        // A paper of another printer cannot be printed here: the job is cancelled and the printer
        // receives nothing more.
        Paper other = printer("Другой", "127.0.0.1:2", 203).getAllowedPapers().get(0);
        PrintJobId job = print(info, other, 1, PrintJobInfo.STATE_CANCELED);
        assertTrue(_tcp.awaitDone(2, 5000));
        assertEquals(cpcl, _tcp.received());
    }

    @Test
    public void twoQueuedJobsPrintOneAfterTheOther() throws Exception {
        Printer p = printer("Сеть", _tcp.address(), 203);
        PrinterInfo info = discovered(p);
        _spooler.startTracking(info.getId());
        PrintJobId first = _spooler.queue(info.getId(), p.getAllowedPapers().get(0).getMediaSize(), 1, pdf());
        PrintJobId second = _spooler.queue(info.getId(), p.getAllowedPapers().get(0).getMediaSize(), 1, pdf());
        // the main thread is busy: the first job's start waits on it
        Thread.sleep(500);
        // The first job starts only after the main looper runs, and the second has no states yet
        // because it waits for the first.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(PrintJobInfo.STATE_STARTED), _spooler.states(first));
        assertEquals(List.of(), _spooler.states(second));
        // Waiting for the second job to complete also covers the first, which has completed by
        // then.
        assertTrue(_spooler.waitFor(second, PrintJobInfo.STATE_COMPLETED, 10000));
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), _spooler.states(first));
        assertTrue(_tcp.awaitDone(2, 5000));
    }

    /** The socket that the app's connection to the MAC gets; what it writes goes to the stream. */
    private static void bluetooth(String mac, PipedOutputStream stream) throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(stream);
    }

    @Test
    public void printGoesToBluetoothMac() throws Exception {
        String mac = "00:11:22:33:44:55";
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only the array write of this PipedOutputStream is overridden, and it copies the bytes
        // into sent; no pipe input is connected.
        bluetooth(mac, new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                sent.write(b, off, len);
            }
        });
        Printer p = printer("K319", mac, 203);
        PrinterInfo info = discovered(p);
        _spooler.startTracking(info.getId());
        print(info, p.getAllowedPapers().get(0), 1, PrintJobInfo.STATE_COMPLETED);
        // ISO-8859-1 maps each byte to one char, so the binary dot data reads back byte for byte.
        String cpcl = sent.toString("ISO-8859-1");
        assertTrue(cpcl.startsWith("! 0 200 200 264 1\r\nGAP-SENSE\r\nEG 48 8 0 0 "));
        assertTrue(cpcl.endsWith("FORM\r\nPRINT\r\n"));
    }

    @Test
    public void droppedConnectionCancelsTheJob() throws Exception {
        // Every write fails, so the Bluetooth job must end cancelled rather than completed.
        bluetooth("00:11:22:33:44:66", new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("link lost");
            }
        });
        Printer lost = printer("K319", "00:11:22:33:44:66", 203);
        PrinterInfo bt = discovered(lost);
        _spooler.startTracking(bt.getId());
        print(bt, lost.getAllowedPapers().get(0), 1, PrintJobInfo.STATE_CANCELED);

        // A loopback server accepts one connection and closes it with SO_LINGER set to 0, which
        // resets the connection; printing to it must also end cancelled.
        try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = dropping.accept()) {
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    // closed
                }
            }).start();
            Printer p = printer("Сеть", "127.0.0.1:" + dropping.getLocalPort(), 203);
            PrinterInfo info = discovered(p);
            _spooler.startTracking(info.getId());
            print(info, p.getAllowedPapers().get(0), 1, PrintJobInfo.STATE_CANCELED);
        }
    }

    @Test
    public void cancelDropsJobNotStarted() throws Exception {
        String address = _tcp.address();
        int port = Integer.parseInt(address.split(":")[1]);
        // With the TcpPrinter closed first, the tracked printer cannot connect, so the job stays
        // queued.
        _tcp.close();
        Printer p = printer("Сеть", address, 203);
        PrinterInfo info = discovered(p);
        _spooler.startTracking(info.getId());
        // the printer is off: the job waits in the queue
        PrintJobId job = _spooler.queue(info.getId(), p.getAllowedPapers().get(0).getMediaSize(), 1, pdf());
        _spooler.requestCancel(job);
        // The printer comes back on the same port, and within 1.5 s the cancelled job neither
        // starts nor opens a connection.
        _tcp = new TcpPrinter(port);
        assertFalse(_spooler.waitFor(job, PrintJobInfo.STATE_STARTED, 1500));
        assertEquals(0, _tcp.connections());
        // cancelled, and nothing after that
        assertEquals(Arrays.asList(PrintJobInfo.STATE_CANCELED), _spooler.states(job));
    }
}
