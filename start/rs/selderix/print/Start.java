package rs.selderix.print;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.SettingsActivity;
import standin.PrintSpooler;
import standin.ShadowPdfRenderer;
import standin.TcpPrinter;

/**
 * Starts the app under Robolectric the way Android does (see README):
 * app - the Application (Core) from the manifest, then the launcher SettingsActivity; prints the screen.
 * printService - RenteTix driven by the print spooler stand-in, printing one page on the TCP printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void app() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a positive id get a resource name; unset ids stay blank.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Each nesting level adds two spaces of indent.
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void printService() throws Exception {
        // Port 0 binds a free port; try-with-resources closes the listener when the test ends.
        try (TcpPrinter tcp = new TcpPrinter(0)) {
            Printer p = PrintServiceTest.printer("Сетевой", tcp.address(), 203);
            PrintSpooler spooler = new PrintSpooler(RenteTix.class);
            spooler.startDiscovery();
            PrinterInfo info = spooler.printers.get(0);
            System.out.println("Discovered: " + info);
            spooler.startTracking(info.getId());

            // One copy on the printer's first allowed paper; the job's data is the PDF from
            // PrintServiceTest.pdf.
            PrintJobId job = spooler.queue(info.getId(), p.getAllowedPapers().get(0).getMediaSize(), 1, PrintServiceTest.pdf());
            // Waits up to 10 seconds for the job to complete, then up to 5 seconds for the printer
            // connection to be read to its end.
            spooler.waitFor(job, PrintJobInfo.STATE_COMPLETED, 10000);
            tcp.awaitDone(1, 5000);
            System.out.println("Job states: " + spooler.states(job));
            for (String line : tcp.received().split("\r\n")) {
                // Lines longer than 60 characters are cut to their first 60, followed by "...".
                System.out.println(line.length() > 60 ? line.substring(0, 60) + "..." : line);
            }
        }
    }
}
