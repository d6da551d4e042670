/*
 * Shows one photo full screen and can close itself on a timer. onCreate loads the Uri with Glide,
 * makes a tap close the screen and, for a positive timeout, posts closer on the main-looper
 * handler. onDestroy removes that post, so finish is not called after the activity is gone.
 */
package kr.pelvara.common.photo

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R

/**
 * Full-screen photo viewer for the Uri under EXTRAS.photoUriKey. With a timeout (ms, EXTRAS.timeoutKey)
 * it shows the time allowed and closes itself when it runs out. Tapping the photo closes it.
 */
class PhotoViewActivity : RxAppCompatActivity() {

    class ExtraKeys {
        val photoUriKey = "key.photo.uri"
        val timeoutKey = "key.photo.timeout"
    }

    companion object {
        @JvmField
        val EXTRAS = ExtraKeys()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val closer = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_view)
        supportActionBar?.hide()
        val imageView = findViewById<ImageView>(R.id.imageViewPhoto)
        Glide.with(this).load(intent.getParcelableExtra<Uri>(EXTRAS.photoUriKey)).into(imageView)
        imageView.setOnClickListener { finish() }

        // A missing extra reads as 0, which means no auto-close and a hidden timeout text.
        val timeout = intent.getLongExtra(EXTRAS.timeoutKey, 0L)
        val timeoutText = findViewById<TextView>(R.id.textViewPhotoTimeout)
        if (timeout > 0) {
            timeoutText.visibility = View.VISIBLE
            // Whole seconds come from integer division, so 5500 ms shows 5.
            timeoutText.text = String.format(getString(R.string.n_seconds_timeout_message), (timeout / 1000).toInt())
            handler.postDelayed(closer, timeout)
        } else {
            timeoutText.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(closer)
        super.onDestroy()
    }
}
