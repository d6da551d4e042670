/*
 * Loads all device media through MediaLoader off the main thread, keeps the requested album's
 * items and shows them in a three-column grid. Tapping an item hands it back and closes the
 * screen. The caller passes albumNameKey for the title and albumIdKey for the filter. A load error
 * or the Up button finishes without setting a result, so the result stays RESULT_CANCELED.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kr.pelvara.common.R
import kr.pelvara.common.util.DimenUtil
import kr.pelvara.common.widget.GridSpacingDecoration

/**
 * The media of one album (albumIdKey; "ALL" for every album) as a grid. Tapping an item finishes
 * with RESULT_OK and the MediaEntity, as Parcelable, under MediaPickActivity.selectedMediaKey.
 */
class MediaListActivity : RxAppCompatActivity() {

    companion object {
        val albumNameKey = "key.album.name"
        val albumIdKey = "key.album.id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_album)
        title = intent.getStringExtra(albumNameKey)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val grid = findViewById<RecyclerView>(R.id.recyclerViewMedia)
        grid.layoutManager = GridLayoutManager(this, 3)
        // The 2 dp gap is converted to pixels for this screen's density and used for both spacing
        // arguments.
        val spacing = DimenUtil.dpToPx(2)
        grid.addItemDecoration(GridSpacingDecoration(spacing, spacing))
        val albumId = intent.getStringExtra(albumIdKey)
        // A missing extra and "ALL" both mean no filter. Otherwise only items whose folderId
        // equals the id are kept, so an id of 42 keeps folderId 42 and drops folderId 7.
        MediaLoader.queryAll()
            .map { all -> if (albumId == null || albumId == "ALL") all else all.filter { it.folderId == albumId } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe({ grid.adapter = MediaAdapter(it) }, { finish() })
    }

    private fun select(entity: MediaEntity) {
        // The cast picks the Parcelable overload of putExtra, and
        // MediaPickActivity.selectedMediaKey is the key the item is stored under.
        setResult(Activity.RESULT_OK, Intent().putExtra(MediaPickActivity.selectedMediaKey, entity as Parcelable))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes only this screen and returns no result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class MediaAdapter(private val media: List<MediaEntity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)) {}

        override fun getItemCount() = media.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entity = media[position]
            val thumbnail = holder.itemView.findViewById<ImageView>(R.id.imageViewMediaThumbnail)
            // Glide is bound to the thumbnail view, so the load follows that view and a recycled
            // holder shows the new image.
            Glide.with(thumbnail).load(entity.uri).centerCrop().into(thumbnail)
            // Both branches set visibility, so a recycled holder never keeps the video mark from
            // an earlier item.
            holder.itemView.findViewById<View>(R.id.textViewMediaVideoMark).visibility =
                if (entity.isVideo) View.VISIBLE else View.GONE
            // The listener is replaced on each bind, so a recycled holder selects its current
            // item.
            holder.itemView.setOnClickListener { select(entity) }
        }
    }
}
