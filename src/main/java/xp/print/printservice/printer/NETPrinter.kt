/*
 * Opens a plain TCP socket to a network printer described by a "host:port" address and hands back
 * its output stream. Nothing is tracked for this printer type, so the state-tracking methods do
 * nothing and verification always passes.
 */
package xp.print.printservice.printer

import android.util.Log
import java.io.OutputStream
import java.net.Socket
import xp.print.printservice.model.data.PrinterAttr

class NETPrinter(name: String, attr: PrinterAttr) : Printer(name, attr) {

    private val TAG = "NETPrinter"
    var IP: String = ""
    var PORT: Int = 9100

    /**
     * Example: "host:9200" gives IP "host" and PORT 9200, while "host" alone keeps 9100. A port
     * that is not a number makes the constructor throw NumberFormatException.
     */
    init {
        val ip_port = attr.address.split(':')
        if (ip_port.size > 1) {
            IP = ip_port[0]
            PORT = Integer.parseInt(ip_port[1])
        } else {
            IP = ip_port[0]
            PORT = 9100
        }
    }

    override public fun openPrinter(): OutputStream? {
        if (DEBUG) Log.e(TAG, "openPrinter:" + IP + ",," + PORT)
        try {
            // The Socket constructor connects and blocks until then, so the caller must be off the
            // main thread. On failure mOutputStream keeps whatever value it had.
            val netSocket: Socket = Socket(IP, PORT)
            mOutputStream = netSocket.getOutputStream()
        } catch (e: Exception) {
            Log.e(TAG, "open printer fail, " + e)
        }

        return mOutputStream
    }

    override public fun verifyPrinter() = true

    override public fun startTrackPrinterState() {
    }

    override public fun stopTrackPrinterState() {
    }
}
