/*
 * Binds an outgoing text message into its row. bindContent forwards to render, which fills the
 * text and hands the sent time, read mark and error icon to inherited helpers. It then attaches a
 * retry action to the error icon and a copy menu to a long press on the text. accepts limits this
 * holder to ME_TEXT messages. Listeners are reassigned on every render, so each closure captures
 * the message currently bound, not one from an earlier bind of a recycled row.
 */
package kr.pelvara.common.chatting.holder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kr.pelvara.common.MenuIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message
import ru.whalemare.sheetmenu.SheetMenu
import java.util.Date

class MeTextViewHolder(
    parentView: View,
    dataSetChanged: () -> Unit
) : MessageViewHolder(
    parentView,
    ViewIds.layoutMessageMe,
    dataSetChanged
) {

    private val messageText = parentView.findViewById<TextView>(ViewIds.textViewMessageMe)
    private val errorIcon = parentView.findViewById<ImageView>(ViewIds.imageViewError)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.ME_TEXT
    }

    /**
     * Property initializers run in declaration order during construction, so these lookups finish
     * before any bindContent call even though they sit below the methods.
     */
    private val sentAtText = parentView.findViewById<TextView>(ViewIds.textViewSentAt)
    private val readCheckIcon = parentView.findViewById<ImageView>(ViewIds.imageViewReadCheck)

    fun render(message: Message) {
        messageText.text = message.text
        setSentAt(sentAtText)
        setReadCheck(readCheckIcon)
        setErrorIcon(errorIcon)

        // Tapping the error icon resends the message
        errorIcon.setOnClickListener { view ->
            message.isSending = true
            message.isFailed = false
            message.sentAt = Date()
            this.notifyCallback()
            ChatMessageSender.INSTANCE.sendChat(
                this.layout.context,
                message, null, null,
                this.notifyCallback,
                this.notifyCallback
            )
        }

        // Long press opens a sheet menu whose copy item puts the text on the clipboard
        messageText.setOnLongClickListener { view ->
            val vibrator = this.layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A 5 ms vibration acknowledges the long press before the menu opens.
            vibrator.vibrate(5)
            SheetMenu(this.layout.context, MenuIds.menu_message_me, onClick = { menu ->
                if (menu.id == ViewIds.actionCopy) {
                    // This local shadows the messageText view field. It holds the bound message's
                    // string, which is copied under the clip label "CopyText" and inserted into
                    // the copy_complete text shown in the toast.
                    val messageText = message.text
                    val clipboard: ClipboardManager =
                        this.layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("CopyText", messageText)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(
                        this.layout.context,
                        this.layout.context.getString(StringRes.copy_complete).format(messageText!!),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }).show(this.layout.context)
            false
        }
    }
}
