/*
 * Checks that bytes enqueued by printer name reach network, Bluetooth and USB printers, and that
 * each connection is released afterwards. The release comes from the disconnect delay, an ACL
 * disconnect broadcast or a USB detach. Each test saves a PrinterAttr whose type (1, 0 or 2 here)
 * and address pick the printer, then enqueues the receipt. It reads the receipt back from the
 * matching fake endpoint: a local PrinterServer, the shadow RFCOMM socket's sink, or the shadow
 * USB connection's outgoing stream.
 */
package xp.print.printservice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.InputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.BTPrinter
import xp.print.printservice.printer.USBPrinter

class PrinterConnectionTest : AppTestBase() {

    /**
     * Eight bytes; readReceipt reads exactly this many, so each test expects one whole receipt and
     * nothing more at that point.
     */
    private val receipt = "receipt\n".toByteArray()

    /**
     * Only name, type and address vary between printers; the other constructor values are the same
     * for every printer in these tests.
     */
    private fun attr(name: String, type: Int, address: String) = PrinterAttr(name, "58mm", 1900, 8268, 203, type, address)

    private fun InputStream.readReceipt(): ByteArray {
        // Waits until the full receipt is buffered, so the single read below does not return a
        // partial chunk.
        waitFor { available() >= receipt.size }
        return ByteArray(receipt.size).also { read(it) }
    }

    @Test
    fun rawBytesReachTheNetworkPrinterWhoseConnectionClosesAfterTheDisconnectDelay() {
        // The preference is stored as a string; with "1" the final check expects the socket to
        // stay open at least 800 ms after the bytes were seen.
        prefs.edit().putString("disconnectDelay", "1").commit()
        val server = PrinterServer()
        savePrinter(attr("Front", 1, server.address))
        // An unknown name returns false and sends nothing, which is why the server later holds
        // exactly one receipt.
        assertFalse(printerManager.enqueueTaskToPrinter(receipt, "Nobody"))
        assertTrue(printerManager.enqueueTaskToPrinter(receipt, "Front"))
        waitFor { server.bytes().contentEquals(receipt) }
        val sent = System.currentTimeMillis()
        // Exactly one closed connection is expected: the one that carried the receipt.
        waitFor { server.closed == 1 }
        // The bound is 800 rather than 1000 because `sent` is taken only after the bytes were
        // observed, which is later than the printer actually wrote them.
        assertTrue(System.currentTimeMillis() - sent >= 800)
    }

    /** Saves the Bluetooth printer "Bar" for a device that is [bonded] or not yet. */
    private fun bluetoothDevice(bonded: Boolean): BluetoothDevice {
        // Permissions are granted before the adapter and device are touched.
        grantPermissions()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        // Only the bonded case is registered with the adapter; the unbonded case must wait for a
        // bond broadcast.
        if (bonded) shadowOf(adapter).setBondedDevices(setOf(device))
        savePrinter(attr("Bar", 0, device.address))
        return device
    }

    @Test
    fun aBondedBluetoothPrinterGetsTheBytesOverRfcommUntilItDisconnects() {
        val device = bluetoothDevice(bonded = true)
        val printer = printerManager.getPrinterByName("Bar") as BTPrinter
        // Tracking starts before printing so that the ACL disconnect broadcast sent later is
        // expected to clear mOutputStream.
        printer.startTrackPrinterState()

        printerManager.enqueueTaskToPrinter(receipt, "Bar")
        // The test expects the shadow socket this call yields for the same device and UUID to be
        // the one the printer wrote to.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(BTPrinter.SPP_UUID)).outputStreamSink
        assertArrayEquals(receipt, sink.readReceipt())
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        waitFor { printer.mOutputStream == null }
    }

    @Test
    fun aBondedBluetoothPrinterThatDoesNotConnectSaysSo() {
        val device = bluetoothDevice(bonded = true)
        // Closing that socket in advance makes the printer's connect fail, which should raise the
        // fail toast.
        device.createRfcommSocketToServiceRecord(BTPrinter.SPP_UUID).close()
        printerManager.enqueueTaskToPrinter(receipt, "Bar")
        waitFor { ShadowToast.getTextOfLatestToast() == "Open Printer fail!" }
    }

    @Test
    fun aBluetoothPrinterFoundByScanConnectsOffTheMainThreadOnceBonded() {
        val device = bluetoothDevice(bonded = false)
        val printer = printerManager.getPrinterByName("Bar") as BTPrinter
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(BTPrinter.SPP_UUID)).apply { blockConnect() }
        printerManager.enqueueTaskToPrinter(receipt, "Bar")
        // Waits until the printer has registered its receiver; a bond broadcast sent earlier would
        // be missed.
        waitFor { shadowOf(app).registeredReceivers.any { it.broadcastReceiver === printer.receiver } }
        // Connect stays blocked for two seconds, then is released from a background thread.
        thread { Thread.sleep(2000); socket.unblockConnect() }
        val bonded = System.currentTimeMillis()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        idle()
        // idle() must finish in under one second although connect is blocked for two, so
        // connecting cannot happen on the main thread.
        assertTrue(System.currentTimeMillis() - bonded < 1000)
        assertArrayEquals(receipt, socket.outputStreamSink.readReceipt())
    }

    @Test
    fun aUsbPrinterGetsTheBytesByBulkTransferUntilItIsDetached() {
        val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
            // By the USB direction bit, 0x81 is the bulk IN endpoint and 0x01 the bulk OUT
            // endpoint, each with 64-byte packets.
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        // The saved address "5&1155" joins this device's two numbers with '&'.
        val device = usbDevice(5, 1155, UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(printerInterface)) })
        // The second argument marks the device as already permitted, so no permission prompt
        // intervenes.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        savePrinter(attr("Cellar", 2, "5&1155"))
        val printer = printerManager.getPrinterByName("Cellar") as USBPrinter
        printer.startTrackPrinterState()

        printerManager.enqueueTaskToPrinter(receipt, "Cellar")
        // mConnection is read only after the stream exists, because the connection is opened
        // before writing.
        waitFor { printer.mOutputStream != null }
        // The shadow connection's outgoing stream collects what bulk transfers wrote.
        assertArrayEquals(receipt, shadowOf(printer.mConnection).outgoingDataStream.readReceipt())
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // After the detach broadcast the connection is cleared first, then the output stream is
        // expected to be null as well.
        waitFor { printer.mConnection == null }
        assertNull(printer.mOutputStream)
    }
}
