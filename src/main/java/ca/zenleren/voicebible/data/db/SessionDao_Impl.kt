/*
 * Implements SessionDao on a Room database by reading and writing the sessions table through
 * prepared SQLite statements, on connections Room passes to each block. Inserts and full-row
 * updates go through two adapters built once in init, which bind a SessionRow's seven fields in
 * column order. The other writes bind their arguments directly. observeAll and latest map each
 * result row back into a SessionRow the same way, so a field added to SessionRow must be added to
 * both mappers and both adapters. Every write runs in a transaction, and observeAll re-queries
 * whenever the sessions table changes.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused for every start call; its statement lists the columns in the same order
   * that bind fills placeholders 1 to 7.
   */
  private val __insertAdapterOfSessionRow: EntityInsertAdapter<SessionRow>

  private val __updateAdapterOfSessionRow: EntityDeleteOrUpdateAdapter<SessionRow>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionRow = object : EntityInsertAdapter<SessionRow>() {
      // nullif turns an id of 0 into NULL so SQLite assigns the next rowid: a SessionRow with the
      // default id 0 gets a fresh key, while a nonzero id is stored as given, and if that id
      // already exists OR ABORT fails the insert with a constraint error.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sessions` (`id`,`scopeStartRef`,`scopeEndRef`,`startedAt`,`endedAt`,`versesKept`,`lastKeptRef`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.scopeStartRef)
        statement.bindText(3, entity.scopeEndRef)
        statement.bindLong(4, entity.startedAt)
        // Nullable columns need an explicit bindNull; endedAt stays NULL while a session is open,
        // which is the condition closeOrphans matches on.
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedAt)
        }
        statement.bindLong(6, entity.versesKept.toLong())
        val _tmpLastKeptRef: String? = entity.lastKeptRef
        if (_tmpLastKeptRef == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastKeptRef)
        }
      }
    }
    this.__updateAdapterOfSessionRow = object : EntityDeleteOrUpdateAdapter<SessionRow>() {
      // Rewrites every column of the row whose id matches. The id is bound twice, as the new value
      // at 1 and as the key at 8, so the key never changes. If no row has that id, nothing is
      // written and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sessions` SET `id` = ?,`scopeStartRef` = ?,`scopeEndRef` = ?,`startedAt` = ?,`endedAt` = ?,`versesKept` = ?,`lastKeptRef` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.scopeStartRef)
        statement.bindText(3, entity.scopeEndRef)
        statement.bindLong(4, entity.startedAt)
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedAt)
        }
        statement.bindLong(6, entity.versesKept.toLong())
        val _tmpLastKeptRef: String? = entity.lastKeptRef
        if (_tmpLastKeptRef == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastKeptRef)
        }
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Returns the row's key, which is the assigned rowid or the given nonzero id, for passing back
   * as id to update and setKept.
   */
  public override suspend fun start(session: SessionRow): Long = performSuspending(__db,
      false, true) { _connection ->
    return@performSuspending __insertAdapterOfSessionRow.insertAndReturnId(_connection, session)
  }

  public override suspend fun update(session: SessionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfSessionRow.handle(_connection, session)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun keepVerse(
    sessionId: Long,
    ref: String,
    versesKept: Int,
  ): Unit = performInTransactionSuspending(__db) {
    // If the default body throws, the transaction rolls back, so none of its writes are kept.
    super@SessionDao_Impl.keepVerse(sessionId, ref, versesKept)
  }

  public override fun observeAll(): Flow<List<SessionRow>> {
    val _sql: String = "SELECT * FROM sessions ORDER BY startedAt DESC"
    // The flow re-runs the query and emits a fresh list each time Room sees the sessions table
    // change; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping, so SELECT * works whatever
        // order the table's columns are in; a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeStartRef: Int = getColumnIndexOrThrow(_stmt, "scopeStartRef")
        val _columnIndexOfScopeEndRef: Int = getColumnIndexOrThrow(_stmt, "scopeEndRef")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfVersesKept: Int = getColumnIndexOrThrow(_stmt, "versesKept")
        val _columnIndexOfLastKeptRef: Int = getColumnIndexOrThrow(_stmt, "lastKeptRef")
        val _result: MutableList<SessionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScopeStartRef: String
          _tmpScopeStartRef = _stmt.getText(_columnIndexOfScopeStartRef)
          val _tmpScopeEndRef: String
          _tmpScopeEndRef = _stmt.getText(_columnIndexOfScopeEndRef)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpVersesKept: Int
          // versesKept is read as a Long and narrowed to Int to match SessionRow.
          _tmpVersesKept = _stmt.getLong(_columnIndexOfVersesKept).toInt()
          val _tmpLastKeptRef: String?
          if (_stmt.isNull(_columnIndexOfLastKeptRef)) {
            _tmpLastKeptRef = null
          } else {
            _tmpLastKeptRef = _stmt.getText(_columnIndexOfLastKeptRef)
          }
          _item =
              SessionRow(_tmpId,_tmpScopeStartRef,_tmpScopeEndRef,_tmpStartedAt,_tmpEndedAt,_tmpVersesKept,_tmpLastKeptRef)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun latest(): SessionRow? {
    // Returns the newest session by startedAt. If two sessions share the same startedAt, the query
    // does not fix which one comes back.
    val _sql: String = "SELECT * FROM sessions ORDER BY startedAt DESC LIMIT 1"
    // Runs read-only and outside a transaction, unlike the writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeStartRef: Int = getColumnIndexOrThrow(_stmt, "scopeStartRef")
        val _columnIndexOfScopeEndRef: Int = getColumnIndexOrThrow(_stmt, "scopeEndRef")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfVersesKept: Int = getColumnIndexOrThrow(_stmt, "versesKept")
        val _columnIndexOfLastKeptRef: Int = getColumnIndexOrThrow(_stmt, "lastKeptRef")
        val _result: SessionRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScopeStartRef: String
          _tmpScopeStartRef = _stmt.getText(_columnIndexOfScopeStartRef)
          val _tmpScopeEndRef: String
          _tmpScopeEndRef = _stmt.getText(_columnIndexOfScopeEndRef)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpVersesKept: Int
          _tmpVersesKept = _stmt.getLong(_columnIndexOfVersesKept).toInt()
          val _tmpLastKeptRef: String?
          if (_stmt.isNull(_columnIndexOfLastKeptRef)) {
            _tmpLastKeptRef = null
          } else {
            _tmpLastKeptRef = _stmt.getText(_columnIndexOfLastKeptRef)
          }
          _result =
              SessionRow(_tmpId,_tmpScopeStartRef,_tmpScopeEndRef,_tmpStartedAt,_tmpEndedAt,_tmpVersesKept,_tmpLastKeptRef)
        } else {
          // An empty table yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps every session that still lacks endedAt with the given time. A second call with no open
   * sessions changes nothing, because rows already stamped no longer match the WHERE clause.
   */
  public override suspend fun closeOrphans(at: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE sessions SET endedAt = ? WHERE endedAt IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _stmt.step()
    }
  }

  public override suspend fun setKept(
    id: Long,
    ref: String?,
    versesKept: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET lastKeptRef = ?, versesKept = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A null ref binds NULL, which clears lastKeptRef. Both fields are set in one statement, so
      // they change together, and an id that matches no row changes nothing.
      if (ref == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, ref)
      _argIndex = 2
      _stmt.bindLong(_argIndex, versesKept.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
