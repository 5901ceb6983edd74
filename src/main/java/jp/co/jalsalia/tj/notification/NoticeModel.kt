/*
 * Holds a notification's title, text, target url and type string, which defaults to "0"; Parcelize
 * makes it Parcelable.
 */
package jp.co.jalsalia.tj.notification

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class NoticeModel(
    var title: String = "",
    var message : String ="",
    var url : String = "",
    var type : String = "0"
) : Parcelable
