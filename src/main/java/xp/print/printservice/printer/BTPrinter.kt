/*
 * Connects to a Bluetooth printer over an RFCOMM socket, found by the MAC address kept in the
 * printer attributes. openPrinter first tries an already-bonded device with that address. If none
 * is bonded, it registers a receiver, starts discovery and polls once a second while that receiver
 * bonds the found device and opens the socket on an io thread. The polling thread, receiver and io
 * thread share mOutputStream and waitBondTimeout. A second receiver, started and stopped by the
 * tracking methods, closes the stream when the device disconnects or Bluetooth leaves the on
 * state.
 */
package xp.print.printservice.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.OutputStream
import java.util.UUID
import xp.print.printservice.App
import xp.print.printservice.model.data.PrinterAttr

class BTPrinter(name: String, attr: PrinterAttr) : Printer(name, attr) {

    private val TAG = "BTPrinter"

    /**
     * Seconds still allowed for a started bond to finish. The broadcast receiver and the io thread
     * write it while the openPrinter thread counts it down, so it is volatile.
     */
    @Volatile
    var waitBondTimeout = 10

    /**
     * Registered only during the discovery phase of openPrinter. It starts bonding the matching
     * device and, once bonded, opens the socket.
     */
    val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice

                    if (mAttr.address.equals(device.address)) {
                        if (device.bondState != BluetoothDevice.BOND_BONDED) {
                            if (DEBUG) Log.e(TAG, "find printer in scan devices, start bond")
                            // Gives the bond up to 20 more polling seconds in openPrinter, beyond
                            // the 10 second discovery wait.
                            waitBondTimeout = 20
                            device.createBond()
                        }
                    }
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                    if (mAttr.address.equals(device.address)) {
                        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                        // On a successful bond the socket opens on an io thread, off the main
                        // thread that delivers this broadcast, and zeroing waitBondTimeout then
                        // lets the wait loop in openPrinter end.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            if (DEBUG) Log.i(TAG, "bond printer success")
                            Schedulers.io().scheduleDirect {
                                var mBluetoothSocket: BluetoothSocket? = null
                                try {
                                    mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                                    mBluetoothSocket.connect()
                                    mOutputStream = mBluetoothSocket.outputStream
                                } catch (e: Exception) {
                                    try {
                                        mBluetoothSocket?.close()
                                    } catch (ignored: Exception) {
                                    }
                                    AndroidSchedulers.mainThread().scheduleDirect {
                                        Toast.makeText(App.appcontext, "Open Printer fail!", Toast.LENGTH_LONG).show()
                                    }
                                    mOutputStream = null
                                }
                                // Runs after success or failure alike, so the wait loop never has
                                // to time out once the connect attempt is over.
                                waitBondTimeout = 0
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver may already be unregistered by openPrinter, and unregistering it again throws,
     * so that exception is ignored.
     */
    override public fun remove() {
        super.remove()

        try {
            App.appcontext.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }

    }

    /**
     * Blocks for up to about 30 seconds through Thread.sleep, so it must not run on the main
     * thread. Returns null for a non-BT type, a disabled adapter or a failed connect.
     */
    override public fun openPrinter(): OutputStream? {
        if (this.mAttr.type != BT) {
            Log.e(TAG, mName + " is not BT type")
            return null
        } else {
            val btadapter = BluetoothAdapter.getDefaultAdapter()
            if (!btadapter.isEnabled) {
                return null
            }

            // A bonded match returns at once, even when its connect fails, so discovery is tried
            // only when no bonded device has this address.
            for (device in btadapter.bondedDevices) {
                if (device.address == mAttr.address) {
                    var mBluetoothSocket: BluetoothSocket? = null
                    try {
                        mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                        mBluetoothSocket.connect()
                        mOutputStream = mBluetoothSocket.outputStream
                        if (DEBUG) Log.i(TAG, "find printer in bonded devices")
                    } catch (e: Exception) {
                        try {
                            mBluetoothSocket?.close()
                        } catch (ignored: Exception) {
                        }
                        // openPrinter runs on a thread without a looper, so the toast is shown
                        // from the main thread.
                        AndroidSchedulers.mainThread().scheduleDirect {
                            Toast.makeText(App.appcontext, "Open Printer fail!", Toast.LENGTH_LONG).show()
                        }
                        mOutputStream = null
                    }

                    return mOutputStream
                }
            }

            if (DEBUG) Log.i(TAG, "find printer through scan")
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            App.appcontext.registerReceiver(receiver, filter)

            // Cleared before discovery starts, so the field's initial 10, or a value left from an
            // earlier call, does not extend the wait unless a bond begins during this scan.
            waitBondTimeout = 0
            btadapter.startDiscovery()
            // wait for discovery, and for a started bond to finish
            var timeout = 10
            // Example: the device is found at second 3, so waitBondTimeout becomes 20. The bond
            // succeeds at second 8 and the socket opens, setting it to 0, so the loop ends near
            // second 8. If nothing is found, the loop ends after 10 seconds.
            while ((timeout > 0 && mOutputStream == null) || waitBondTimeout > 0) {
                Thread.sleep(1000)
                if (timeout > 0) {
                    timeout--
                }
                if (waitBondTimeout > 0) {
                    waitBondTimeout--
                }
            }
            // Discovery is cancelled and the receiver removed whether or not a stream was
            // obtained.
            btadapter.cancelDiscovery()
            App.appcontext.unregisterReceiver(receiver)

            return mOutputStream
        }
    }

    override public fun verifyPrinter() = true

    /**
     * Pair with stopTrackPrinterState, which tolerates an unregistered receiver.
     */
    override public fun startTrackPrinterState() {
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        App.appcontext.registerReceiver(btReceiver, filter)
    }

    override public fun stopTrackPrinterState() {
        try {
            App.appcontext.unregisterReceiver(btReceiver)
        } catch (e: Exception) {
        }

    }

    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device = intent?.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                    if (device.address.equals(mAttr.address)) {
                        if (DEBUG) Log.i(TAG, "Bluetooth disconnect!")
                        closeOutputStream()
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    // Turning off, off, turning on and a missing extra (-1) all count as not on,
                    // and each closes the stream.
                    if (state != BluetoothAdapter.STATE_ON) {
                        if (DEBUG) Log.i(TAG, "Bluetooth disable!")
                        closeOutputStream()
                    }
                }
            }
        }
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
