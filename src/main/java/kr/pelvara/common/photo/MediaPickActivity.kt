/*
 * Lets the user pick media by album. onCreate asks for storage permissions, and the answer goes to
 * loadAlbums. loadAlbums reads every media entity through MediaLoader on schedulers tied to this
 * activity, groups them into an "all" album followed by one album per folder, and puts them in the
 * list's adapter. Tapping an album opens MediaListActivity for a result. A RESULT_OK reply is
 * passed unchanged to this activity's own caller, and then the activity finishes.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import kr.pelvara.common.R
import kr.pelvara.common.util.DpConverter
import kr.pelvara.common.util.applySchedulers
import kr.pelvara.common.widget.GridSpacingDecoration

class MediaPickActivity : com.trello.rxlifecycle4.components.support.RxAppCompatActivity() {

    companion object {
        /**
         * This is the one request code used both to start MediaListActivity and to match its reply
         * in onActivityResult.
         */
        private val requestCode = 0
        val selectedMediaKey = "key.selected.media"

        private fun loadAlbums(activity: MediaPickActivity, granted: Boolean) {
            // Without the storage permission the media store is not read, and no album is listed.
            if (!granted) return
            MediaLoader.queryAll()
                    .applySchedulers(activity)
                    .map { groupAlbums(activity, it) }
                    .subscribe { showAlbums(activity, it) }
        }

        /**
         * An empty or null list gives no albums, not even the "all" one, because that album needs
         * a first entity for its cover.
         */
        private fun groupAlbums(activity: MediaPickActivity, mediaEntities: List<MediaEntity>?): List<AlbumDto> {
            if (mediaEntities == null || mediaEntities.isEmpty()) {
                return emptyList()
            }

            val albumDtos = mutableListOf<AlbumDto>()
            val allAlbumName = activity.getString(R.string.view_all)
            // The "all" album takes the first entity's uri as its cover and holds every entity.
            // Its id "ALL" is what MediaListActivity receives when it is tapped.
            albumDtos.add(AlbumDto("ALL", allAlbumName, mediaEntities[0].uri!!, mediaEntities))

            // groupBy keeps folders in the order they are first seen, and keeps the entities
            // inside each folder in input order. For entities in folders A, B, A, the albums are
            // ALL(3), A(2), B(1).
            val groupedEntities = mediaEntities.groupBy { it.folderId }

            groupedEntities.values.forEach { items->
                val first = items[0]
                  // Every group holds at least one entity, so items[0] exists. It gives the
                  // album's id, name and cover.
                  albumDtos.add(AlbumDto(first.folderId!!, first.folderName!!, first.uri!!, items))
            }

            return albumDtos
        }

        private fun showAlbums(activity: MediaPickActivity, albums: List<AlbumDto>) {
            // The adapter is an inner class, so it is created through the activity instance. Any
            // earlier adapter on the list is replaced.
            val adapter = activity.AlbumAdapter(albums)
            activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
                    .adapter = adapter
        }
    }

    inner class AlbumAdapter(private val albums: List<MediaPickActivity.AlbumDto>) : androidx.recyclerview.widget.RecyclerView.Adapter<MediaPickActivity.AlbumAdapter.AlbumViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder = AlbumViewHolder(parent)

        override fun getItemCount(): Int = albums.size

        /**
         * Loads the album cover center-cropped with a cross-fade, then shows the album's name and
         * the number of entities in it.
         */
        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) = holder.itemView.run {
            val activity = this@MediaPickActivity
            val data = albums[position]
            Glide.with(context)
                    .asBitmap()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(data.uri)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.thumbnail))
            findViewById<TextView>(R.id.album_name).text = data.albumName
            findViewById<TextView>(R.id.album_count).text = data.mediaEntities.size.toString()
            setOnClickListener{ openAlbum(activity, data, it) }
        }

        private fun openAlbum(activity: MediaPickActivity, data: MediaPickActivity.AlbumDto, view: View) {
            // Only the album's name and id are sent, so MediaListActivity must find the album's
            // entities by that id.
            val intent = Intent(activity, MediaListActivity::class.java).apply {
                putExtra(MediaListActivity.albumNameKey, data.albumName)
                putExtra(MediaListActivity.albumIdKey, data.albumId)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        inner class AlbumViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_album, parent, false))
    }

    data class AlbumDto(val albumId: String, val albumName: String, val uri: Uri, val mediaEntities: List<MediaEntity>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_list)
        setTitle(R.string.common_choose_file)
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.list).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).addItemDecoration(GridSpacingDecoration(0, DpConverter.instance.dpToPx(1f).toInt()))
        /**
         * On API 29 and above both entries are READ_EXTERNAL_STORAGE; below that WRITE and READ
         * are requested. RxPermissions emits one boolean, true only if every permission is
         * granted.
         */
        com.tbruyelle.rxpermissions3.RxPermissions(this)
                .request(*arrayOf(
                        if (Build.VERSION.SDK_INT >= 29) "android.permission.READ_EXTERNAL_STORAGE"
                        else "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"))
                .subscribe { loadAlbums(this, it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed reply is ignored, and the picker stays open.
        if (Activity.RESULT_OK != resultCode) return

        when(requestCode) {
            MediaPickActivity.requestCode -> {
                // The caller receives the same data intent that MediaListActivity returned.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow closes the picker without setting a result.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
