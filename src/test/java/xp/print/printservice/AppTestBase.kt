package xp.print.printservice

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.PrinterManager

/** Robolectric starts App (and Koin) for every test; Koin's global context is stopped after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    private val servers = ArrayList<ServerSocket>()

    @After
    fun stopKoinAndServers() {
        stopKoin()
        servers.forEach { it.close() }
    }

    val printerManager: PrinterManager get() = GlobalContext.get().koin.get()

    /** Runs the main looper until [done] holds; Rx and Room deliver to it from their threads. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Saves [attr] through PrinterManager and waits until the manager holds it. */
    fun savePrinter(attr: PrinterAttr) {
        printerManager.addPrinter(attr)
        waitFor { printerManager.getPrinterByName(attr.name)?.mAttr?.address == attr.address }
    }

    /** A network printer: a TCP server on 127.0.0.1 that keeps every byte it receives. */
    inner class PrinterServer {
        val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { servers += it }
        val address = "127.0.0.1:${socket.localPort}"
        private val received = ByteArrayOutputStream()

        init {
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val client = socket.accept()
                        thread(isDaemon = true) {
                            client.getInputStream().use { input ->
                                val buffer = ByteArray(4096)
                                var n = input.read(buffer)
                                while (n >= 0) {
                                    synchronized(received) { received.write(buffer, 0, n) }
                                    n = input.read(buffer)
                                }
                            }
                        }
                    }
                }
            }
        }

        fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }
    }
}
