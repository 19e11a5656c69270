/*
 * Publishes the printers known to PrinterManager to the Android print framework and keeps that
 * list current. Each Printer's PrinterAttr becomes a PrinterInfo with one media size, one
 * resolution, zero margins and monochrome only. The session registers as a change listener when
 * built and unregisters in onDestroy; discovery, validation and the change callbacks add or remove
 * these infos. State tracking polls a printer every 3 seconds on an IO thread and republishes its
 * status on the main thread, with one subscription per tracked id kept in trackTasks.
 */
package xp.print.printservice.service

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession
import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xp.print.printservice.BuildConfig
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer
import xp.print.printservice.printer.PrinterManager
import xp.print.printservice.printer.PrinterManager.onPrinterChangeListener
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class EscPrinterDiscoverySession(val mService: EscPrintService, val mPrinterManager: PrinterManager): PrinterDiscoverySession(),onPrinterChangeListener {
    private val TAG = "EscPrinterDiscovery"
    private val DEBUG = BuildConfig.DEBUG

    /**
     * Holds the polling subscription for each printer id whose state is being tracked; entries are
     * removed and disposed in onStopPrinterStateTracking.
     */
    private val trackTasks: HashMap<PrinterId, Disposable> = HashMap()

    /**
     * Registering in init means change callbacks can arrive as soon as the session exists, before
     * discovery has started.
     */
    init {
        mPrinterManager.registerOnPrinterChangeListener(this)
    }

    override fun onPrinterUpdate(printer: Printer) {
        val printerinfos: MutableList<PrinterInfo> = ArrayList()
        val info = createPrinterInfo(printer.mAttr)
        if (info != null) {
            printerinfos += info
            addPrinters(printerinfos)
        }
    }

    /**
     * A full PrinterInfo is rebuilt only to get its id; ids come from generatePrinterId on the
     * printer name, so it matches the id published on add. If building fails, nothing is removed.
     */
    override fun onPrinterRemove(printer: Printer) {
        val printerinfos: MutableList<PrinterId> = ArrayList()
        val info = createPrinterInfo(printer.mAttr)
        if (info != null) {
            printerinfos += info.id
            removePrinters(printerinfos)
        }
    }

    override fun onPrinterAdd(printer: Printer) {
        val printerinfos: MutableList<PrinterInfo> = ArrayList()
        val info = createPrinterInfo(printer.mAttr)
        if (info != null) {
            printerinfos += info
            addPrinters(printerinfos)
        }
    }

    /**
     * priorityList is not used. Every printer from the manager is published in one addPrinters
     * call, skipping those whose PrinterInfo could not be built.
     */
    override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
        if (DEBUG) Log.e(TAG,"onStartPrinterDiscovery")

        val printers = mPrinterManager.getPrinters()

        if (DEBUG) Log.e(TAG,"getprinter:${printers.size}")

        val printerinfos: MutableList<PrinterInfo> = ArrayList<PrinterInfo>()

        for (printer in printers){
            val info = createPrinterInfo(printer.mAttr)
            if (info != null)
                printerinfos += info
        }

        addPrinters(printerinfos)
    }

    override fun onValidatePrinters(printerIds: List<PrinterId>) {

        if (DEBUG) Log.e(TAG,"onValidatePrinters : ${printerIds.size}")

        printerIds.forEach {
            if (DEBUG) Log.e(TAG,it.toString())

            // The local id is the printer name, because createPrinterInfo builds ids from
            // info.name. Names the manager no longer knows are removed from the framework's list.
            val printer = mPrinterManager.getPrinterByName(it.localId!!)

            if (printer == null) {
                removePrinters(arrayListOf(it))
                return@forEach
            }

            addPrinters(arrayListOf(createPrinterInfo(printer.mAttr)))
        }
    }

    override fun onStopPrinterDiscovery() {
        if (DEBUG) Log.e(TAG,"onStopPrinterDiscovery")
    }

    /**
     * Returns null when PrinterInfo.Builder.build throws, and the callers then skip the printer.
     * MediaSize takes width and height in mils, so a roll 2 inches wide needs mediaWidth 2000.
     */
    private fun createPrinterInfo(info: PrinterAttr): PrinterInfo? {

        val id = mService.generatePrinterId(info.name)

        val builder = PrinterInfo.Builder(
                id,
                info.name,
                PrinterInfo.STATUS_IDLE)

        val capbuilder = PrinterCapabilitiesInfo.Builder(id)

        // The media name is used as both id and label, and true makes it the default. The same
        // name is used for the single resolution, which has equal horizontal and vertical dpi.
        capbuilder.addMediaSize(PrintAttributes.MediaSize(info.mediaName , info.mediaName , info.mediaWidth , info.mediaHeight), true)
        capbuilder.addResolution(PrintAttributes.Resolution(info.mediaName , info.mediaName , info.dpi , info.dpi), true)

        capbuilder.setMinMargins(PrintAttributes.Margins(0,0,0,0))
        // Monochrome is both the only supported colour mode and the default.
        capbuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,PrintAttributes.COLOR_MODE_MONOCHROME)
        builder.setCapabilities(capbuilder.build())

        var result: PrinterInfo? = null

        try {
            Log.e(TAG,"createPrinterInfo success")
            result = builder.build()
        } catch (e: Exception) {
            System.err.println(e.toString())
            Log.e(TAG,"createPrinterInfo fail")
        }

        return result
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        if (DEBUG) Log.e(TAG, "onStartPrinterStateTracking")

        // printers is the list of infos this session has already published. Tracking starts only
        // for an id that was published and that the manager still knows.
        val printerinfos = printers

        val printerinfo = printerinfos.find {it.id == printerId}

        val printer = mPrinterManager.getPrinterByName(printerId.localId!!)

        if (printerinfo == null || printer == null) return

        // Printer-side tracking is started before polling, so the first tick already runs with it
        // active.
        printer.startTrackPrinterState()

        // Poll the printer every 3 seconds and publish its state when it changes
        val waitTask = Observable.interval(3 , TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {( printer.getOutputStream() != null ) and printer.verifyPrinter()}
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The entry is looked up again on each tick because addPrinters may
                            // have replaced it since the last tick.
                            val p = printers.find {info -> info.id == printerId}
                            val newstate = if (it) PrinterInfo.STATUS_IDLE else  PrinterInfo.STATUS_UNAVAILABLE
                            val oldstate = p?.status
                            // Unchanged states are not republished. For example, a false tick
                            // while IDLE publishes UNAVAILABLE, and the next false tick returns
                            // here. oldstate is null only when the id is gone from the list.
                            if (oldstate != null && newstate == oldstate) return@subscribe
                            if (DEBUG) Log.i(TAG, "tracking Printer state : $it")
                            // Built from the current published entry, falling back to the info
                            // captured when tracking started, so only the status changes.
                            val builder = PrinterInfo.Builder(p ?: printerinfo)
                            builder.setStatus(newstate)
                            addPrinters(arrayListOf(builder.build()))
                        },
                        {
                            // interval never completes by itself, so an error in the poll is the
                            // usual way this chain ends. Both the error and completion paths close
                            // the printer.
                            printer.closePrinterDelay()
                        },
                        {
                            printer.closePrinterDelay()
                        })

        // The subscription is stored so onStopPrinterStateTracking and onDestroy can dispose it.
        trackTasks[printerId] = waitTask
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {

        if (DEBUG) Log.e(TAG, "onStopPrinterStateTracking")

        val printer = mPrinterManager.getPrinterByName(printerId.localId!!)
        // Disposing first stops further polls before the printer's tracking is stopped and it is
        // closed. A null printer skips those two calls.
        val t = trackTasks.remove(printerId)
        if (t != null && !t.isDisposed) t.dispose()
        printer?.stopTrackPrinterState()
        printer?.closePrinterDelay()
    }

    override fun onDestroy() {
        if (DEBUG) Log.e(TAG, "onDestroy")
        // Unregistering stops change callbacks into a destroyed session, and every remaining poll
        // is then disposed.
        mPrinterManager.unRegisterOnPrinterChangeListener(this)
        trackTasks.values.forEach {
            if (!it.isDisposed) it.dispose()
        }
    }
}
