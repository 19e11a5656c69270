package xp.print.printservice.ui.printerconfig

import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer
import xp.print.printservice.printer.PrinterManager

/**
 * What the printer config screen needs from PrinterManager: lookup by name and saving.
 */
class PrinterConfigViewModel(private val printerManager: PrinterManager) {

    fun getPrinterByName(name: String): Printer? = printerManager.getPrinterByName(name)

    /**
     * Existence is only a name lookup, so apply can refuse a name that is already saved.
     */
    fun printerExist(name: String): Boolean = printerManager.getPrinterByName(name) != null

    /**
     * Saving under an existing name replaces that printer rather than adding a second one.
     */
    fun addPrinter(printer: PrinterAttr) = printerManager.addPrinter(printer)
}
