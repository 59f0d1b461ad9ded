/*
 * Room entity for the memo table, where each row is one memo keyed by seq, and Gson also maps seq
 * from a JSON field of that name. Every other column is nullable, so a row or JSON object may
 * leave any of them out.
 */
package com.gartavia.rnd_and.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "memo")
data class Memo(
    @PrimaryKey
    @SerializedName("seq")
    var seq: Int,
    @ColumnInfo(name = "memoSeq")
    val memoSeq: Int?,
    @ColumnInfo(name = "message")
    val message: String?,
    @ColumnInfo(name = "reg_date")
    val reg_date: String?,
    @ColumnInfo(name = "my_user_seq")
    val my_user_seq: Int?,
    @ColumnInfo(name = "your_user_seq")
    val your_user_seq: Int?,
    @ColumnInfo(name = "nickname")
    val nickname: String?,
    @ColumnInfo(name = "photo")
    val photo: String?,
    @ColumnInfo(name = "longitude")
    val longitude: Long?,
    @ColumnInfo(name = "latitude")
    val latitude: Long?,
    @ColumnInfo(name = "carType")
    val carType: Int?,
    @ColumnInfo(name = "carPhoto")
    val carPhoto: String?,
    @ColumnInfo(name = "type")
    val type: String?
)
