/*
 * Publishes the printers saved in the local database to the Android print framework and sends
 * queued print jobs to a CPCLPrinter handler. A discovery session reads every stored Printer and
 * turns it into a PrinterInfo with a resolution, monochrome mode, zero margins and its allowed
 * paper sizes, then adds them all. When the framework starts tracking one printer, the session
 * creates the handler that the service keeps in _printer. Printing and cancelling reach a printer
 * only after that tracking call.
 */
package rs.selderix.print;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import cs.orm.ORMHelper;

import java.util.ArrayList;
import java.util.List;

import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.SettingsActivity;
import rs.rentetix.R;

public class RenteTix extends PrintService {

    private class SelderixDiscovery extends PrinterDiscoverySession implements Runnable {

        private Thread _discoverer;

        @Override
        public void onDestroy() {

        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> printerIds) {
            // Calling run() rather than start() runs discovery synchronously on the current
            // thread, so the printers are added before this method returns.
            _discoverer = new Thread(this);
            _discoverer.run();
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            Log.d("UP", "StartPrinterStateTracking");
            // Only one handler is kept. If it does not equal the tracked id, it is interrupted and
            // dropped, and a new one is built from the printer's local id, which run() sets to the
            // stored database id.
            if (_printer != null && !_printer.equals(printerId)) {
                _printer.interrupt();
                _printer = null;
            }
            if (_printer == null){
                _printer = new CPCLPrinter(printerId.getLocalId(), RenteTix.this);
            }
        }

        @Override
        public void onStopPrinterDiscovery() {
            if (_discoverer != null)
                _discoverer.interrupt();
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            Log.d("UP", "StopPrinterStateTracking");
        }

        @Override
        public void onValidatePrinters(List<PrinterId> list) {
            Log.d("UP", "Validate printer");
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            try {
                List<PrinterInfo> result = new ArrayList<>();
                for (Printer printer : ORMHelper.loadAll(Printer.class)) {
                    PrinterId id = generatePrinterId(String.valueOf(printer.id()));
                    PrinterInfo.Builder builder = new PrinterInfo.Builder(id, printer.name(), PrinterInfo.STATUS_IDLE);
                    PrinterCapabilitiesInfo.Builder cbuilder = new PrinterCapabilitiesInfo.Builder(id);
                    // Horizontal resolution is 70 % of the stored DPI, truncated: 203 DPI gives
                    // 142 x 203 and 300 DPI gives 210 x 300.
                    cbuilder.addResolution(new PrintAttributes.Resolution("DPI" + printer.dpi(), String.valueOf(printer.dpi()), (int)(printer.dpi() * 0.7), printer.dpi()), true);
                    cbuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                    cbuilder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
                    // Each allowed paper becomes a media size, and the paper marked default
                    // becomes the framework's default size.
                    for (Paper paper : printer.getAllowedPapers())
                        cbuilder.addMediaSize(paper.getMediaSize(), paper.isDefault());
                    builder.setCapabilities(cbuilder.build());
                    // The custom icon and the settings info intent are set only on API 24 and
                    // later, where these builder methods exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setHasCustomPrinterIcon(true);
                        builder.setIconResourceId(R.drawable.ic_launcher_k319);
                        builder.setInfoIntent(PendingIntent.getActivity(RenteTix.this, 100, new Intent(RenteTix.this, SettingsActivity.class), 0));
                    }
                    result.add(builder.build());
                }
                Log.d("UP", "Adding " + result.size());
                addPrinters(result);

            } finally {
                // The finally block clears the field even when loading throws, so a later stop
                // request finds no thread to interrupt.
                _discoverer = null;
            }
        }
    }

    /**
     * Handler for the currently tracked printer, shared by the discovery session and the job
     * callbacks; it is null until tracking starts.
     */
    private CPCLPrinter _printer;


    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new SelderixDiscovery();
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        Log.d("UP", "onPrintJobQueued");
        // A job queued before any printer is tracked is left untouched here.
        if (_printer != null) {
            _printer.print(printJob);
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        if (_printer != null) {
            _printer.cancel(printJob.getId());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
