/*
 * Models who wrote a thread message as a parcelable sealed type with three cases: Self, Unknown,
 * and Customer, which carries initials plus an optional name and image. Each case writes its own
 * state and has a CREATOR that reads the values back in the same order. Self and Unknown each
 * write a single marker int of 1, and their creators turn any nonzero int back into the same
 * singleton object.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

internal sealed class BeaconThreadAuthor : Parcelable {
    object Self : BeaconThreadAuthor() {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Self?> = object : Parcelable.Creator<Self?> {
            override fun createFromParcel(source: Parcel) : Self? {
                // A nonzero marker gives back the singleton and a 0 gives null, though
                // writeToParcel here only ever writes 1.
                return if (source.readInt() != 0) Self else null
            }

            override fun newArray(size: Int): Array<Self?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    object Unknown : BeaconThreadAuthor() {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Unknown?> = object : Parcelable.Creator<Unknown?> {
            override fun createFromParcel(source: Parcel) : Unknown? {
                // The rule is the same as for Self: a nonzero marker gives back Unknown, and 0
                // gives null.
                return if (source.readInt() != 0) Unknown else null
            }

            override fun newArray(size: Int): Array<Unknown?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    data class Customer(val initials : String, val name : String?, val image : String?) : BeaconThreadAuthor(){
        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Customer?> = object : Parcelable.Creator<Customer?> {
                override fun createFromParcel(source: Parcel) : Customer? {
                    // Reads the strings in write order: initials, name, image. Initials must be
                    // non-null or the !! throws, while name and image may be null.
                    return Customer(
                        source.readString()!!,
                        source.readString(),
                        source.readString()
                    )
                }

                override fun newArray(size: Int): Array<Customer?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order must stay in step with createFromParcel above. Reordering these
            // lines would swap the fields on read.
            dest.writeString(initials)
            dest.writeString(name)
            dest.writeString(image)
        }
    }
}
