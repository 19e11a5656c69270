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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.BTPrinter
import xp.print.printservice.printer.USBPrinter

class PrinterConnectionTest : AppTestBase() {

    private val receipt = "receipt\n".toByteArray()

    private fun attr(name: String, type: Int, address: String) = PrinterAttr(name, "58mm", 1900, 8268, 203, type, address)

    private fun InputStream.readReceipt(): ByteArray {
        waitFor { available() >= receipt.size }
        return ByteArray(receipt.size).also { read(it) }
    }

    @Test
    fun rawBytesReachTheNetworkPrinterWhoseConnectionClosesAfterTheDisconnectDelay() {
        prefs.edit().putString("disconnectDelay", "1").commit()
        val server = PrinterServer()
        savePrinter(attr("Front", 1, server.address))
        assertFalse(printerManager.enqueueTaskToPrinter(receipt, "Nobody"))
        assertTrue(printerManager.enqueueTaskToPrinter(receipt, "Front"))
        waitFor { server.bytes().contentEquals(receipt) }
        val sent = System.currentTimeMillis()
        waitFor { server.closed == 1 }
        assertTrue(System.currentTimeMillis() - sent >= 800)
    }

    @Test
    fun aBondedBluetoothPrinterGetsTheBytesOverRfcommUntilItDisconnects() {
        grantPermissions()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(adapter).setBondedDevices(setOf(device))
        savePrinter(attr("Bar", 0, device.address))
        val printer = printerManager.getPrinterByName("Bar") as BTPrinter
        printer.startTrackPrinterState()

        printerManager.enqueueTaskToPrinter(receipt, "Bar")
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(BTPrinter.SPP_UUID)).outputStreamSink
        assertArrayEquals(receipt, sink.readReceipt())
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        waitFor { printer.mOutputStream == null }
    }

    @Test
    fun aUsbPrinterGetsTheBytesByBulkTransferUntilItIsDetached() {
        val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val device = usbDevice(5, 1155, UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(printerInterface)) })
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        savePrinter(attr("Cellar", 2, "5&1155"))
        val printer = printerManager.getPrinterByName("Cellar") as USBPrinter
        printer.startTrackPrinterState()

        printerManager.enqueueTaskToPrinter(receipt, "Cellar")
        waitFor { printer.mOutputStream != null }
        assertArrayEquals(receipt, shadowOf(printer.mConnection).outgoingDataStream.readReceipt())
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor { printer.mConnection == null }
        assertNull(printer.mOutputStream)
    }
}
