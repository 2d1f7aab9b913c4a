package com.calbevan.aikeyboard.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 场景话术本地缓存实体
 */
@Entity(tableName = "personas")
data class PersonaEntity(
    @PrimaryKey
    val code: String,
    val name: String,
    @ColumnInfo(name = "is_default")
    val isDefault: Boolean = false,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long = System.currentTimeMillis()
)
