/*
 * Screen for searching other users by nickname and acting on a result. Whitespace is stripped from
 * the nickname field as it is typed. Any keyboard editor action runs searchUsers, which queries
 * the chat service and swaps in a new UserListAdapter for each successful result. That adapter
 * splits the query into two-character tokens and colours them red in each nickname. Each row also
 * shows the user's country, sign-up age and an avatar coloured by gender. Tapping a row opens a
 * sheet menu to send mail or add a room. The floating button opens BulkMessageActivity instead.
 */
package kr.pelvara.common.friend

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import kr.pelvara.common.ColorRes
import kr.pelvara.common.Gender
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.MenuIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.message.BulkMessageActivity
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.RoomAdder
import kr.pelvara.common.util.TextFormatter
import kr.pelvara.common.util.addAfterTextChanged
import kr.pelvara.common.util.getColor
import kr.pelvara.common.util.hideKeyboard
import kr.pelvara.common.util.showKeyboardDelayed
import kr.pelvara.common.util.subscribe

/**
 * As an RxAppCompatActivity, this activity is the first argument given to the subscribe helper
 * wherever a request is made.
 */
class FindOtherUserActivity : com.trello.rxlifecycle4.components.support.RxAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityFindOtherUser)
        supportActionBar?.let {
            it.elevation = 0f
            it.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(StringRes.findOtherUserTitle)

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerViewUsers)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val editName = findViewById<EditText>(ViewIds.editTextNickname)

        // 키보드 올리기.
        editName.showKeyboardDelayed()
        // Any editor action runs the search, whatever its id or key event, and returning true
        // marks the event consumed.
        editName.setOnEditorActionListener { _, _, _ ->
            searchUsers()
            true
        }

        findViewById<FloatingActionButton>(ViewIds.fabBulkMessage).setOnClickListener {
            startActivity(Intent(this, BulkMessageActivity::class.java))
        }

        // Typing "a b" leaves "ab" with the cursor at the end; if setText calls back here, s then
        // equals result and nothing more is set.
        findViewById<EditText>(ViewIds.editTextNickname).addAfterTextChanged { s ->
            val result = s.replace("\\s+".toRegex(), "")
            if (s != result) {
                findViewById<EditText>(ViewIds.editTextNickname).setText(result)
                findViewById<EditText>(ViewIds.editTextNickname).setSelection(result.length)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun searchUsers() {
        val query = findViewById<EditText>(ViewIds.editTextNickname).text.toString()
        // A blank or empty query sends no request and leaves the current list as it is.
        if (query.isBlank()) {
            return
        }

        ChatServiceProvider.chatService().searchOtherUsers(query).subscribe(this, onSuccess = { list ->
            findViewById<RecyclerView>(ViewIds.recyclerViewUsers).adapter = UserListAdapter(list).also {
                // also runs before the assignment, so the tokens exist before the adapter's first
                // bind.
                it.buildSearchTokens(query)
            }

            hideKeyboard(findViewById(ViewIds.editTextNickname))
        })
    }

    /**
     * Inner class, so binding and the menu can reach the activity through
     * this@FindOtherUserActivity.
     */
    inner class UserListAdapter(private val users: List<OtherUserDto>) :
        RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

        /**
         * Two-character substrings of the current query; empty when the query had fewer than two
         * characters.
         */
        private val searchTokens = mutableListOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            return UserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val entity = users[position]
            val view = holder.itemView
            val activity = this@FindOtherUserActivity

            view
                .findViewById<TextView>(ViewIds.textViewCountry).text =
                TextFormatter.countryName(entity.countryCode)
            view
                .findViewById<TextView>(ViewIds.textViewSignedAt).text =
                TextFormatter.timeAgo(entity.signedAt)
            highlightMatches(view.findViewById(ViewIds.textViewNickname), entity.nickname)

            view
                .findViewById<CircleImageView>(ViewIds.imageViewAvatar).let {
                    // Cancels any load still tied to this recycled avatar view, so an earlier
                    // row's image cannot arrive after the new one.
                    Glide.with(activity).clear(it)
                }
            // Every gender other than Gender.FEMALE gets the male border and background colours,
            // here and in the next call.
            view
                .findViewById<CircleImageView>(ViewIds.imageViewAvatar)
                .setBorderColor(
                    getColor(
                        activity,
                        if (Gender.FEMALE == entity.gender) ColorRes.femaleBorder else ColorRes.maleBorder
                    )
                )
            view
                .findViewById<CircleImageView>(ViewIds.imageViewAvatar)
                .setCircleBackgroundColor(
                    getColor(
                        activity,
                        if (Gender.FEMALE == entity.gender) ColorRes.femaleBackground else ColorRes.maleBackground
                    )
                )
            // DiskCacheStrategy.ALL makes Glide keep both the original and the transformed image
            // on disk.
            Glide.with(view.findViewById<CircleImageView>(ViewIds.imageViewAvatar))
                .load(entity.avatarLink)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(
                    view
                        .findViewById<CircleImageView>(ViewIds.imageViewAvatar)
                )

            view
                .findViewById<CircleImageView>(ViewIds.imageViewAvatar).setOnClickListener(null)

            // 메뉴부터 만들기.
            view.setOnClickListener {
                // The listener captures the entity bound at this moment, so the menu always shows
                // the user currently in the row.
                showUserMenu(entity, activity, it)
            }
        }

        private fun showUserMenu(
            entity: OtherUserDto,
            activity: FindOtherUserActivity,
            view: View
        ) {
            // The sheet is built from MenuIds.otherUser with the nickname as its title; items
            // other than send-mail and add-room do nothing.
            ru.whalemare.sheetmenu.SheetMenu(
                activity,
                MenuIds.otherUser,
                entity.nickname,
                { item ->
                    when (item.id) {
                        ViewIds.menuSendMail -> {
                            // The current user is fetched first, and the mail dialog is added only
                            // if that succeeds, with the recipient id and user set beforehand.
                            ChatServiceProvider.chatService().ranchatUser.subscribe(
                                activity, onSuccess = { ranchatUser ->
                                val sendMailDialog = SendMailDialog()
                                sendMailDialog.setRecipientId(entity.ranchatUserId)
                                sendMailDialog.user = ranchatUser

                                activity.supportFragmentManager
                                    .beginTransaction()
                                    .add(sendMailDialog, "SendMailDialog")
                                    .commit()
                            })
                        }

                        ViewIds.menuAddRoom -> {
                            RoomAdder.INSTANCE.addRoom(activity, entity.ranchatUserId)
                        }
                    }
                },
                null,
                ru.whalemare.sheetmenu.layout.LinearLayoutProvider()
            ).show(activity)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        /**
         * Sliding window of width two: "Kim" runs i from 0 to 1 and gives "Ki" and "im". A name of
         * one character or none gives no tokens, so nothing is highlighted.
         */
        fun buildSearchTokens(name: String) {
            searchTokens.clear()
            if (name.length < 2) return
            for (i in 0..name.length - 2) {
                searchTokens.add(name.substring(i, i + 2))
            }
        }

        /**
         * Case is ignored by uppercasing both sides in the default locale, and only each token's
         * first occurrence is coloured. With tokens "ab" and "ba" and the name "Abab", the spans
         * are 0..2 and 1..3.
         */
        private fun highlightMatches(textView: TextView, name: String) {
            // SPANNABLE makes getText return a Spannable the spans can be set on; if it does not,
            // the name is shown without highlighting.
            textView.setText(name, TextView.BufferType.SPANNABLE)
            val text = textView.text as? Spannable ?: return
            for (token in searchTokens) {
                val idx = name.uppercase(Locale.getDefault()).indexOf(token.uppercase(Locale.getDefault()))
                if (idx < 0) continue
                text.setSpan(
                    ForegroundColorSpan(Color.RED),
                    idx,
                    idx + token.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        /**
         * The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
         */
        inner class UserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                LayoutIds.itemOtherUser, parent, false
            )
        )
    }
}
