/*
 * Holds one home-screen shortcut entry and writes it into a Parcel field by field. writeToParcel
 * and the Parcel constructor must keep the same order: icon URL, a 1/0 flag followed by the launch
 * type's name when present, transition URL, shortcut name, package name, class name.
 */
package jp.co.jalsalia.tj.homeCustomize

import android.os.Parcel
import android.os.Parcelable

data class HomeCustomizeData(
    var iconImageUrl: String,
    var appLaunchType: AppLaunchType?,
    var transitionUrl: String?,
    var shortcutName: String,
    var packageName: String?,
    var className: String?
) : Parcelable {
    /**
     * The !! reads throw NullPointerException if iconImageUrl or shortcutName came back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        if (parcel.readInt() != 0) {
            // written as the enum constant name, so look it up by name
            enumValueOf<AppLaunchType>(parcel.readString()!!)
        } else null,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iconImageUrl)
        if (appLaunchType != null) {
            parcel.writeInt(1)
            parcel.writeString(appLaunchType.toString())
        } else parcel.writeInt(0)
        parcel.writeString(transitionUrl)
        parcel.writeString(shortcutName)
        parcel.writeString(packageName)
        parcel.writeString(className)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the name Android looks up to rebuild the object, and it routes to the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<HomeCustomizeData> {
        override fun createFromParcel(parcel: Parcel): HomeCustomizeData {
            return HomeCustomizeData(parcel)
        }

        override fun newArray(size: Int): Array<HomeCustomizeData?> {
            return arrayOfNulls(size)
        }
    }
}
