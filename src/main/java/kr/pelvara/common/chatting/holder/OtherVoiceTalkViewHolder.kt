/*
 * render sets the time and replaces the tap listener on each bind, so a tap acts on the message
 * bound last. roomName is read only when the permission is granted, not at bind time. The fragment
 * is added by tag into the hosting activity's fragment manager.
 */
package kr.pelvara.common.chatting.holder

import android.Manifest
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.twilio.VoicetalkFragment

/**
 * Row for the partner's voice-talk invitations (OTHER_VOICE_TALK). Tapping asks for the
 * microphone, then joins the named room.
 */
class OtherVoiceTalkViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, R.id.layoutVoiceTalkOther, notifyDataSetChanged) {

    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherVoiceTalkReceivedAt)
    private val voiceTalkOtherText = parentView.findViewById<TextView>(R.id.textViewVoiceTalkOther)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_VOICE_TALK
    }

    fun render(message: Message) {
        setSentAt(receivedAtText)

        voiceTalkOtherText.setOnClickListener {
            // The row's context must be a FragmentActivity; with any other context, this cast
            // throws.
            val activity = this.layout.context as FragmentActivity
            // A denial shows a toast and opens nothing.
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                if (!granted) {
                    Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show()
                } else {
                    val voicetalkFragment = VoicetalkFragment()
                    voicetalkFragment.setJoinExisting(true)
                    // roomName must be non-null when the row is tapped.
                    voicetalkFragment.setRoomName(message.roomName!!)
                    // Added by tag alone, with no container view id.
                    activity.supportFragmentManager.beginTransaction()
                        .add(voicetalkFragment, "twilioVoicetalkDescriptionDialog")
                        .commit()
                }
            }
        }
    }
}
