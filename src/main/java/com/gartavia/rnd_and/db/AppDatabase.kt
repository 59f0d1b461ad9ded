package com.gartavia.rnd_and.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version stays 1 while the builder uses destructive fallback, so any schema change that bumps it
 * drops every stored memo.
 */
@Database(
    entities = [Memo::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase: RoomDatabase() {
    abstract fun getMemoDao(): MemoDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // getDatabase: 데이터베이스 받아오기 위한 메소드
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "rnd_database"
                ).fallbackToDestructiveMigration().build()

                // Checked again and set inside the lock, so a second caller that waited takes the
                // instance the first one built instead of building another.
                INSTANCE = instance
                instance
            }
    }
}
