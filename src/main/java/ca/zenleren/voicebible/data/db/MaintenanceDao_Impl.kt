/*
 * Carries out the MaintenanceDao queries on Room's connection API. Each method prepares its fixed
 * SELECT, reads one row at a time, builds one object from columns 0 and 1, and closes the
 * statement before returning the list. Clip rows take two text columns, while reflection rows take
 * an integer id and a text path.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EXPLICIT_TYPE_ARGUMENTS")
public class MaintenanceDao_Impl(
  private val __db: RoomDatabase,
) : MaintenanceDao {
  public override suspend fun clipPaths(): List<RefPath> {
    val _sql: String = "SELECT ref, path FROM clips"
    // The flags run the block as a read-only call outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<RefPath> = mutableListOf()
        // step returns false once no row remains, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: RefPath
          val _tmpRef: String
          _tmpRef = _stmt.getText(0)
          val _tmpPath: String
          _tmpPath = _stmt.getText(1)
          _item = RefPath(_tmpRef,_tmpPath)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun reflectionPaths(): List<IdPath> {
    val _sql: String = "SELECT id, path FROM reflections"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<IdPath> = mutableListOf()
        while (_stmt.step()) {
          val _item: IdPath
          val _tmpId: Long
          _tmpId = _stmt.getLong(0)
          val _tmpPath: String
          _tmpPath = _stmt.getText(1)
          _item = IdPath(_tmpId,_tmpPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column read here is plain text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
