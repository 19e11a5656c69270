package xp.print.printservice.ui.addprinter

import xp.print.printservice.printer.Printer
import xp.print.printservice.printer.PrinterManager

/**
 * What the printer list screen needs from PrinterManager: the printers, the manager itself for
 * listeners and printing, and deletion by name.
 */
class AddPrinterViewModel(val printerManager: PrinterManager) {

    fun getPrinters(): List<Printer> = printerManager.getPrinters()

    /**
     * Printers are deleted by name, so the name is what identifies a printer to the manager.
     */
    fun deletePrinter(name: String) = printerManager.removePrinterByName(name)
}
