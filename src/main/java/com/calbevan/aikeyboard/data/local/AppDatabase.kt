/*
 * Room database with only the personas table at schema version 1, reached through personaDao.
 */
package com.calbevan.aikeyboard.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room 数据库
 */
@Database(entities = [PersonaEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun personaDao(): PersonaDao
}
