package xp.print.printservice.model.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PrinterAttr(@PrimaryKey @ColumnInfo(name = "printerName") val name: String,
                       @ColumnInfo(name = "mediaName") var mediaName: String,
                       @ColumnInfo(name = "mediaWidth") var mediaWidth: Int,
                       @ColumnInfo(name = "mediaHeight") var mediaHeight: Int,
                       @ColumnInfo(name = "resolutions") var dpi: Int,
                       @ColumnInfo(name = "type") val type: Int,
                       @ColumnInfo(name = "address") var address: String) {
    /**
     * Equality compares only the primary key name, so two records with different media or address
     * are equal, and hashCode uses the name alone to match.
     */
    override fun equals(o: Any?): Boolean {
        if (o !is PrinterAttr) {
            return false
        }
        if (o.name == name) {
            return true
        }
        return false
    }

    override fun hashCode(): Int = name.hashCode()
}
