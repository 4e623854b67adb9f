/*
 * Carries one article search result and implements Parcelable so it can pass between Android
 * components. The preview defaults to an empty string when it is not given.
 */
package com.melvinia.beacon.internal.core.model

import android.os.Parcel
import android.os.Parcelable

internal data class BeaconArticleSearch(
    val id: String,
    val name: String,
    val preview: String = "",
    val url: String
) : Parcelable {
    /**
     * Writes id, name, preview and url in this order, and createFromParcel reads them back by
     * position, so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(preview)
        dest.writeString(url)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BeaconArticleSearch> {
        override fun createFromParcel(parcel: Parcel) = BeaconArticleSearch(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<BeaconArticleSearch?> = arrayOfNulls(size)
    }
}
