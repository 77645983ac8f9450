/*
 * Runs the SQL behind ClipDao against the clips table. One-shot reads go through performSuspending
 * as read-only calls and writes run as transactions, each preparing a statement and closing it in
 * finally. The observe methods wrap the same kind of query in createFlow over the clips table, so
 * they run again whenever that table changes. Inserts and updates share bindRow for the nine
 * columns. Every full-row SELECT goes through readRows, which finds column indices by name before
 * stepping through the result.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the clips table, written in the form Room generates. Every SELECT * maps the full
 * nine-column row by column name through [readRows].
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ClipDao_Impl(
  __db: RoomDatabase,
) : ClipDao {
  private val __db: RoomDatabase

  /**
   * Upsert tries the INSERT and, when that breaks a uniqueness constraint, runs the UPDATE keyed
   * by ref instead.
   */
  private val __upsertAdapterOfClipRow: EntityUpsertAdapter<ClipRow>

  private val __deleteAdapterOfClipRow: EntityDeleteOrUpdateAdapter<ClipRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfClipRow = EntityUpsertAdapter<ClipRow>(object : EntityInsertAdapter<ClipRow>() {
      protected override fun createQuery(): String = "INSERT INTO `clips` (`ref`,`path`,`durationMs`,`recordedAt`,`takeNo`,`wpmAtRecording`,`speechStartMs`,`speechEndMs`,`missingSince`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClipRow) {
        bindRow(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<ClipRow>() {
      protected override fun createQuery(): String = "UPDATE `clips` SET `ref` = ?,`path` = ?,`durationMs` = ?,`recordedAt` = ?,`takeNo` = ?,`wpmAtRecording` = ?,`speechStartMs` = ?,`speechEndMs` = ?,`missingSince` = ? WHERE `ref` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClipRow) {
        bindRow(statement, entity)
        // The UPDATE's tenth placeholder is the WHERE ref, bound after the nine SET values, so the
        // row is matched by the entity's ref.
        statement.bindText(10, entity.ref)
      }
    })
    this.__deleteAdapterOfClipRow = object : EntityDeleteOrUpdateAdapter<ClipRow>() {
      // Deletes every row whose ref matches the entity's, whatever its other fields hold.
      protected override fun createQuery(): String = "DELETE FROM `clips` WHERE `ref` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClipRow) {
        statement.bindText(1, entity.ref)
      }
    }
  }

  /**
   * Gives the first matching row, or null when there is none.
   */
  public override suspend fun byRef(ref: String): ClipRow? {
    val _sql: String = "SELECT * FROM clips WHERE ref = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, ref)
        readRows(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeByRef(ref: String): Flow<ClipRow?> {
    val _sql: String = "SELECT * FROM clips WHERE ref = ?"
    // Emits again each time the clips table changes, including a null once the row is gone.
    return createFlow(__db, false, arrayOf("clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, ref)
        readRows(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePlayableRefs(): Flow<List<String>> {
    // Clips flagged by markMissing drop out of this list until markPresent clears the flag.
    val _sql: String = "SELECT ref FROM clips WHERE missingSince IS NULL"
    return createFlow(__db, false, arrayOf("clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeChapter(chapterPrefix: String): Flow<List<ClipRow>> {
    // A prefix P matches refs of the form P:… and a ref equal to P; the colon keeps "X 3" from
    // matching "X 31:1".
    val _sql: String = "SELECT * FROM clips WHERE ref LIKE ? || ':%' OR ref LIKE ?"
    return createFlow(__db, false, arrayOf("clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The one named parameter appears twice in the query, so it is bound at both places.
        _stmt.bindText(1, chapterPrefix)
        _stmt.bindText(2, chapterPrefix)
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun takeNo(ref: String): Int {
    // An aggregate without GROUP BY always yields one row: a ref with no clips gets 1, and one
    // with takes 1 and 2 gets 3.
    val _sql: String = "SELECT coalesce(max(takeNo), 0) + 1 FROM clips WHERE ref = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, ref)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction, inserting or updating through the upsert adapter.
   */
  public override suspend fun upsert(clip: ClipRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfClipRow.upsert(_connection, clip)
  }

  public override suspend fun delete(clip: ClipRow): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfClipRow.handle(_connection, clip)
  }

  /**
   * Stamps missingSince with the given time on every row for the ref; an unknown ref changes
   * nothing.
   */
  public override suspend fun markMissing(ref: String, at: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE clips SET missingSince = ? WHERE ref = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, at)
      _stmt.bindText(2, ref)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the stamp, so the ref counts as playable again.
   */
  public override suspend fun markPresent(ref: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE clips SET missingSince = NULL WHERE ref = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, ref)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts distinct refs among clips not marked missing, so several takes of one verse count once.
   */
  public override fun observeVerseCount(): Flow<Int> =
      observeInt("SELECT COUNT(DISTINCT ref) FROM clips WHERE missingSince IS NULL")

  /**
   * Counts the distinct text before the first colon over all rows that have one, missing or not: X
   * 3:16 and X 3:17 count as one chapter.
   */
  public override fun observeChapterCount(): Flow<Int> =
      observeInt("SELECT COUNT(DISTINCT substr(ref, 1, instr(ref, ':') - 1)) FROM clips WHERE instr(ref, ':') > 0")

  public override suspend fun all(): List<ClipRow> {
    val _sql: String = "SELECT * FROM clips"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Shared by the two counters: runs again on each clips change and reads the single count column,
   * giving 0 when no row comes back.
   */
  private fun observeInt(_sql: String): Flow<Int> =
      createFlow(__db, false, arrayOf("clips")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /** Binds the nine columns in table order, 1..9. */
  private fun bindRow(statement: SQLiteStatement, entity: ClipRow) {
    statement.bindText(1, entity.ref)
    statement.bindText(2, entity.path)
    statement.bindLong(3, entity.durationMs)
    statement.bindLong(4, entity.recordedAt)
    statement.bindLong(5, entity.takeNo.toLong())
    statement.bindLong(6, entity.wpmAtRecording.toLong())
    statement.bindLong(7, entity.speechStartMs)
    statement.bindLong(8, entity.speechEndMs)
    // missingSince is the one nullable column, so a null binds SQL NULL rather than a number.
    val _tmpMissingSince: Long? = entity.missingSince
    if (_tmpMissingSince == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpMissingSince)
    }
  }

  private fun readRows(_stmt: SQLiteStatement): List<ClipRow> {
    // Indices are looked up by name, so getColumnIndexOrThrow fails when a query does not return
    // all nine columns.
    val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
    val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
    val _columnIndexOfTakeNo: Int = getColumnIndexOrThrow(_stmt, "takeNo")
    val _columnIndexOfWpmAtRecording: Int = getColumnIndexOrThrow(_stmt, "wpmAtRecording")
    val _columnIndexOfSpeechStartMs: Int = getColumnIndexOrThrow(_stmt, "speechStartMs")
    val _columnIndexOfSpeechEndMs: Int = getColumnIndexOrThrow(_stmt, "speechEndMs")
    val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
    val _result: MutableList<ClipRow> = mutableListOf()
    while (_stmt.step()) {
      // The positional arguments must stay in ClipRow's constructor order.
      _result.add(ClipRow(
        _stmt.getText(_columnIndexOfRef),
        _stmt.getText(_columnIndexOfPath),
        _stmt.getLong(_columnIndexOfDurationMs),
        _stmt.getLong(_columnIndexOfRecordedAt),
        _stmt.getLong(_columnIndexOfTakeNo).toInt(),
        _stmt.getLong(_columnIndexOfWpmAtRecording).toInt(),
        _stmt.getLong(_columnIndexOfSpeechStartMs),
        _stmt.getLong(_columnIndexOfSpeechEndMs),
        if (_stmt.isNull(_columnIndexOfMissingSince)) null else _stmt.getLong(_columnIndexOfMissingSince),
      ))
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps straight to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
