/*
 * Stores named strategies as rows of a SQLite table named "strategy", opened through DBHelper, and
 * reads them back as display entries or as one random pick. Each public method opens the writable
 * database and closes it with use. Entries are shown as text such as "Sunset id=3", and
 * removeStrategy and getRandomStrategy take the text after the last "id=" as the row id, so they
 * depend on that format.
 */
package com.belrevan.wallpaper.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class StrategyConfig(context: Context) {
  companion object {
    private const val TAG = "StrategyConfig"
  }
  private val dbName = "strategy"
  private val dbHelper = DBHelper(context, dbName, 1)

  /**
   * Acts as an upsert by id: with no matching row it inserts all four columns, otherwise it
   * updates description and strategy only, so the stored name stays as first inserted.
   */
  fun addStrategy(id: Int, name: String, description: String, strategy: String) {
    dbHelper.writableDatabase.use { db ->
      val query = getStrategyConfig(db, "where id='$id'")!!
      if (query.isEmpty()) {
        Log.v(TAG, "add")
        val values = ContentValues().apply {
          put("id", id)
          put("name", name)
          put("description", description)
          put("strategy", strategy)
        }
        db.insert(dbName, null, values)

      } else {
        Log.v(TAG, "update")
        val values = ContentValues().apply {
          put("id", id)
          put("description", description)
          put("strategy", strategy)
        }
        db.update(dbName, values, "id='$id'", null)
      }
    }
  }

  /**
   * Always inserts a new row without looking up any existing row first and without an explicit id.
   */
  fun addStrategy(name: String, description: String, strategy: String) {
    dbHelper.writableDatabase.use { db ->
      val values = ContentValues().apply {
        put("name", name)
        put("description", description)
        put("strategy", strategy)
      }
      db.insert(dbName, null, values)
    }
  }

  fun getStrategyEntries(): Array<String> {
    dbHelper.writableDatabase.use { db ->
      val query =
        db.rawQuery("select id, name from $dbName", null) ?: return emptyArray()
      query.use { cursor ->
        val strategies = arrayListOf<String>()
        while (cursor.moveToNext()) {
          val id = cursor.getInt(0)
          val name = cursor.getString(1)
          // Builds the text that the remove and random methods parse back, e.g. name "Sunset" with
          // id 3 gives "Sunset id=3".
          val mix = "$name id=$id"
          strategies.add(mix)
        }
        return strategies.toTypedArray()
      }
    }
  }

  /**
   * Keys rows by id as text and reads name, description and strategy by column positions 1 to 3,
   * so it relies on the table's column order; it returns null only when rawQuery does.
   */
  private fun getStrategyConfig(db: SQLiteDatabase, where: String): Map<String, Any>? {
    val query = db.rawQuery("select * from $dbName $where", null) ?: return null
    val json = mutableMapOf<String, Any>()
    query.use { cursor ->
      while (cursor.moveToNext()) {
        val key = cursor.getInt(0).toString()
        val value = mapOf(
          "name" to cursor.getString(1),
          "description" to cursor.getString(2),
          "strategy" to cursor.getString(3)
        )
        json[key] = value
      }
    }
    return json
  }

  fun removeStrategy(strategySet: Set<String>): String {
    return dbHelper.writableDatabase.use { db ->
      var rows = 0
      for (s in strategySet) {
        val split = s.split("id=")
        // Taking the last piece keeps the id even when the name contains "id=": "a id=b id=7"
        // splits into "a ", "b " and "7".
        val id = split[split.size - 1]
        val where = "id=$id"
        rows += db.delete(dbName, where, null)
      }
      rows.toString()
    }
  }

  fun getRandomStrategy(strategySet: Set<String>): Map<String, String> {
    dbHelper.writableDatabase.use { db ->
      var idText = ""
      if (strategySet.isNotEmpty()) {
        for (s in strategySet) {
          val split = s.split("id=")
          val id = split[split.size - 1]
          // Entries "A id=1" and "B id=4" build "(1, 4)", giving "where id in (1, 4)"; an empty
          // set adds no filter, so the pick comes from the whole table.
          idText += if (idText == "") "($id" else ", $id"
        }
        idText = if (idText != "") "$idText)" else idText
        idText = "where id in $idText"
      }
      val q = db.rawQuery(
        "select name, strategy from $dbName $idText order by RANDOM() limit 1", null
      ) ?: return emptyMap()
      q.use { c ->
        // No matching row: nothing to pick
        if (!c.moveToFirst()) return emptyMap()
        val name = c.getString(0)
        val strategy = c.getString(1)
        return if (name != null && strategy != null) {
          mapOf("name" to name, "strategy" to strategy)
        } else {
          emptyMap()
        }
      }
    }
  }
}
