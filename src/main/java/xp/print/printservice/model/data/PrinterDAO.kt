/*
 * Room DAO over the PrinterAttr table, offering reactive reads and writes alongside blocking
 * deletes that run on the caller's thread.
 */
package xp.print.printservice.model.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

@Dao
@JvmSuppressWildcards
interface PrinterDAO {
    /**
     * Room re-emits the full list on this Observable whenever the PrinterAttr table changes.
     */
    @Query("SELECT * FROM PrinterAttr")
    fun getPrinters(): Observable<List<PrinterAttr>>

    /**
     * REPLACE means a printer whose printerName already exists overwrites the stored row rather
     * than failing.
     */
    @Insert(onConflict = REPLACE)
    fun savePrinters(printers: List<PrinterAttr>): Completable

    @Insert(onConflict = REPLACE)
    fun savePrinters(printers: PrinterAttr): Completable

    /**
     * Deletes rows whose primary key printerName matches, and emits how many rows were removed.
     */
    @Delete
    fun removePrinters(vararg printers: PrinterAttr): Single<Int>

    @Query("DELETE FROM PrinterAttr")
    fun removeAllPrinters(): Int

    @Query("DELETE FROM PrinterAttr WHERE printerName = :name")
    fun removePrinterByName(name: String): Int
}
