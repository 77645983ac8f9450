package ca.zenleren.voicebible.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class VbDatabase_Impl : VbDatabase() {
  private val _clipDao: Lazy<ClipDao> = lazy {
    ClipDao_Impl(this)
  }

  private val _reflectionDao: Lazy<ReflectionDao> = lazy {
    ReflectionDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _maintenanceDao: Lazy<MaintenanceDao> = lazy {
    MaintenanceDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "d891cb84f64b32d70dbc13b38d054aad", "19d71e5119c6e4a35ead66ead3c6fa75") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clips` (`ref` TEXT NOT NULL, `path` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `recordedAt` INTEGER NOT NULL, `takeNo` INTEGER NOT NULL, `wpmAtRecording` INTEGER NOT NULL, `speechStartMs` INTEGER NOT NULL, `speechEndMs` INTEGER NOT NULL, `missingSince` INTEGER, PRIMARY KEY(`ref`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reflections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `afterRef` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `path` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `transcript` TEXT, `tags` TEXT NOT NULL, `recordedAt` INTEGER NOT NULL, `reAnchoredFrom` TEXT, `missingSince` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reflections_afterRef` ON `reflections` (`afterRef`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reflections_afterRef_ordinal` ON `reflections` (`afterRef`, `ordinal`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scopeStartRef` TEXT NOT NULL, `scopeEndRef` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `versesKept` INTEGER NOT NULL, `lastKeptRef` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_passages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startRef` TEXT NOT NULL, `endRef` TEXT NOT NULL, `label` TEXT NOT NULL, `stage` INTEGER NOT NULL, `reps` INTEGER NOT NULL, `intervalDays` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `lastGrade` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `lastReviewedAt` INTEGER)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_memory_passages_startRef_endRef` ON `memory_passages` (`startRef`, `endRef`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_passages_dueAt` ON `memory_passages` (`dueAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd891cb84f64b32d70dbc13b38d054aad')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `clips`")
        connection.execSQL("DROP TABLE IF EXISTS `reflections`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_passages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClips.put("ref", TableInfo.Column("ref", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("recordedAt", TableInfo.Column("recordedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("takeNo", TableInfo.Column("takeNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("wpmAtRecording", TableInfo.Column("wpmAtRecording", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("speechStartMs", TableInfo.Column("speechStartMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("speechEndMs", TableInfo.Column("speechEndMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClips.put("missingSince", TableInfo.Column("missingSince", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClips: TableInfo = TableInfo("clips", _columnsClips, _foreignKeysClips, _indicesClips)
        val _existingClips: TableInfo = read(connection, "clips")
        if (!_infoClips.equals(_existingClips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |clips(ca.zenleren.voicebible.data.db.ClipRow).
              | Expected:
              |""".trimMargin() + _infoClips + """
              |
              | Found:
              |""".trimMargin() + _existingClips)
        }
        val _columnsReflections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReflections.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("afterRef", TableInfo.Column("afterRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("transcript", TableInfo.Column("transcript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("recordedAt", TableInfo.Column("recordedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("reAnchoredFrom", TableInfo.Column("reAnchoredFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReflections.put("missingSince", TableInfo.Column("missingSince", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReflections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReflections: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReflections.add(TableInfo.Index("index_reflections_afterRef", false,
            listOf("afterRef"), listOf("ASC")))
        _indicesReflections.add(TableInfo.Index("index_reflections_afterRef_ordinal", true,
            listOf("afterRef", "ordinal"), listOf("ASC", "ASC")))
        val _infoReflections: TableInfo = TableInfo("reflections", _columnsReflections,
            _foreignKeysReflections, _indicesReflections)
        val _existingReflections: TableInfo = read(connection, "reflections")
        if (!_infoReflections.equals(_existingReflections)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reflections(ca.zenleren.voicebible.data.db.ReflectionRow).
              | Expected:
              |""".trimMargin() + _infoReflections + """
              |
              | Found:
              |""".trimMargin() + _existingReflections)
        }
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("scopeStartRef", TableInfo.Column("scopeStartRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("scopeEndRef", TableInfo.Column("scopeEndRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("versesKept", TableInfo.Column("versesKept", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("lastKeptRef", TableInfo.Column("lastKeptRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions,
            _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(ca.zenleren.voicebible.data.db.SessionRow).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsMemoryPassages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryPassages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("startRef", TableInfo.Column("startRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("endRef", TableInfo.Column("endRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("stage", TableInfo.Column("stage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("reps", TableInfo.Column("reps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("lastGrade", TableInfo.Column("lastGrade", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryPassages.put("lastReviewedAt", TableInfo.Column("lastReviewedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryPassages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryPassages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemoryPassages.add(TableInfo.Index("index_memory_passages_startRef_endRef", true,
            listOf("startRef", "endRef"), listOf("ASC", "ASC")))
        _indicesMemoryPassages.add(TableInfo.Index("index_memory_passages_dueAt", false,
            listOf("dueAt"), listOf("ASC")))
        val _infoMemoryPassages: TableInfo = TableInfo("memory_passages", _columnsMemoryPassages,
            _foreignKeysMemoryPassages, _indicesMemoryPassages)
        val _existingMemoryPassages: TableInfo = read(connection, "memory_passages")
        if (!_infoMemoryPassages.equals(_existingMemoryPassages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_passages(ca.zenleren.voicebible.data.db.MemoryPassage).
              | Expected:
              |""".trimMargin() + _infoMemoryPassages + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryPassages)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clips", "reflections", "sessions", "memory_passages")
  }

  public override fun clearAllTables() {
    super.performClear(false, "clips", "reflections", "sessions", "memory_passages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ClipDao::class, ClipDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReflectionDao::class, ReflectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MaintenanceDao::class, MaintenanceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun clips(): ClipDao = _clipDao.value

  public override fun reflections(): ReflectionDao = _reflectionDao.value

  public override fun sessions(): SessionDao = _sessionDao.value

  public override fun memory(): MemoryDao = _memoryDao.value

  public override fun maintenance(): MaintenanceDao = _maintenanceDao.value
}
