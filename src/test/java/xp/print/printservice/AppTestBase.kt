package xp.print.printservice

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.os.Looper
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer
import xp.print.printservice.printer.PrinterManager
import xp.print.printservice.ui.addprinter.AddPrintersActivity

/**
 * Robolectric starts App (and Koin) for every test; Koin's global context is stopped after it.
 * The screen is tall enough for every row the tests save.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
abstract class AppTestBase {
    /**
     * Every server opened in a test is closed afterwards, so its port and accept thread do not
     * carry into the next test.
     */
    private val servers = ArrayList<ServerSocket>()

    @After
    fun stopKoinAndServers() {
        // Robolectric creates App again for each test and Koin refuses to start twice, so the
        // global context has to be stopped every time.
        stopKoin()
        // Removes any TestScheduler a test installed, so later tests get the real computation
        // scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null)
        servers.forEach { it.close() }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    val printerManager: PrinterManager get() = GlobalContext.get().koin.get()

    /** Grants every permission the manifest asks for. */
    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // The permissions come from the manifest, so a newly requested one is granted without
        // editing the tests.
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }

    fun launchList(): AddPrintersActivity = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()

    fun rows(activity: AddPrintersActivity): RecyclerView = activity.findViewById(R.id.list)!!

    /** The launched activity that [activity]'s last startActivity asked for. */
    inline fun <reified T : Activity> follow(activity: Activity): T {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Runs the main looper until [done] holds; Rx and Room deliver to it from their threads. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // idleFor moves the looper clock ahead for delayed posts, and the real sleep gives
        // background threads time to post.
        while (!done()) {
            // Fails with "timed out" after timeoutMs, 10 s by default.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Saves [attr] through PrinterManager and waits until the manager holds it; Room may emit the
     * table more than once, and every emission rebuilds the printers, so it waits for the same
     * instance twice in a row.
     */
    fun savePrinter(attr: PrinterAttr) {
        printerManager.addPrinter(attr)
        var seen: Printer? = null
        // The sleep between checks gives Room a chance to emit again before an instance is
        // accepted as settled.
        waitFor {
            // Comparing toString means an update under the same name counts only once its new
            // fields are held.
            val held = printerManager.getPrinterByName(attr.name)?.takeIf { it.mAttr.toString() == attr.toString() }
            (held != null && held === seen).also { seen = held; Thread.sleep(150) }
        }
    }

    /**
     * productId is also the last segment of the device path, so each product id gives a distinct
     * device name.
     */
    fun usbDevice(productId: Int, vendorId: Int, vararg configurations: UsbConfiguration): UsbDevice =
        UsbDevice.Builder("/dev/bus/usb/001/$productId", vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
            arrayOf(*configurations), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })

    /** A network printer: a TCP server on 127.0.0.1 that keeps every byte it receives. */
    inner class PrinterServer(port: Int = 0) {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 5.
        val socket = ServerSocket(port, 5, InetAddress.getLoopbackAddress()).also { servers += it }
        val address = "127.0.0.1:${socket.localPort}"
        private val received = ByteArrayOutputStream()
        // Both counters are written by the server threads and read by the test thread.
        @Volatile var accepted = 0
        @Volatile var closed = 0

        init {
            // Accepts until stopKoinAndServers closes the socket; runCatching swallows the
            // exception accept then throws.
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val client = socket.accept()
                        accepted++
                        thread(isDaemon = true) {
                            // Reads until the client closes its end, so closed counts only
                            // finished connections.
                            client.getInputStream().use { input ->
                                val buffer = ByteArray(4096)
                                var n = input.read(buffer)
                                while (n >= 0) {
                                    // Locked because bytes() may copy the buffer while a client
                                    // thread is writing.
                                    synchronized(received) { received.write(buffer, 0, n) }
                                    n = input.read(buffer)
                                }
                            }
                            closed++
                        }
                    }
                }
            }
        }

        fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }
    }
}
