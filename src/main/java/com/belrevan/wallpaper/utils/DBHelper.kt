/*
 * Creates the SQLite "strategy" table when the database file is first created; the schema is
 * defined only in onCreate.
 */
package com.belrevan.wallpaper.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
    /**
     * Each row gets an autoincrement integer id; the other three columns are text.
     */
    var createStrategy: String = """create table if not exists strategy (
    id integer primary key autoincrement,
    name text,
    description text,
    strategy text)"""

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createStrategy)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

}
