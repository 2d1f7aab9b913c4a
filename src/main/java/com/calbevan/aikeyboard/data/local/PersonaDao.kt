/*
 * Reads and writes the local persona cache by code. The Flow query emits again whenever the table
 * changes. To move the default flag, call clearAllDefaults before setDefault. Otherwise more than
 * one row may have is_default = 1.
 */
package com.calbevan.aikeyboard.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 场景话术本地缓存 DAO
 */
@Dao
interface PersonaDao {

    /**
     * Room emits a new sorted list after every write to personas.
     */
    @Query("SELECT * FROM personas ORDER BY name ASC")
    fun getAllPersonas(): Flow<List<PersonaEntity>>

    @Query("SELECT * FROM personas ORDER BY name ASC")
    suspend fun getAllPersonasList(): List<PersonaEntity>

    /**
     * code is the primary key, so at most one row matches.
     */
    @Query("SELECT * FROM personas WHERE code = :code LIMIT 1")
    suspend fun getPersonaByCode(code: String): PersonaEntity?

    @Query("SELECT * FROM personas WHERE is_default = 1 LIMIT 1")
    suspend fun getDefaultPersona(): PersonaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(personas: List<PersonaEntity>)

    /**
     * Removes every cached row. A follow-up insertAll refills the table.
     */
    @Query("DELETE FROM personas")
    suspend fun deleteAll()

    @Query("UPDATE personas SET is_default = 0")
    suspend fun clearAllDefaults()

    /**
     * If no row has this code, nothing changes.
     */
    @Query("UPDATE personas SET is_default = 1 WHERE code = :code")
    suspend fun setDefault(code: String)
}
