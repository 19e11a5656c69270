/*
 * Drives a USB printer, found by product and vendor id, through Android's USB host API. The
 * constructor reads both ids from the stored address. openPrinter finds the matching attached
 * device and obtains permission if needed, then getUsbIO claims a printer-class interface having
 * both a bulk IN and a bulk OUT endpoint and stores connection, interface and endpoints in shared
 * fields. The returned UsbOutputStream writes over that shared connection and releases it on
 * close, so openPrinter must succeed before any write. A detach receiver, active between
 * startTrackPrinterState and stopTrackPrinterState, closes the output when the matching device is
 * unplugged.
 */
package xp.print.printservice.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import xp.print.printservice.App
import xp.print.printservice.model.data.PrinterAttr

class USBPrinter(name: String, attr: PrinterAttr) : Printer(name,attr) {
    private val TAG = "USBPrinter"
    /**
     * Largest number of bytes passed to one bulk transfer.
     */
    private val WRITEBUFFERSIZE = 4096
    /**
     * Action of the PendingIntent given to requestPermission; openPrinter learns the outcome by
     * polling hasPermission, not from this broadcast.
     */
    val ACTION_DEVICE_PERMISSION = "printer.USB_PERMISSION"

    var mUsbManager: UsbManager = App.appcontext.getSystemService(Context.USB_SERVICE) as UsbManager
    var PID: Int
    var VID: Int

    var device: UsbDevice? = null
    var mConnection: UsbDeviceConnection? = null
    var mInput: UsbEndpoint? = null
    var mOutput: UsbEndpoint? = null
    var mInterface: UsbInterface? = null

    init {
        // The address holds the ids as product then vendor, separated by '&': "1234&5678" gives
        // PID 1234 and VID 5678. Without a '&' both become -1, and a non-numeric part makes
        // parseInt throw NumberFormatException.
        val pidVid = attr.address.split('&')
        if ( pidVid.count() > 1 ) {
            PID = Integer.parseInt(pidVid[0])
            VID = Integer.parseInt(pidVid[1])
        } else {
            PID = -1
            VID = -1
        }
    }

    override fun openPrinter(): OutputStream? {

        val deviceList = mUsbManager.deviceList
        // Reset so a device from an earlier call is not reused; the first attached device whose
        // vendor and product ids both match is taken.
        device = null
        for ((_, usbDevice) in deviceList) {
            if (usbDevice.vendorId == VID && usbDevice.productId == PID) {
                device = usbDevice
                break
            }
        }

        if (device == null ) {
            Log.e(TAG,"no usb device $PID&$VID found!")
            return null
        }
        // Without permission it asks the user, then polls once a second for up to ten seconds,
        // blocking the calling thread. Null is returned if permission is not granted in that time
        // or no interface can be claimed.
        if (!mUsbManager.hasPermission(device!!)) {
            val pi = PendingIntent.getBroadcast(App.appcontext, 0, Intent(ACTION_DEVICE_PERMISSION), 0)
            mUsbManager.requestPermission(device!!, pi)
            for (i in 10 downTo 1) {
                Thread.sleep(1000)
                if (mUsbManager.hasPermission(device!!) && getUsbIO() == 0) {
                    return UsbOutputStream()
                }
            }
        } else {
            if (getUsbIO() == 0) {
                return UsbOutputStream()
            }
        }
        return null
    }

    override fun verifyPrinter(): Boolean {
        return true
    }

    /**
     * Returns 0 once an interface is claimed and -1 otherwise. The fields are set to null first,
     * so a failed search keeps none from an earlier device.
     */
    private fun getUsbIO() : Int {
        var openSuccess = -1
        var ui : UsbInterface? = null
        mInterface = ui
        var ue : UsbEndpoint? = null
        mInput = ue
        mOutput = ue
        val count = device!!.interfaceCount
        for ( i in 0 .. count - 1) {
            ui = device!!.getInterface(i)
            if (ui.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                val endpointcount = ui.endpointCount
                // Within one interface, the last bulk IN and the last bulk OUT endpoint found win;
                // endpoints of other transfer types are skipped.
                for ( i1 in 0 .. endpointcount - 1) {
                    ue = ui.getEndpoint(i1)
                    if ( ue.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ue.direction == UsbConstants.USB_DIR_IN) {
                            mInput = ue
                        } else if (ue.direction == UsbConstants.USB_DIR_OUT) {
                            mOutput = ue
                        }
                    }
                }
                if ( mInput != null && mOutput != null ) {    //find it and don't continue to find other interface
                    mInterface = ui
                    mConnection = mUsbManager.openDevice(device)
                    // claimInterface with force true detaches any kernel driver bound to the
                    // interface before claiming it.
                    if ( mConnection != null && mConnection!!.claimInterface(mInterface, true)) {
                        openSuccess = 0
                        if (DEBUG) {
                            Log.i(TAG,"open usbDevice success!" + mInterface)
                        }
                        break
                    } else {
                        Log.e(TAG,"openDevice fail!")
                        // An opened device whose interface cannot be claimed is closed again.
                        mConnection?.close()
                        mConnection = null
                        mInterface = null
                        mInput = null
                        mOutput = null
                    }
                } else {
                    // An interface lacking either bulk direction is discarded, so a half match
                    // does not carry over into the search of the next interface.
                    mInterface = null
                    mInput = null
                    mOutput = null
                }
            }
        }
        if (DEBUG) {
            Log.i(TAG,"getUsbIO return : " + openSuccess)
        }
        return openSuccess
    }

    inner class UsbOutputStream() : OutputStream() {
        /**
         * Releases the interface before closing the connection; a second close finds the
         * connection null and does nothing.
         */
        override fun close() {
            if (mConnection != null) {
                mConnection?.let { if (mInterface != null) it.releaseInterface(mInterface) }
                mConnection?.close()
                mConnection = null
            }
        }

        override fun write(b: Int) {
            // Unlike the array write, a single-byte write with no connection is silently dropped
            // instead of throwing.
            if (mConnection == null) {
                return
            }
            val data = byteArrayOf(b.toByte())
            val ret = mConnection?.bulkTransfer(mOutput, data, data.size, 3000) ?: -1
            if ( ret < 0) {
                throw IOException("usb write error")
            }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            // The off+len < 0 test catches Int overflow when off and len are both large.
            if (off < 0 || off > b.size || len < 0 ||
                    off+len > b.size || off+len < 0) {
                throw IndexOutOfBoundsException()
            }
            if (len == 0) {
                return
            }
            var total = 0;
            var count = 0;
            var length = len;
            // Sends at most WRITEBUFFERSIZE bytes per transfer and advances by the count actually
            // sent, so a short transfer is followed by the remainder. For example, 10000 bytes
            // fully accepted go as 4096, 4096 and 1808. With no connection the count is -1 and an
            // IOException is thrown.
            while (length > 0) {
                val tmp_len = if(length >= WRITEBUFFERSIZE){ WRITEBUFFERSIZE }else {length};
                count = mConnection?.bulkTransfer(mOutput, b, total+off, tmp_len, 3000) ?: -1
                if (DEBUG) {
                    Log.e(TAG,"usb printer write : " + count)
                }
                if (count < 0) {
                    throw IOException("usb write error")
                }
                total += count
                length -= count
            }
        }
    }

    override fun startTrackPrinterState() {
        val intentFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        App.appcontext.registerReceiver(usbReceiver, intentFilter)
    }

    override fun stopTrackPrinterState() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it lets this run twice or before start without failing.
        try {
            App.appcontext.unregisterReceiver(usbReceiver)
        }catch (e: Exception){}
    }

    /**
     * The detached device is matched by vendor and product id, so unplugging other USB devices
     * leaves this printer's output open.
     */
    private val usbReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val disconnected = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)!!
                    if (disconnected.vendorId == VID && disconnected.productId == PID ) {
                        if (DEBUG) {
                            Log.i(TAG, "Usb disconnect!")
                        }
                        closeOutputStream()
                    }
                }
            }
        }
    }
}
