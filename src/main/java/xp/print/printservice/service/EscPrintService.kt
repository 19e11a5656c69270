/*
 * Android print service that hands printer discovery to an EscPrinterDiscoverySession and forwards
 * queued and cancelled print jobs to a PrinterManager. The one PrinterManager comes from Koin and
 * is shared with every discovery session this service creates. When the manager cannot accept a
 * queued job, the job is failed at once.
 */
package xp.print.printservice.service

import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log
import org.koin.android.ext.android.get
import xp.print.printservice.BuildConfig
import xp.print.printservice.printer.PrinterManager

class EscPrintService: PrintService() {

    private val TAG = "EscPrintService"
    private val DEBUG = BuildConfig.DEBUG

    private val mPrinterManager: PrinterManager = get()

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession? {

        if (DEBUG) Log.e(TAG, "onCreatePrinterDiscoverySession")

        return EscPrinterDiscoverySession(this, mPrinterManager)

    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {

        if (DEBUG) Log.e(TAG, "onRequestCancelPrintJob:${printJob}")

        mPrinterManager.cancelTask(printJob)
    }

    override fun onPrintJobQueued(printJob: PrintJob) {

        if (DEBUG) Log.e(TAG, "onPrintJobQueued:${printJob},${printJob.info}")

        val handle = mPrinterManager.enqueueTask(printJob)

        // A false result from enqueueTask means the manager took no task, so the job is failed
        // with that message rather than left waiting.
        if (!handle) {
            Log.e(TAG, "printer has been removed!")
            printJob.fail("printer has been removed!")
        }
    }
}
