/*
 * Binds the row for a DISCONNECT message. It shows an underlined line built from the
 * recommend_mail text and the partner's nickname. Tapping the line fetches the current user from
 * the chat service. It then opens a SendMailDialog addressed to the partner's user id, with that
 * user set on the dialog.
 */
package kr.pelvara.common.chatting.holder

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.friend.SendMailDialog
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.StringUtils
import kr.pelvara.common.util.subscribe

class DisconnectViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
    MessageViewHolder(parentView, ViewIds.itemDisconnect, notifyDataSetChanged) {

    private val textViewDisconnect: TextView = parentView.findViewById(ViewIds.textViewDisconnect)


    override fun bindContent(message: Message) {
        showRecommendMail(message)
    }

    /**
     * Only DISCONNECT rows use this holder.
     */
    override fun accepts(type: Message.MessageType): Boolean {
        return Message.MessageType.DISCONNECT == type
    }

    fun showRecommendMail(message: Message) {
        // The recommend_mail string is used as a format pattern that takes the partner nickname as
        // its argument.
        val content =
            String.format(
                AppContextHolder.getString(StringRes.recommend_mail),
                StringUtils.orEmpty(UserSession.getPartnerNicknameOrDefault())
            )

        val spanString = SpannableString(content).apply {
            // The span covers index 0 to the full length, so the whole text is underlined.
            setSpan(UnderlineSpan(), 0, length, 0)
        }

        textViewDisconnect.text = spanString
        // The listener is set again on every bind; each tap starts a new getRanchatUser() request.
        textViewDisconnect.setOnClickListener {
            onRecommendClick(it)
        }
    }

    private fun onRecommendClick(view: View?) {
        val observable = ChatServiceProvider.chatService().getRanchatUser()
        // The dialog is added only after getRanchatUser() returns, so it gets the current user. The cast
        // requires the row to sit in an RxAppCompatActivity.
        observable.subscribe(layout.context, onSuccess = { ranchatUser ->
            val dialog = SendMailDialog()
            dialog.setRecipientId(UserSession.getPartnerUserIdOrDefault())
            dialog.user = ranchatUser

            (layout.context as RxAppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(dialog, "SendMailDialog")
                .commit()
        })

    }
}
