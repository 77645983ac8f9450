/*
 * Stores and reads rows of the `reflections` table for ReflectionDao, using Room's RoomDatabase
 * and the androidx.sqlite statement API. Whole-row writes go through three entity adapters built
 * once in init (insert, delete by id, full-row update by id), while reAnchor, markMissing and
 * markPresent bind their own UPDATE statements; every write runs through performSuspending as a
 * writable transaction. One-shot reads run read-only and map each result row to a ReflectionRow
 * field by field in the same way. observeAll, observeCount and observeCountsByVerse return Flows
 * that createFlow queries again whenever the `reflections` table is written. The tags list is
 * stored as a single text column, and it is converted only through the shared Converters instance.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReflectionDao_Impl(
  __db: RoomDatabase,
) : ReflectionDao {
  /**
   * Every statement in this class runs on a connection taken from this database. Its invalidation
   * tracking is also what makes the three observe flows emit again after a write.
   */
  private val __db: RoomDatabase

  /**
   * One instance serves every adapter and reader. Tags are written with tagsToString and read back
   * with stringToTags, so a change to one of these functions without the other changes the tags a
   * row has when it is read back.
   */
  private val __converters: Converters = Converters()

  /**
   * Used only by insert. It binds all ten columns in the order of its column list, so the bind
   * positions below must follow that list.
   */
  private val __insertAdapterOfReflectionRow: EntityInsertAdapter<ReflectionRow>

  /**
   * Used only by delete. Only the entity's id reaches the statement, so the other fields of the
   * passed row play no part in which row is removed.
   */
  private val __deleteAdapterOfReflectionRow: EntityDeleteOrUpdateAdapter<ReflectionRow>

  /**
   * Used only by update. It overwrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfReflectionRow: EntityDeleteOrUpdateAdapter<ReflectionRow>
  init {
    // The adapters below and every DAO method depend on this field, so it is assigned before
    // anything else in the constructor.
    this.__db = __db
    this.__insertAdapterOfReflectionRow = object : EntityInsertAdapter<ReflectionRow>() {
      // nullif(?, 0) lets SQLite assign the id when the row has none yet
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `reflections` (`id`,`afterRef`,`ordinal`,`path`,`durationMs`,`transcript`,`tags`,`recordedAt`,`reAnchoredFrom`,`missingSince`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Position 1 feeds nullif, so an id of 0 is bound as NULL and SQLite assigns a new key. For
      // example, id 0 produces a fresh id that insert returns, while id 7 inserts with key 7, and
      // OR ABORT makes the statement fail if key 7 already exists.
      protected override fun bind(statement: SQLiteStatement, entity: ReflectionRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.afterRef)
        statement.bindLong(3, entity.ordinal.toLong())
        statement.bindText(4, entity.path)
        statement.bindLong(5, entity.durationMs)
        // Nullable fields are copied to a local and checked first, because bindText and bindLong
        // take non-null values and a null column needs an explicit bindNull.
        val _tmpTranscript: String? = entity.transcript
        if (_tmpTranscript == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTranscript)
        }
        // Tags are always bound as text, even when the list is empty. Whatever form the converter
        // gives an empty list is what the column holds.
        statement.bindText(7, __converters.tagsToString(entity.tags))
        statement.bindLong(8, entity.recordedAt)
        val _tmpReAnchoredFrom: String? = entity.reAnchoredFrom
        if (_tmpReAnchoredFrom == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReAnchoredFrom)
        }
        val _tmpMissingSince: Long? = entity.missingSince
        if (_tmpMissingSince == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpMissingSince)
        }
      }
    }
    this.__deleteAdapterOfReflectionRow = object : EntityDeleteOrUpdateAdapter<ReflectionRow>() {
      protected override fun createQuery(): String =
          "DELETE FROM `reflections` WHERE `id` = ?"

      // Position 1 is the only parameter. A row whose id matches nothing deletes nothing and
      // raises no error.
      protected override fun bind(statement: SQLiteStatement, entity: ReflectionRow) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfReflectionRow = object : EntityDeleteOrUpdateAdapter<ReflectionRow>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `reflections` SET `id` = ?,`afterRef` = ?,`ordinal` = ?,`path` = ?,`durationMs` = ?,`transcript` = ?,`tags` = ?,`recordedAt` = ?,`reAnchoredFrom` = ?,`missingSince` = ? WHERE `id` = ?"

      // Positions 1 to 10 follow the SET list, and position 11 is the WHERE id. Both positions
      // receive entity.id, so an update never moves a row to a different key.
      protected override fun bind(statement: SQLiteStatement, entity: ReflectionRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.afterRef)
        statement.bindLong(3, entity.ordinal.toLong())
        statement.bindText(4, entity.path)
        statement.bindLong(5, entity.durationMs)
        val _tmpTranscript: String? = entity.transcript
        if (_tmpTranscript == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTranscript)
        }
        statement.bindText(7, __converters.tagsToString(entity.tags))
        statement.bindLong(8, entity.recordedAt)
        val _tmpReAnchoredFrom: String? = entity.reAnchoredFrom
        if (_tmpReAnchoredFrom == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReAnchoredFrom)
        }
        val _tmpMissingSince: Long? = entity.missingSince
        if (_tmpMissingSince == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpMissingSince)
        }
        // If no stored row has this id, the UPDATE touches nothing and the call still returns
        // normally.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * The two flags ask performSuspending for a writable connection inside a transaction. The result
   * is the row id of the inserted row, which is the new key when the entity's id was 0.
   */
  public override suspend fun insert(reflection: ReflectionRow): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfReflectionRow.insertAndReturnId(_connection, reflection)
    _result
  }

  /**
   * The row is deleted by id only, and a missing id is a silent no-op.
   */
  public override suspend fun delete(reflection: ReflectionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfReflectionRow.handle(_connection, reflection)
  }

  /**
   * The whole row is replaced by id. With OR ABORT, a constraint violation throws instead of being
   * skipped.
   */
  public override suspend fun update(reflection: ReflectionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfReflectionRow.handle(_connection, reflection)
  }

  /**
   * Emits the full table, newest first by recordedAt. createFlow watches the `reflections` table,
   * so every write through this DAO causes a fresh list to be emitted. Rows with equal recordedAt
   * have no defined relative order.
   */
  public override fun observeAll(): Flow<List<ReflectionRow>> {
    val _sql: String = "SELECT * FROM reflections ORDER BY recordedAt DESC"
    return createFlow(__db, false, arrayOf("reflections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run. A column missing from `SELECT
        // *` throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAfterRef: Int = getColumnIndexOrThrow(_stmt, "afterRef")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfReAnchoredFrom: Int = getColumnIndexOrThrow(_stmt, "reAnchoredFrom")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        // Stays empty when the table has no rows, so the flow emits an empty list rather than
        // nothing.
        val _result: MutableList<ReflectionRow> = mutableListOf()
        // step returns false once the rows are exhausted, and that ends the loop.
        while (_stmt.step()) {
          val _item: ReflectionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAfterRef: String
          _tmpAfterRef = _stmt.getText(_columnIndexOfAfterRef)
          val _tmpOrdinal: Int
          // ordinal is read as a Long and narrowed to Int, which is the reverse of the toLong used
          // when binding.
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpTags: List<String>
          val _tmp: String
          // The tags column is read as non-null text and only then decoded. This relies on every
          // insert and update binding text at position 7.
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.stringToTags(_tmp)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpReAnchoredFrom: String?
          if (_stmt.isNull(_columnIndexOfReAnchoredFrom)) {
            _tmpReAnchoredFrom = null
          } else {
            _tmpReAnchoredFrom = _stmt.getText(_columnIndexOfReAnchoredFrom)
          }
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          // The arguments are positional, so their order must match the ReflectionRow
          // constructor's parameter order.
          _item =
              ReflectionRow(_tmpId,_tmpAfterRef,_tmpOrdinal,_tmpPath,_tmpDurationMs,_tmpTranscript,_tmpTags,_tmpRecordedAt,_tmpReAnchoredFrom,_tmpMissingSince)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed on every path, including when a column lookup or a conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the reflections anchored exactly at ref, with the lowest ordinal first. The result is
   * a one-time read, not a flow.
   */
  public override suspend fun forVerse(ref: String): List<ReflectionRow> {
    val _sql: String = "SELECT * FROM reflections WHERE afterRef = ? ORDER BY ordinal ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // ref fills the only placeholder, so the match is on the exact stored text.
        _stmt.bindText(_argIndex, ref)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAfterRef: Int = getColumnIndexOrThrow(_stmt, "afterRef")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfReAnchoredFrom: Int = getColumnIndexOrThrow(_stmt, "reAnchoredFrom")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _result: MutableList<ReflectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAfterRef: String
          _tmpAfterRef = _stmt.getText(_columnIndexOfAfterRef)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.stringToTags(_tmp)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpReAnchoredFrom: String?
          if (_stmt.isNull(_columnIndexOfReAnchoredFrom)) {
            _tmpReAnchoredFrom = null
          } else {
            _tmpReAnchoredFrom = _stmt.getText(_columnIndexOfReAnchoredFrom)
          }
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          _item =
              ReflectionRow(_tmpId,_tmpAfterRef,_tmpOrdinal,_tmpPath,_tmpDurationMs,_tmpTranscript,_tmpTags,_tmpRecordedAt,_tmpReAnchoredFrom,_tmpMissingSince)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads run with the read-only flag set and no transaction. The result is ordered by ordinal
   * alone, so rows from different verses in the prefix interleave by ordinal.
   */
  public override suspend fun forChapter(chapterPrefix: String): List<ReflectionRow> {
    // Every reflection whose verse ref starts with the chapter prefix
    val _sql: String =
        "SELECT * FROM reflections WHERE afterRef LIKE ? || '%' ORDER BY ordinal ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The prefix is joined with '%' inside SQL, so any '%' or '_' in chapterPrefix also acts
        // as a wildcard. SQLite's default LIKE also ignores ASCII case.
        _stmt.bindText(_argIndex, chapterPrefix)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAfterRef: Int = getColumnIndexOrThrow(_stmt, "afterRef")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfReAnchoredFrom: Int = getColumnIndexOrThrow(_stmt, "reAnchoredFrom")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _result: MutableList<ReflectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAfterRef: String
          _tmpAfterRef = _stmt.getText(_columnIndexOfAfterRef)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.stringToTags(_tmp)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpReAnchoredFrom: String?
          if (_stmt.isNull(_columnIndexOfReAnchoredFrom)) {
            _tmpReAnchoredFrom = null
          } else {
            _tmpReAnchoredFrom = _stmt.getText(_columnIndexOfReAnchoredFrom)
          }
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          _item =
              ReflectionRow(_tmpId,_tmpAfterRef,_tmpOrdinal,_tmpPath,_tmpDurationMs,_tmpTranscript,_tmpTags,_tmpRecordedAt,_tmpReAnchoredFrom,_tmpMissingSince)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the ordinal one past the highest one already used at ref. For example, stored ordinals
   * 1, 2 and 5 give 6. A ref with no rows makes MAX return NULL, which COALESCE turns into 0, so
   * the result is 1.
   */
  public override suspend fun nextOrdinal(ref: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(ordinal), 0) + 1 FROM reflections WHERE afterRef = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ref)
        val _result: Int
        // An aggregate query without GROUP BY returns exactly one row, so step succeeds and the
        // fallback of 0 is not reached by this SQL.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Emits the total number of reflections, and a new value after each write to the table.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM reflections"
    return createFlow(__db, false, arrayOf("reflections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Gives one entry per distinct afterRef, so verses without reflections do not appear. For
   * example, three rows at "a" and one at "b" give ("a", 3) and ("b", 1). There is no ORDER BY, so
   * the list order is not defined.
   */
  public override fun observeCountsByVerse(): Flow<List<ReflectionCount>> {
    val _sql: String = "SELECT afterRef, COUNT(*) AS n FROM reflections GROUP BY afterRef"
    return createFlow(__db, false, arrayOf("reflections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ReflectionCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionCount
          val _tmpAfterRef: String
          // Columns are read by position, 0 for afterRef and 1 for n, following the select list
          // rather than a name lookup.
          _tmpAfterRef = _stmt.getText(0)
          val _tmpN: Int
          _tmpN = _stmt.getLong(1).toInt()
          _item = ReflectionCount(_tmpAfterRef,_tmpN)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row with no ORDER BY, so callers must not rely on the order.
   */
  public override suspend fun all(): List<ReflectionRow> {
    val _sql: String = "SELECT * FROM reflections"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAfterRef: Int = getColumnIndexOrThrow(_stmt, "afterRef")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfReAnchoredFrom: Int = getColumnIndexOrThrow(_stmt, "reAnchoredFrom")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _result: MutableList<ReflectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReflectionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAfterRef: String
          _tmpAfterRef = _stmt.getText(_columnIndexOfAfterRef)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.stringToTags(_tmp)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpReAnchoredFrom: String?
          if (_stmt.isNull(_columnIndexOfReAnchoredFrom)) {
            _tmpReAnchoredFrom = null
          } else {
            _tmpReAnchoredFrom = _stmt.getText(_columnIndexOfReAnchoredFrom)
          }
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          _item =
              ReflectionRow(_tmpId,_tmpAfterRef,_tmpOrdinal,_tmpPath,_tmpDurationMs,_tmpTranscript,_tmpTags,_tmpRecordedAt,_tmpReAnchoredFrom,_tmpMissingSince)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row at the given ref and ordinal, or null when none exists. If several rows share
   * that pair, only the first one SQLite yields is returned.
   */
  public override suspend fun byAnchor(ref: String, ordinal: Int): ReflectionRow? {
    val _sql: String = "SELECT * FROM reflections WHERE afterRef = ? AND ordinal = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // ref is bound to placeholder 1 and ordinal to placeholder 2, matching their order in the
        // WHERE clause.
        _stmt.bindText(_argIndex, ref)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ordinal.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAfterRef: Int = getColumnIndexOrThrow(_stmt, "afterRef")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfReAnchoredFrom: Int = getColumnIndexOrThrow(_stmt, "reAnchoredFrom")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _result: ReflectionRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAfterRef: String
          _tmpAfterRef = _stmt.getText(_columnIndexOfAfterRef)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpTags: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __converters.stringToTags(_tmp)
          val _tmpRecordedAt: Long
          _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          val _tmpReAnchoredFrom: String?
          if (_stmt.isNull(_columnIndexOfReAnchoredFrom)) {
            _tmpReAnchoredFrom = null
          } else {
            _tmpReAnchoredFrom = _stmt.getText(_columnIndexOfReAnchoredFrom)
          }
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          _result =
              ReflectionRow(_tmpId,_tmpAfterRef,_tmpOrdinal,_tmpPath,_tmpDurationMs,_tmpTranscript,_tmpTags,_tmpRecordedAt,_tmpReAnchoredFrom,_tmpMissingSince)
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
   * Moves one row to toRef and toOrdinal and records fromRef in reAnchoredFrom, replacing any
   * earlier value. The row is found by id alone, since fromRef is only stored and is never
   * compared. An unknown id changes nothing.
   */
  public override suspend fun reAnchor(
    id: Long,
    fromRef: String,
    toRef: String,
    toOrdinal: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE reflections
        |        SET afterRef = ?, ordinal = ?, reAnchoredFrom = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The bind order follows the SET list: new ref, new ordinal, then the old ref. The id is
      // bound last for the WHERE clause.
      _stmt.bindText(_argIndex, toRef)
      _argIndex = 2
      _stmt.bindLong(_argIndex, toOrdinal.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, fromRef)
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      // A single step runs the UPDATE, which produces no result rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stamps the row with the time passed as at, overwriting any earlier stamp. An unknown id is a
   * silent no-op.
   */
  public override suspend fun markMissing(id: Long, at: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE reflections SET missingSince = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears missingSince and sets the new path in one statement, so the two columns are never left
   * half-updated by this call.
   */
  public override suspend fun markPresent(id: Long, path: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE reflections SET missingSince = NULL, path = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, path)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list because Converters is created directly in this
   * class rather than supplied from outside.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
