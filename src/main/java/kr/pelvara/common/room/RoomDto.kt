/*
 * Carries one room and its partner between screens as a Parcelable. writeToParcel and CREATOR must
 * handle the fields in the same order, because Parcel values are read back by position.
 */
package kr.pelvara.common.room

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kr.pelvara.common.Gender

/** A 1:1 room with its partner; RoomActivity reads it from the extra "key.room.dto". */
@Keep
data class RoomDto(
    val roomId: Long,
    val userId: Long,
    val nickname: String,
    val gender: Gender,
    val avatarLink: String?,
    val otherFcmToken: String?,
    val otherClientType: String?,
    var allow: Boolean,
    val master: Boolean,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(roomId)
        dest.writeLong(userId)
        dest.writeString(nickname)
        // The enum travels by name and comes back through Gender.valueOf, which throws for a name
        // that no constant has.
        dest.writeString(gender.name)
        dest.writeString(avatarLink)
        dest.writeString(otherFcmToken)
        dest.writeString(otherClientType)
        // Booleans travel as 1 or 0; any non-zero int reads back as true.
        dest.writeInt(if (allow) 1 else 0)
        dest.writeInt(if (master) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RoomDto> {
            // nickname and gender are always written from non-null values, so the !! reads hold
            // for parcels made by writeToParcel.
            override fun createFromParcel(p: Parcel) = RoomDto(
                p.readLong(), p.readLong(), p.readString()!!, Gender.valueOf(p.readString()!!),
                p.readString(), p.readString(), p.readString(), p.readInt() != 0, p.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<RoomDto>(size)
        }
    }
}
