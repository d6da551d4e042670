/*
 * Binds an incoming face-talk invite. render shows the received time. Tapping the text requests
 * microphone and camera access and, if both are allowed, adds a FacetalkFragment that joins the
 * room named in the message. accepts limits this holder to OTHER_FACE_TALK.
 */
package kr.pelvara.common.chatting.holder

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.twilio.FacetalkFragment
import kr.pelvara.common.util.showToast
import java.text.SimpleDateFormat

class OtherFaceTalkViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutFaceTalkOther, notifyDataSetChanged) {

    private val receivedAtText = parentView.findViewById<TextView>(ViewIds.textViewOtherFaceTalkReceivedAt)
    private val faceTalkOtherText = parentView.findViewById<TextView>(ViewIds.textViewFaceTalkOther)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_FACE_TALK
    }

    fun render(message: Message) {
        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        // Same "a hh:mm" format as the other incoming rows, e.g. 09:30 shows as AM 09:30 in an
        // English locale; sentAt must be non-null.
        receivedAtText.text = simpleDateFormat.format(message.sentAt!!)

        faceTalkOtherText.setOnClickListener { view ->
            val activity: FragmentActivity = this.layout.context as FragmentActivity
            // RxPermissions emits a single true only when both permissions are granted, so denying
            // either one shows the permission_denied toast instead of joining.
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).subscribe { granted ->
                if (!granted) {
                    this.layout.context.showToast(StringRes.permission_denied)
                } else {
                    val facetalkFragment = FacetalkFragment()
                    facetalkFragment.setJoinExisting(true)
                    // roomName must be non-null, and the context must be an RxAppCompatActivity
                    // for the transaction, which adds the fragment without a container view.
                    facetalkFragment.setRoomName(message.roomName!!)
                    (this.layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().let {
                        it.add(facetalkFragment, "twilioFacetalkDescriptionDialog")
                    }.commit()
                }
            }
        }
    }
}
