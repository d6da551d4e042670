/*
 * Shows the avatars offered by the chat service in a grid and lets the user pick one. When the
 * list arrives, a notice dialog opens if it holds avatars of both genders. The adapter is then
 * set, and a second call fetches the user so the cell matching their current avatar link is drawn
 * selected. Tapping a cell sends updateAvatar to the server. On success it posts an
 * AvatarSelectedEvent with the link, saves the gender name and closes the screen. columnCount sets
 * both the grid's span and each cell's square size.
 */
package kr.pelvara.common.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kr.pelvara.common.Gender
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.RecreateActivity
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.AvatarSelectedEvent
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.DimenUtil
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.getScreenWidth
import kr.pelvara.common.util.subscribe
import kr.pelvara.common.util.subscribeQuietly
import kr.pelvara.common.util.subscribeWithProgress
import kr.pelvara.common.widget.GridSpacingDecoration

class AvatarSelectActivity : RecreateActivity() {
    /**
     * Used as the GridLayoutManager span and as the divisor of screen width for cell size. For
     * example, a 1080px-wide screen gives 270px square cells.
     */
    private val columnCount = 4
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityAvatarSelect)

        setTitle(StringRes.avatar_select_title)

        findViewById<RecyclerView>(ViewIds.avatarRecyclerView).layoutManager = GridLayoutManager(this, columnCount)
        findViewById<RecyclerView>(ViewIds.avatarRecyclerView).addItemDecoration(GridSpacingDecoration(DimenUtil.dpToPx(1), DimenUtil.dpToPx(1)))

        // No adapter is set anywhere but inside this onSuccess, so the grid stays empty until the
        // avatar list arrives.
        ChatServiceProvider.chatService().getAvatars().subscribe(this, onSuccess = { avatars ->
            val male = avatars.any { avatar ->
                avatar.gender == Gender.MALE
            }
            val female = avatars.any { avatar ->
                avatar.gender == Gender.FEMALE
            }

            // Notice shown when avatars of both genders are offered
            if (male && female) {
                // The positive button has a null listener, so it only dismisses the notice; the
                // adapter below is set whether or not the dialog is shown.
                AlertDialog.Builder(this)
                    .setTitle(AppContextHolder.getString(StringRes.avatar_select_title))
                    .setMessage(AppContextHolder.getString(StringRes.avatar_select_message))
                    .setPositiveButton(AppContextHolder.getString(StringRes.confirm), null).show()

            }
            findViewById<RecyclerView>(ViewIds.avatarRecyclerView).adapter = AvatarAdapter(avatars)
            // Asked only once the adapter exists: puts the user's current avatar link on it, then
            // rebinds every cell.
            ChatServiceProvider.chatService().getRanchatUser().subscribeQuietly(this, onSuccess = { ranchatUser ->
                (findViewById<RecyclerView>(ViewIds.avatarRecyclerView).adapter as AvatarAdapter).selectedLink = ranchatUser.avatarLink
                (findViewById<RecyclerView>(ViewIds.avatarRecyclerView).adapter as AvatarAdapter).notifyDataSetChanged()

            })
        })
    }

    /**
     * The home (up) item closes the screen without choosing an avatar; every other item goes to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)

        }
    }

    /**
     * Declared inner so binding can read the activity's columnCount and the click handler can
     * finish the activity. The avatar list is fixed for the adapter's life.
     */
    inner class AvatarAdapter(private val avatars: List<AvatarDto>) :
        RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {
        /**
         * Link of the user's current avatar; null until getRanchatUser() returns.
         */
        var selectedLink: String? = null

        override fun getItemCount(): Int {
            return avatars.size
        }

        /**
         * Each bind resizes the image, reloads it and resets the selected state and click
         * listener. This means a recycled view never keeps the previous position's avatar or
         * state.
         */
        override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
            val avatar = avatars[position]
            holder.itemView.run {
                val activity = this@AvatarSelectActivity
                val imageView = findViewById<ImageView>(ViewIds.avatarImage)
                // Width and height get the same value, so cells are square. For example, a 1440px
                // screen with 4 columns gives 360px.
                imageView.layoutParams.height = getScreenWidth(activity) / activity.columnCount
                imageView.layoutParams.width = getScreenWidth(activity) / activity.columnCount
                // Glide loads the link with a cross-fade; override gets the same cell width.
                Glide.with(activity).load(avatar.link)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .override(getScreenWidth(activity) / activity.columnCount)
                    .centerCrop()
                    .into(imageView)

                // The user's current avatar is drawn selected.
                isSelected = avatar.link == selectedLink

                // The listener captures this position's avatar, so a tap always acts on the avatar
                // currently bound to the view.
                setOnClickListener {
                    onAvatarClick(avatar, activity, it)
                }
            }
        }

        /**
         * Event, saved gender and finish all run inside the updateAvatar callback, so none happen
         * before the server call emits.
         */
        private fun onAvatarClick(avatar: AvatarDto, activity: AvatarSelectActivity, view: View?) {
            // The gender is saved as its enum name under "last.gender2", for example "MALE" or
            // "FEMALE", only after the server accepts the change.
            ChatServiceProvider.chatService().updateAvatar(avatar.id).subscribeWithProgress(activity, onSuccess = {
                EventBus.getInstance().post(AvatarSelectedEvent(avatar.link))

                Prefs.putString("last.gender2", avatar.gender.name)
                activity.finish()
            })

        }

        /**
         * Each holder inflates itemAvatar with attachToRoot false, because RecyclerView attaches
         * item views itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
            return AvatarViewHolder(parent)
        }

        /**
         * Holds no view references; onBindViewHolder looks up the image by id on every bind.
         */
        inner class AvatarViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    LayoutIds.itemAvatar,
                    parent,
                    false
                )
            ) {
        }

    }
}
