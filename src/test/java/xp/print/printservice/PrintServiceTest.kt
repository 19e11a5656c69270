/*
 * Checks EscPrintService from the print spooler's side: printer discovery, status tracking, and
 * jobs rendered from a small PDF into ESC/POS bytes sent to a local TCP printer. Spooler binds to
 * the service, registers itself as its client, queues jobs and records every state, added printer
 * and removed id reported back. commands turns the captured bytes into named commands, so each
 * test can compare the whole stream against the pages, copies and settings it asked for.
 */
package xp.print.printservice

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrinterDiscoverySession
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.FileOutputStream
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer
import xp.print.printservice.service.EscPrintService

/** Drives EscPrintService through its binder, with a client that plays the print spooler. */
class PrintServiceTest : AppTestBase() {

    /**
     * The service is built on first use, so each test gets its own created service.
     */
    private val service by lazy { Robolectric.buildService(EscPrintService::class.java).create().get() }

    /** Serves [document] as every job's data and records what the service reports. */
    inner class Spooler(private val document: ByteArray = ByteArray(0)) : IPrintServiceClient.Stub() {
        /**
         * Jobs are kept here so that the service's getPrintJobInfo and setPrintJobState calls find
         * the same objects the test queued.
         */
        val jobs = HashMap<PrintJobId, PrintJobInfo>()
        val states = ArrayList<Pair<Int, String?>>()
        val added = ArrayList<PrinterInfo>()
        val removed = ArrayList<PrinterId>()
        /**
         * This is the binder the service returns from onBind. setClient hooks this spooler in
         * before any other call, because everything the service reports goes through the client.
         */
        val binder: IPrintService = IPrintService.Stub.asInterface(service.onBind(Intent()))!!.also { it.setClient(this) }

        fun queue(printer: String, copies: Int = 1, vararg pages: PageRange): PrintJobInfo = PrintJobInfo().apply {
            setId(PrintJobId())
            setPrinterId(idOf(printer))
            state = PrintJobInfo.STATE_QUEUED
            this.copies = copies
            this.pages = arrayOf(*pages)
            attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
            documentInfo = PrintDocumentInfo.Builder("job.pdf").build()
            // The job is stored before onPrintJobQueued, so any lookup the service makes during
            // that call already finds it.
            jobs[id!!] = this
            binder.onPrintJobQueued(this)
        }

        override fun getPrintJobInfos() = jobs.values.toList()
        override fun getPrintJobInfo(id: PrintJobId) = jobs[id]
        /**
         * Each report is applied to the stored job and appended in order, so tests can check the
         * exact sequence, such as STARTED then COMPLETED.
         */
        override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
            jobs[id]!!.state = state
            states += state to error
            return true
        }
        override fun setPrintJobTag(id: PrintJobId, tag: String?) = true
        override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) = FileOutputStream(fd.fileDescriptor).write(document)
        override fun setProgress(id: PrintJobId, progress: Float) {}
        override fun setStatus(id: PrintJobId, status: CharSequence?) {}
        override fun setStatusRes(id: PrintJobId, res: Int, app: CharSequence?) {}
        override fun onPrintersAdded(printers: ParceledListSlice<*>) { added += printers.list.map { it as PrinterInfo } }
        override fun onPrintersRemoved(ids: ParceledListSlice<*>) { removed += ids.list.map { it as PrinterId } }
        override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
    }

    /**
     * The printer's name is used as the local id under this service's component, which is the id
     * the discovery test expects for each saved printer.
     */
    private fun idOf(name: String) = PrinterId(ComponentName(app, EscPrintService::class.java), name)

    /**
     * This is a printer of type 1 with 58mm media, 2000 by 8268 thousandths of an inch, at 200
     * dpi.
     */
    private fun net(name: String, address: String) = PrinterAttr(name, "58mm", 2000, 8268, 200, 1, address)

    /** A PDF of uncompressed page objects with the given MediaBox sizes in points. */
    private fun pdf(vararg sizes: Pair<Int, Int>) = ("%PDF-1.4\n1 0 obj << /Type /Pages /Count ${sizes.size} >> endobj\n" +
        sizes.mapIndexed { i, (w, h) -> "${i + 2} 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 $w $h] >> endobj\n" }
            .joinToString("") + "%%EOF\n").toByteArray()

    /** Names the ESC/POS commands in [bytes]; a raster band shows its size and its first and last inked rows. */
    private fun commands(bytes: ByteArray): List<String> {
        // The density command is matched with a trailing 5; the others are matched as the Printer
        // constants stand.
        val named = mapOf("density" to Printer.DENSITYCMD + 5, "alarm" to Printer.ALARMCMD, "cashbox1" to Printer.CASHBOX1CMD,
            "cashbox2" to Printer.CASHBOX2CMD, "cut" to Printer.CUTCOMMAND, "feed" to Printer.FEEDCOMMAND)
        val out = ArrayList<String>()
        var i = 0
        fun u(at: Int) = bytes[at].toInt() and 0xff
        while (i < bytes.size) {
            // A band starts with three fixed bytes and one skipped byte. Then come the width in
            // bytes and the height in rows, each two bytes with the low byte first. For example,
            // 50, 0, 134, 1 gives 50x390, and the band then spans 8 + 19500 bytes.
            if (bytes.size - i >= 8 && u(i) == 0x1d && u(i + 1) == 0x76 && u(i + 2) == 0x30) {
                val w = u(i + 4) + 256 * u(i + 5)
                val h = u(i + 6) + 256 * u(i + 7)
                // A row counts as inked when any of its bytes is nonzero. Indexes past the end are
                // skipped, so a band that is still arriving is read without error.
                val inked = (0 until h).filter { row -> (0 until w).any { i + 8 + row * w + it < bytes.size && u(i + 8 + row * w + it) != 0 } }
                out += "raster ${w}x$h ink ${inked.firstOrNull()}-${inked.lastOrNull()}"
                i += 8 + w * h
            } else {
                // The first named command whose bytes all match at i wins. If none matches,
                // parsing stops and the list ends with the offset, so any stray byte fails the
                // comparison.
                val (name, command) = named.entries.firstOrNull { (_, c) -> c.indices.all { i + it < bytes.size && bytes[i + it] == c[it] } }
                    ?: return out + "unknown at $i"
                out += name
                i += command.size
            }
        }
        return out
    }

    @Test
    fun discoveryPublishesEveryPrinterFollowsTheDatabaseAndDropsUnknownIdsOnValidation() {
        savePrinter(net("Front", "127.0.0.1:9"))
        val spooler = Spooler()
        spooler.binder.createPrinterDiscoverySession()
        spooler.binder.startPrinterDiscovery(arrayListOf())
        waitFor { spooler.added.isNotEmpty() }
        val front = spooler.added.single()
        assertEquals(idOf("Front"), front.id)
        val capabilities = front.capabilities!!
        // The capabilities mirror the saved attributes: one media size with the media name as id
        // and the saved width and height, one resolution at the saved dpi, and monochrome only.
        assertEquals(listOf("58mm", 2000, 8268), capabilities.mediaSizes.single().let { listOf(it.id, it.widthMils, it.heightMils) })
        assertEquals(200, capabilities.resolutions.single().horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.colorModes)

        savePrinter(net("Back", "127.0.0.1:10"))
        // Changing Front's media publishes it again as an addition. Removing Back then reports
        // only Back's id.
        savePrinter(net("Front", "127.0.0.1:9").apply { mediaName = "80mm"; mediaWidth = 2810 })
        printerManager.removePrinterByName("Back")
        waitFor { spooler.removed == listOf(idOf("Back")) }
        assertEquals(listOf("Front" to "58mm", "Back" to "58mm", "Front" to "80mm"),
            spooler.added.map { it.name to it.capabilities!!.mediaSizes.single().id })

        // Reaches the service's discovery session by reflection, to add a printer the database
        // never held.
        val session = ReflectionHelpers.getField<PrinterDiscoverySession>(service, "mDiscoverySession")
        session.addPrinters(listOf(PrinterInfo.Builder(idOf("Ghost"), "Ghost", PrinterInfo.STATUS_IDLE).build()))
        spooler.binder.validatePrinters(listOf(idOf("Ghost"), idOf("Front")))
        // Validation removes Ghost, which was never saved, and not Front, so Ghost is the second
        // and last removed id.
        waitFor { spooler.removed.size == 2 }
        assertEquals(idOf("Ghost"), spooler.removed.last())
    }

    @Test
    fun aTrackedPrinterIsIdleWhileItsServerAcceptsAndPollingEndsWithTheTracking() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // The port is free and then closed, so nothing answers there until PrinterServer binds it
        // later.
        val port = ServerSocket(0).use { it.localPort }
        savePrinter(net("Front", "127.0.0.1:$port"))
        val spooler = Spooler()
        spooler.binder.createPrinterDiscoverySession()
        spooler.binder.startPrinterDiscovery(arrayListOf())
        spooler.binder.startPrinterStateTracking(idOf("Front"))
        waitFor { spooler.added.isNotEmpty() }

        // Each 3-second step triggers a poll. The first poll finds no listener and reports the
        // printer unavailable.
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        waitFor { spooler.added.last().status == PrinterInfo.STATUS_UNAVAILABLE }
        val server = PrinterServer(port)
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        waitFor { spooler.added.last().status == PrinterInfo.STATUS_IDLE }

        spooler.binder.stopPrinterStateTracking(idOf("Front"))
        idle()
        // After tracking stops, 20 seconds of clock time pass until the single accepted connection
        // is closed. Any further time must bring neither a new connection nor a new publish.
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        waitFor { server.closed == 1 }
        val published = spooler.added.size
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        // A real pause and a looper drain give any stray poll the chance to show up before the
        // counts are checked.
        Thread.sleep(300)
        idle()
        assertEquals(1, server.accepted)
        assertEquals(published, spooler.added.size)
    }

    @Test
    fun aQueuedJobSendsItsPagesInRangeOncePerCopyWithTheCommandsTheSettingsAsk() {
        // These settings decide the extra commands: density and alarm open the job, cut and feed
        // follow each page, and cashbox1 closes it.
        prefs.edit().putString("print_alarm", "1").putString("print_cashbox1", "2")
            .putBoolean("autoCut", true).putBoolean("autoFeed", true).commit()
        val server = PrinterServer()
        savePrinter(net("Front", server.address))
        val spooler = Spooler(pdf(200 to 100, 300 to 300, 100 to 300))
        // Two copies of pages 1 and 3 are requested. The expected stream sends each page twice in
        // a row before moving to the next page.
        spooler.queue("Front", 2, PageRange(0, 0), PageRange(2, 2))

        // 2000 thousandths of an inch at 200 dpi: 400 dots, 50 bytes a row. Page 1 (200x100 pt) scales to
        // 400x200, inked rows 50-149, trimmed to 150 rows + 240 blank; page 3 (100x300 pt) to 400x1200,
        // inked rows 300-899, 900 + 240 rows sent as bands of 1000 and 140.
        val page1 = listOf("raster 50x390 ink 50-149", "cut", "feed")
        val page3 = listOf("raster 50x1000 ink 300-899", "raster 50x140 ink null-null", "cut", "feed")
        val expected = listOf("density", "alarm") + page1 + page1 + page3 + page3 + "cashbox1"
        waitFor { commands(server.bytes()) == expected }
        waitFor { spooler.states.size == 2 }
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_COMPLETED to null), spooler.states)
    }

    @Test
    fun aCancelRequestStopsThePagesNotYetRenderedAndEndsTheJobCanceled() {
        val server = PrinterServer()
        savePrinter(net("Front", server.address))
        val spooler = Spooler(pdf(200 to 100, 200 to 100))
        val job = spooler.queue("Front", 1, PageRange(0, 1))
        // The job is canceled right after queueing, so only the opening density command reaches
        // the server and no page follows, even after the later pause.
        spooler.binder.requestCancelPrintJob(job)
        waitFor { commands(server.bytes()) == listOf("density") && spooler.states.size == 2 }
        Thread.sleep(300)
        idle()
        assertEquals(listOf("density"), commands(server.bytes()))
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_CANCELED to null), spooler.states)
    }

    @Test
    fun aJobToAPrinterThatDoesNotAnswerFailsAsDoesTheJobQueuedBehindItAndALaterJobStillPrints() {
        // The port is free with no listener, so every connection attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        savePrinter(net("Front", "127.0.0.1:$port"))
        val spooler = Spooler(pdf(200 to 100))
        spooler.queue("Front", 1, PageRange(0, 0))
        spooler.queue("Front", 1, PageRange(0, 0))
        waitFor { spooler.states.size == 4 }
        val failed = PrintJobInfo.STATE_FAILED to "IOException: cannot connect to Printer"
        // Both jobs start and both fail with the same message. Sorting by state keeps the check
        // independent of how the two jobs' reports interleave.
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_STARTED to null, failed, failed),
            spooler.states.sortedBy { it.first })

        // Once a server listens on the same port, a third job prints density and then one band,
        // with no cut or feed since those settings are not set in this test.
        val server = PrinterServer(port)
        spooler.queue("Front", 1, PageRange(0, 0))
        waitFor { commands(server.bytes()) == listOf("density", "raster 50x390 ink 50-149") }
        waitFor { spooler.states.size == 6 }
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.states.last().first)
    }

    @Test
    fun aJobForAPrinterThatIsGoneFails() {
        // Nothing is saved under Gone, so the job fails at once with no STARTED report before it.
        val spooler = Spooler(pdf(200 to 100))
        spooler.queue("Gone", 1, PageRange(0, 0))
        waitFor { spooler.states.isNotEmpty() }
        assertEquals(listOf(PrintJobInfo.STATE_FAILED to "printer has been removed!"), spooler.states)
    }
}
