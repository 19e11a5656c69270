/*
 * Room database with one table built from PrinterAttr records, at schema version 1, whose only
 * access point is printerDao.
 */
package xp.print.printservice.model

import androidx.room.Database
import androidx.room.RoomDatabase
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.model.data.PrinterDAO

@Database(entities = arrayOf(PrinterAttr::class), version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun printerDao(): PrinterDAO
}
