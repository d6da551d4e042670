/*
 * A chat attachment panel that switches places with the soft keyboard and offers buttons for voice
 * recording, gallery picking, photo and video capture, a camera notice and face or voice talk
 * calls. Once setMinScreenHeight gives it a height, it adds its inflated layout, sizes the
 * layout's two halves and wires every button. Each button first passes through
 * requestMissingPermissions, which shows a PermissionFragment and cancels the action if a
 * permission is denied. Capture and pick results go to the host activity under request codes 0, 2,
 * 3 and 4. setPresenter must come before the voice or call buttons are tapped.
 */
package kr.pelvara.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.ContextCompat
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.ChatActions
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.permission.PermissionFragment
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.twilio.FacetalkFragment
import kr.pelvara.common.twilio.VoicetalkFragment
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.MediaFileCache
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.getActionBarHeight
import kr.pelvara.common.util.getNavigationBarHeight
import kr.pelvara.common.util.getScreenHeight
import kr.pelvara.common.util.getStatusBarHeight
import kr.pelvara.common.util.hideKeyboard
import kr.pelvara.common.util.showKeyboardDelayed
import kr.pelvara.common.util.subscribeWithProgress

class AttachView : LinearLayout {

    /**
     * Inflated once in onFinishInflate, but only added as a child when setMinScreenHeight first
     * runs with chromeHeight still 0.
     */
    private lateinit var root: View
    private lateinit var presenter: ChatActions

    private var editText: EditText? = null
    /**
     * True only while the panel is shown at expandedHeight; expand and collapse return early when
     * it already has the wanted value.
     */
    private var expanded = false

    /**
     * Stays 0 until layoutForScreenHeight runs; expand treats 0 as not measured and shows the
     * keyboard instead.
     */
    private var expandedHeight = 0
    /**
     * The given height plus the status bar and action bar heights; 0 means no layout has been done
     * yet.
     */
    private var chromeHeight = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        root = LayoutInflater.from(context).inflate(LayoutIds.layout_attach_view, null)
    }

    /**
     * Kept so expand and toggle can bring the keyboard up on this field.
     */
    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    /**
     * The first call adds root; later calls lay out again only when the new height is below the
     * stored chromeHeight. With a status bar of 80 and an action bar of 120, a first call with
     * 1000 stores 1200; a call with 1100 passes and stores 1300, and a later call with 1300 is
     * ignored.
     */
    fun setMinScreenHeight(height: Int) {
        if (height < chromeHeight) {
            layoutForScreenHeight(height)
        } else if (chromeHeight == 0) {
            addView(root)
            layoutForScreenHeight(height)
        }
    }

    fun setPresenter(presenter: ChatActions) {
        this.presenter = presenter
    }

    /**
     * With a screen of 2000, a height of 1000, a status bar of 80, an action bar of 120 and a
     * navigation bar of 100, chromeHeight is 1200 and expandedHeight is 700.
     */
    private fun layoutForScreenHeight(height: Int) {
        chromeHeight =
            height + getStatusBarHeight(context as Activity) + getActionBarHeight(context as AppCompatActivity)

        expandedHeight =
            getScreenHeight(context as Activity) - chromeHeight - getNavigationBarHeight(context as Activity)


        // The agreement banner stays visible until button_agree_ugc stores the preference.
        if (Prefs.getBoolean("agreement.ugc", false)) {
            findViewById<LinearLayout>(ViewIds.layout_ugc_agreement).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.layout_ugc_agreement).visibility = View.VISIBLE
        }

        // Integer division splits the space evenly, so an odd height such as 701 gives 350 to each
        // half.
        findViewById<LinearLayout>(ViewIds.layout_attach_top).layoutParams.height = expandedHeight / 2
        findViewById<LinearLayout>(ViewIds.layout_attach_bottom).layoutParams.height = expandedHeight / 2

        // Needed so the new half heights are measured.
        requestLayout()

        // Listeners are set on every layout pass, and each pass replaces the ones set before.
        findViewById<LinearLayout>(ViewIds.layout_voice).setOnClickListener {
            // When a permission is missing, the dialog is shown and the tap does nothing, so the
            // user must tap again after granting.
            if (!requestMissingPermissions(getRequiredPermissions() + Manifest.permission.RECORD_AUDIO)) return@setOnClickListener

            presenter.recordAudio()
        }

        findViewById<LinearLayout>(ViewIds.layout_gallery).setOnClickListener {
            if (!requestMissingPermissions(getRequiredPermissions())) return@setOnClickListener

            // The picked media returns to the activity under request code 0.
            val intent = Intent(context, MediaPickActivity::class.java)
            (context as Activity).startActivityForResult(intent, 0)
        }

        findViewById<LinearLayout>(ViewIds.layout_camera).setOnClickListener {
            if (!requestMissingPermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return@setOnClickListener

            // The camera writes the full-size photo into this temp file through a FileProvider URI
            // and returns under request code 2.
            val file = MediaFileCache.tempJpegFile()
            val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(
                    context,
                    context.getString(StringRes.file_provider_authority),
                    file
                )
            )
            (context as Activity).startActivityForResult(intent, 2)
        }

        findViewById<LinearLayout>(ViewIds.layout_video).setOnClickListener {
            if (!requestMissingPermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return@setOnClickListener

            // Cached videos are cleared before a fresh output file is created; the result returns
            // under request code 3.
            MediaFileCache.clearVideos()
            val file = MediaFileCache.newVideoFileInDir()
            val intent = Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)

            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(
                    context,
                    context.getString(StringRes.file_provider_authority),
                    file
                )
            )
            // In the MediaStore contract, a video quality of 0 asks for low quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            (context as Activity).startActivityForResult(intent, 3)
        }

        // Permissions are checked before the dialog appears; a confirmed capture returns under
        // request code 4, so the host can tell it apart from the plain camera capture.
        findViewById<LinearLayout>(ViewIds.layout_camera_notice).setOnClickListener {
            if (!requestMissingPermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return@setOnClickListener

            AlertDialog.Builder(context).run {
                setTitle(StringRes.camera_notice_title)
                setMessage(StringRes.camera_notice_message)

                setPositiveButton(StringRes.confirm) { _, _ ->
                    // The builder has its own context; the activity is the view's context
                    val viewContext = this@AttachView.context
                    val file = MediaFileCache.tempJpegFile()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            viewContext,
                            viewContext.getString(StringRes.file_provider_authority),
                            file
                        )
                    )
                    (viewContext as Activity).startActivityForResult(intent, 4)
                }
                // A null listener means cancel only dismisses the dialog.
                setNegativeButton(StringRes.cancel, null)
                show()
            }
        }

        findViewById<LinearLayout>(ViewIds.layout_call).setOnClickListener {

            // The list order fixes the positions: 0 is face talk and 1 is voice talk.
            val listDialog = ListDialogFragment(
                listOf(AppContextHolder.getString(StringRes.face_talk), AppContextHolder.getString(StringRes.voice_talk)),
                onItemClick = { _, position ->
                    when(position) {
                        0 -> {

                            // return@ListDialogFragment leaves only the onItemClick lambda, so the
                            // list dialog still closes on its own terms.
                            if (!requestMissingPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))) return@ListDialogFragment
                            // The dialog is filled in by the chained calls below and added only in
                            // nextFun, after both the user and the face talk price have been set.
                            val dialog = FacetalkFragment()
                            dialog.setChattingPresenter(presenter)
                            dialog.setJoinExisting(false)

                            (ChatServiceProvider.chatService().getRanchatUser()
                                .doOnNext { dto -> dialog.setUserDto(dto) }
                                .flatMap {
                                    // flatMap drops the user value, which doOnNext has already
                                    // stored in the dialog, and moves on to the point prices.
                                    ChatServiceProvider.chatService().getPointProperty()
                                }
                                .doOnNext { property -> dialog.setRequiredPoint(property.faceTalkPrice) }).subscribeWithProgress(context, nextFun = {
                                (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                    .add(dialog, "twilioFacetalkDescriptionDialog")
                                    .commit()
                            })
                        }
                        // Voice talk needs only audio, not the camera.
                        1 -> {

                            if (!requestMissingPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))) return@ListDialogFragment
                            val dialog = VoicetalkFragment()
                            dialog.setChattingPresenter(presenter)
                            dialog.setJoinExisting(false)

                            (ChatServiceProvider.chatService().getRanchatUser()
                                .doOnNext { dto -> dialog.setUserDto(dto) }
                                .flatMap {
                                    ChatServiceProvider.chatService().getPointProperty()
                                }
                                .doOnNext { property -> dialog.setRequiredPoint(property.voiceTalkPrice) }).subscribeWithProgress(context, nextFun = {
                                (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                    .add(dialog, "twilioVoiceTalkDescriptionDialog")
                                    .commit()
                            })
                        }
                    }
                },
                itemToText = { it },
            )

            (context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(listDialog, "CallTypeSelectDialog").commit();
        }

        // Storing the flag keeps the banner hidden on later layout passes and later screens.
        findViewById<Button>(ViewIds.button_agree_ugc).setOnClickListener {
            findViewById<LinearLayout>(ViewIds.layout_ugc_agreement).visibility = View.GONE
            Prefs.putBoolean("agreement.ugc", true)
        }
    }

    // Returns true when every permission is granted; otherwise shows the permission dialog
    private fun requestMissingPermissions(permissions: Array<String>): Boolean {
        // Stops at the first denied permission and shows one dialog that lists the whole array,
        // granted ones included.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {

                val dialog = PermissionFragment()
                // The activity is read from the dialog when the user grants, and the whole array
                // is requested with request code 0.
                dialog.setOnGranted {
                    ActivityCompat.requestPermissions(
                        dialog.activity as RxAppCompatActivity,
                        permissions,
                        0
                    )
                }
                dialog.setPermissions(permissions.toList())

                (context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(dialog, "permissionRequestDialog").commit()

                return false
            }
        }

        return true
    }

    private fun getRequiredPermissions(): Array<String> {
        // From Android 10 only read access is asked for; older versions also ask for write access.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * ADJUST_RESIZE is restored so the keyboard resizes the window again, and a height of 0 hides
     * the panel.
     */
    fun collapse(animate: Boolean = true) {
        if (!expanded) return

        (context as Activity).window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        layoutParams.height = 0
        expanded = false

        // When animate is false, no layout is requested here; toggle passes false and then shows
        // the keyboard.
        if (animate) {
            requestLayout()
        }
    }

    /**
     * Returns true when the press closed the panel, so the caller can skip its own back handling.
     */
    fun handleBackPress(): Boolean {
        return if (expanded) {
            collapse()
            true

        } else false
    }

    /**
     * With no measured height, it only shows the keyboard and leaves expanded false.
     */
    fun expand() {
        if (expanded) return

        when (expandedHeight) {
            0 -> editText?.let { it.showKeyboardDelayed() }
            else -> {
                (context as Activity).window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                )

                layoutParams.height = expandedHeight
                expanded = true
                hideKeyboard(context)
                requestLayout()
            }
        }
    }

    /**
     * Collapsing hands the space back to the keyboard on editText, and expanding hides the
     * keyboard.
     */
    fun toggle() {
        if (expanded) {
            collapse(false)
            editText?.let { it.showKeyboardDelayed() }
        } else expand()
    }
}
