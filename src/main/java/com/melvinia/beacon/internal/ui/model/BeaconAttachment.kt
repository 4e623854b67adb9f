/*
 * Attachment metadata that can travel through a Parcel; writeToParcel and CREATOR must keep the
 * same four-field order, or fields are read back swapped.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

internal data class BeaconAttachment(
    val id: String,
    val createdAt: String,
    val mimeType: String,
    val filename: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BeaconAttachment> = object : Parcelable.Creator<BeaconAttachment> {
            // Reads the strings in the order writeToParcel wrote them; a null string fails the
            // non-null assertion and throws.
            override fun createFromParcel(parcel: Parcel) = BeaconAttachment(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<BeaconAttachment?> = arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(createdAt)
        writeString(mimeType)
        writeString(filename)
    }
}
