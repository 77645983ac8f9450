/*
 * Stores and reads MemoryPassage rows in the memory_passages table on behalf of MemoryDao, using
 * connections from one RoomDatabase. Writes go through an upsert adapter built in init, which
 * tries an INSERT and falls back to an UPDATE keyed on id; delete runs a plain DELETE. One-shot
 * reads run through performSuspending on read-only connections. observeAll and observeDueCount
 * wrap the same kind of query in createFlow, so they rerun whenever memory_passages changes. Each
 * method that returns passages maps the eleven columns into the MemoryPassage constructor in one
 * fixed order, and every method closes its statement in a finally block.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Keeps no cached rows: every call prepares and runs its own statement, so each result reflects
 * the table at the moment the query runs.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  /**
   * Source of every connection used below; the upsert adapter and all queries run against this one
   * database.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it pairs the INSERT adapter with the
   * UPDATE adapter that takes over when the insert hits a uniqueness conflict.
   */
  private val __upsertAdapterOfMemoryPassage: EntityUpsertAdapter<MemoryPassage>
  init {
    this.__db = __db
    this.__upsertAdapterOfMemoryPassage = EntityUpsertAdapter<MemoryPassage>(object : EntityInsertAdapter<MemoryPassage>() {
      // nullif turns an id of 0 into NULL, so a passage built with id 0 gets a key assigned by the
      // database. Any other id is inserted as given; if it already exists, the insert conflicts
      // and the update adapter below runs instead.
      protected override fun createQuery(): String = "INSERT INTO `memory_passages` (`id`,`startRef`,`endRef`,`label`,`stage`,`reps`,`intervalDays`,`dueAt`,`lastGrade`,`addedAt`,`lastReviewedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers must follow the column order in the INSERT above: 1 is id, and 11 is
      // lastReviewedAt. Int fields are widened to Long because SQLite integers are bound as longs.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryPassage) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.startRef)
        statement.bindText(3, entity.endRef)
        statement.bindText(4, entity.label)
        statement.bindLong(5, entity.stage.toLong())
        statement.bindLong(6, entity.reps.toLong())
        statement.bindLong(7, entity.intervalDays.toLong())
        statement.bindLong(8, entity.dueAt)
        statement.bindLong(9, entity.lastGrade.toLong())
        statement.bindLong(10, entity.addedAt)
        // A null lastReviewedAt is stored as SQL NULL rather than a number; the readers below
        // check isNull and turn it back into null.
        val _tmpLastReviewedAt: Long? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastReviewedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<MemoryPassage>() {
      // Rewrites every column of the row whose id matches, including id itself, which is set to
      // the same value it is matched on.
      protected override fun createQuery(): String = "UPDATE `memory_passages` SET `id` = ?,`startRef` = ?,`endRef` = ?,`label` = ?,`stage` = ?,`reps` = ?,`intervalDays` = ?,`dueAt` = ?,`lastGrade` = ?,`addedAt` = ?,`lastReviewedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryPassage) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.startRef)
        statement.bindText(3, entity.endRef)
        statement.bindText(4, entity.label)
        statement.bindLong(5, entity.stage.toLong())
        statement.bindLong(6, entity.reps.toLong())
        statement.bindLong(7, entity.intervalDays.toLong())
        statement.bindLong(8, entity.dueAt)
        statement.bindLong(9, entity.lastGrade.toLong())
        statement.bindLong(10, entity.addedAt)
        val _tmpLastReviewedAt: Long? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastReviewedAt)
        }
        // The twelfth placeholder is the WHERE key. For a passage with id 7, this gives SET id =
        // 7, … WHERE id = 7, so only that row changes.
        statement.bindLong(12, entity.id)
      }
    })
  }

  /**
   * The first flag false marks the connection as writable, and the second true runs the
   * insert-or-update inside one transaction. The Long returned comes from the adapter's insert
   * path.
   */
  public override suspend fun upsert(passage: MemoryPassage): Long = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMemoryPassage.upsertAndReturnId(_connection, passage)
  }

  /**
   * Emits the full table sorted by dueAt, earliest first, and emits again after any write to
   * memory_passages. Rows with equal dueAt have no defined relative order.
   */
  public override fun observeAll(): Flow<List<MemoryPassage>> {
    val _sql: String = "SELECT * FROM memory_passages ORDER BY dueAt ASC"
    // The table-name array tells Room which table's invalidation reruns this block; a query
    // touching another table would need that name added here.
    return createFlow(__db, false, arrayOf("memory_passages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup throws if SELECT * does not return a column of that name, so a renamed or
        // dropped column fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartRef: Int = getColumnIndexOrThrow(_stmt, "startRef")
        val _columnIndexOfEndRef: Int = getColumnIndexOrThrow(_stmt, "endRef")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastGrade: Int = getColumnIndexOrThrow(_stmt, "lastGrade")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _result: MutableList<MemoryPassage> = mutableListOf()
        // step advances one row per loop and returns false after the last row; an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: MemoryPassage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartRef: String
          _tmpStartRef = _stmt.getText(_columnIndexOfStartRef)
          val _tmpEndRef: String
          _tmpEndRef = _stmt.getText(_columnIndexOfEndRef)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStage: Int
          // Narrowing with toInt keeps only the low 32 bits, so a stored value outside Int range
          // would come back changed.
          _tmpStage = _stmt.getLong(_columnIndexOfStage).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastGrade: Int
          _tmpLastGrade = _stmt.getLong(_columnIndexOfLastGrade).toInt()
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          // Only lastReviewedAt may be NULL; the other columns are read directly as non-null
          // values.
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          _item = MemoryPassage(_tmpId,_tmpStartRef,_tmpEndRef,_tmpLabel,_tmpStage,_tmpReps,_tmpIntervalDays,_tmpDueAt,_tmpLastGrade,_tmpAddedAt,_tmpLastReviewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeAll, but it is run once and returns a snapshot list.
   */
  public override suspend fun all(): List<MemoryPassage> {
    val _sql: String = "SELECT * FROM memory_passages ORDER BY dueAt ASC"
    // The first flag true asks for a read-only connection, and the second false skips a
    // transaction, because only one SELECT runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartRef: Int = getColumnIndexOrThrow(_stmt, "startRef")
        val _columnIndexOfEndRef: Int = getColumnIndexOrThrow(_stmt, "endRef")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastGrade: Int = getColumnIndexOrThrow(_stmt, "lastGrade")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _result: MutableList<MemoryPassage> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryPassage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartRef: String
          _tmpStartRef = _stmt.getText(_columnIndexOfStartRef)
          val _tmpEndRef: String
          _tmpEndRef = _stmt.getText(_columnIndexOfEndRef)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStage: Int
          _tmpStage = _stmt.getLong(_columnIndexOfStage).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastGrade: Int
          _tmpLastGrade = _stmt.getLong(_columnIndexOfLastGrade).toInt()
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          _item = MemoryPassage(_tmpId,_tmpStartRef,_tmpEndRef,_tmpLabel,_tmpStage,_tmpReps,_tmpIntervalDays,_tmpDueAt,_tmpLastGrade,_tmpAddedAt,_tmpLastReviewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns passages whose dueAt is at or before now, earliest first. With now = 1000, a row with
   * dueAt 1000 is included and a row with dueAt 1001 is not.
   */
  public override suspend fun due(now: Long): List<MemoryPassage> {
    val _sql: String = "SELECT * FROM memory_passages WHERE dueAt <= ? ORDER BY dueAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is the only placeholder; it must be in the same unit as the stored dueAt values for
        // the comparison to mean anything.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartRef: Int = getColumnIndexOrThrow(_stmt, "startRef")
        val _columnIndexOfEndRef: Int = getColumnIndexOrThrow(_stmt, "endRef")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastGrade: Int = getColumnIndexOrThrow(_stmt, "lastGrade")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _result: MutableList<MemoryPassage> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryPassage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartRef: String
          _tmpStartRef = _stmt.getText(_columnIndexOfStartRef)
          val _tmpEndRef: String
          _tmpEndRef = _stmt.getText(_columnIndexOfEndRef)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStage: Int
          _tmpStage = _stmt.getLong(_columnIndexOfStage).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastGrade: Int
          _tmpLastGrade = _stmt.getLong(_columnIndexOfLastGrade).toInt()
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          _item = MemoryPassage(_tmpId,_tmpStartRef,_tmpEndRef,_tmpLabel,_tmpStage,_tmpReps,_tmpIntervalDays,_tmpDueAt,_tmpLastGrade,_tmpAddedAt,_tmpLastReviewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits how many passages have dueAt at or before now, and emits again after each write to
   * memory_passages.
   */
  public override fun observeDueCount(now: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM memory_passages WHERE dueAt <= ?"
    // now is fixed when the flow is created. Later emissions compare against that same value, so
    // rows that become due only because time passes are not counted until the flow is created
    // again with a later now.
    return createFlow(__db, false, arrayOf("memory_passages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch is reached only if step unexpectedly
        // returns false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the passage with this id, or null when no row matches.
   */
  public override suspend fun byId(id: Long): MemoryPassage? {
    val _sql: String = "SELECT * FROM memory_passages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartRef: Int = getColumnIndexOrThrow(_stmt, "startRef")
        val _columnIndexOfEndRef: Int = getColumnIndexOrThrow(_stmt, "endRef")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastGrade: Int = getColumnIndexOrThrow(_stmt, "lastGrade")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _result: MemoryPassage?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartRef: String
          _tmpStartRef = _stmt.getText(_columnIndexOfStartRef)
          val _tmpEndRef: String
          _tmpEndRef = _stmt.getText(_columnIndexOfEndRef)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStage: Int
          _tmpStage = _stmt.getLong(_columnIndexOfStage).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastGrade: Int
          _tmpLastGrade = _stmt.getLong(_columnIndexOfLastGrade).toInt()
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          _result = MemoryPassage(_tmpId,_tmpStartRef,_tmpEndRef,_tmpLabel,_tmpStage,_tmpReps,_tmpIntervalDays,_tmpDueAt,_tmpLastGrade,_tmpAddedAt,_tmpLastReviewedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a passage by exact, case-sensitive text match on both startRef and endRef; a passage
   * stored with a different span string is not found.
   */
  public override suspend fun bySpan(start: String, end: String): MemoryPassage? {
    val _sql: String = "SELECT * FROM memory_passages WHERE startRef = ? AND endRef = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, start)
        _argIndex = 2
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartRef: Int = getColumnIndexOrThrow(_stmt, "startRef")
        val _columnIndexOfEndRef: Int = getColumnIndexOrThrow(_stmt, "endRef")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastGrade: Int = getColumnIndexOrThrow(_stmt, "lastGrade")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _result: MemoryPassage?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartRef: String
          _tmpStartRef = _stmt.getText(_columnIndexOfStartRef)
          val _tmpEndRef: String
          _tmpEndRef = _stmt.getText(_columnIndexOfEndRef)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStage: Int
          _tmpStage = _stmt.getLong(_columnIndexOfStage).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastGrade: Int
          _tmpLastGrade = _stmt.getLong(_columnIndexOfLastGrade).toInt()
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          _result = MemoryPassage(_tmpId,_tmpStartRef,_tmpEndRef,_tmpLabel,_tmpStage,_tmpReps,_tmpIntervalDays,_tmpDueAt,_tmpLastGrade,_tmpAddedAt,_tmpLastReviewedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the passage with this id inside a writable transaction; the two flags mean the same as
   * in upsert.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM memory_passages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE. If no row has this id, nothing changes and no error
        // is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters, since every column maps directly to a Long, Int or String field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
