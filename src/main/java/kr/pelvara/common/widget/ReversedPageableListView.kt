/*
 * Pages a newest-first source into a bottom-anchored ListView. initialize stores the loader
 * factory and the callback, then loads the first page. When the first row comes into view, the
 * scroll listener asks nextLoader for a loader built from oldest and runs it through load, which
 * updates oldest, hasMore and loading. Loaders run synchronously on the main thread.
 */
package kr.pelvara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView
import kr.pelvara.common.http.Page

/**
 * ListView for a chat history read newest-first. Each page arrives newest-first; it is handed to
 * onPageLoaded oldest-first, so the caller can prepend it. When the list reaches its top, the page
 * before the oldest loaded row is loaded the same way, until a page says it has no more.
 */
class ReversedPageableListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    /**
     * Type-erased copies of initialize's arguments; they stay null until initialize runs.
     */
    private var nextLoader: ((Any?) -> () -> Page<*>)? = null
    private var pageCallback: ((List<Any?>) -> Unit)? = null
    private var oldest: Any? = null
    /**
     * Starts false, so scrolling cannot start a load before the first page says there is more.
     */
    private var hasMore = false
    private var loading = false

    init {
        // Anchors the content to the bottom; normal transcript mode follows new rows when the list
        // is already at the bottom.
        isStackFromBottom = true
        transcriptMode = AbsListView.TRANSCRIPT_MODE_NORMAL
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (firstVisibleItem == 0 && totalItemCount > 0 && hasMore && !loading) {
                    // Set before posting, so repeated onScroll calls at the top post only one
                    // load.
                    loading = true
                    // Posted, so the adapter is not changed in the middle of a layout pass.
                    post { nextLoader?.let { load(it(oldest)) } }
                }
            }
        })
    }

    /**
     * Loads the newest page with first right away; next makes the loader for the page before a row.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> initialize(first: () -> Page<T>, next: (T) -> () -> Page<T>, onPageLoaded: (List<T>) -> Unit) {
        nextLoader = next as (Any?) -> () -> Page<*>
        pageCallback = onPageLoaded as (List<Any?>) -> Unit
        load(first)
    }

    private fun load(loader: () -> Page<*>) {
        val page = loader()
        val rows = page.content
        // An empty page ends paging even if it claims there is more.
        hasMore = page.hasMore && rows.isNotEmpty()
        if (rows.isNotEmpty()) {
            // For example, a page [30, 29, 28] that has more sets oldest to 28, hands [28, 29, 30]
            // to the callback, and the next load asks next(28).
            oldest = rows[rows.size - 1]
            pageCallback?.invoke(rows.reversed())
        }
        loading = false
    }
}
