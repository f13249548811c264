/*
 * Stand-in for Android's print spooler, the host that drives a PrintService, which Robolectric
 * does not have. It does the spooler's part and no more: creates the service, hands it this client
 * through the service's own binder, opens a discovery session, starts discovery, starts and stops
 * printer tracking, queues jobs whose document data is a given PDF file, asks to cancel them, and
 * records the printers reported and every state change of each job.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintSpooler implements IPrintServiceClient {
    public final List<PrinterInfo> printers = new ArrayList<>();
    private final Map<PrintJobId, PrintJobInfo> _jobs = new HashMap<>();
    private final Map<PrintJobId, File> _documents = new HashMap<>();
    private final Map<PrintJobId, List<Integer>> _states = new HashMap<>();
    private final IPrintService _service;
    public final PrintService service;

    public PrintSpooler(Class<? extends PrintService> serviceClass) throws Exception {
        service = Robolectric.buildService(serviceClass).create().get();
        _service = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        _service.setClient(this);
        _service.createPrinterDiscoverySession();
        idle();
    }

    /** Runs what the service posted to its main thread; the job states change only there. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void startDiscovery() throws Exception {
        _service.startPrinterDiscovery(new ArrayList<PrinterId>());
        idle();
    }

    public void startTracking(PrinterId printer) throws Exception {
        _service.startPrinterStateTracking(printer);
        idle();
    }

    public void stopTracking(PrinterId printer) throws Exception {
        _service.stopPrinterStateTracking(printer);
        idle();
    }

    /** Queues a job of the given copies on the printer and media size; its data is the PDF file. */
    public PrintJobId queue(PrinterId printer, PrintAttributes.MediaSize media, int copies, File pdf) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(pdf.getName());
        info.setPrinterId(printer);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(media)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder(pdf.getName()).build());
        _jobs.put(info.getId(), info);
        _documents.put(info.getId(), pdf);
        _states.put(info.getId(), new ArrayList<Integer>());
        _service.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return info.getId();
    }

    public void requestCancel(PrintJobId id) throws Exception {
        _service.requestCancelPrintJob(new PrintJobInfo(_jobs.get(id)));
        idle();
    }

    /** The states the service set on the job, in order. */
    public List<Integer> states(PrintJobId id) {
        return new ArrayList<>(_states.get(id));
    }

    /** Runs the main thread until the job reaches the state, or the time is up. */
    public boolean waitFor(PrintJobId id, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (states(id).contains(state)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        return new ArrayList<>(_jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return _jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo info = _jobs.get(id);
        if (info == null) {
            return false;
        }
        info.setState(state);
        _states.get(id).add(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        return _jobs.containsKey(id);
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try (FileOutputStream os = new FileOutputStream(fd.getFileDescriptor())) {
            os.write(Files.readAllBytes(_documents.get(id).toPath()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice list) {
        printers.addAll((List<PrinterInfo>) list.getList());
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice list) {
        printers.removeAll(list.getList());
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
