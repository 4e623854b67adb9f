/*
 * Holds one thread message for display: its body, author, creation time and attachments. It is
 * made parcelable by hand, so writeToParcel and the CREATOR must agree on the field order. That
 * order is body, then author, then createdAt, then the attachment count, then each attachment.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

internal data class BeaconThreadUI(
    val body: String,
    val author: BeaconThreadAuthor,
    val createdAt: String,
    val attachments: List<BeaconAttachment>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(body)
        // writeParcelable records the author's concrete class, so the reader can find the matching
        // sealed-subclass CREATOR.
        dest.writeParcelable(author, flags)
        dest.writeString(createdAt)
        // The count is written first so the reader knows how many records follow. For example, two
        // attachments write 2 followed by two attachment records.
        dest.writeInt(attachments.size)
        attachments.forEach {
            // Attachments are written inline with no class info, which is why reading calls
            // BeaconAttachment.CREATOR directly.
            it.writeToParcel(dest, 0)
        }
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<BeaconThreadUI?> = object : Parcelable.Creator<BeaconThreadUI?> {
            override fun createFromParcel(source: Parcel): BeaconThreadUI {
                return BeaconThreadUI(
                    source.readString()!!,
                    source.readParcelable<Parcelable>(BeaconThreadUI::class.java.classLoader) as BeaconThreadAuthor,
                    source.readString()!!,
                    MutableList(source.readInt()) {
                        BeaconAttachment.CREATOR.createFromParcel(
                            source
                        )
                    }
                )
            }

            override fun newArray(size: Int): Array<BeaconThreadUI?> {
                return arrayOfNulls(size)
            }
        }
    }
}
