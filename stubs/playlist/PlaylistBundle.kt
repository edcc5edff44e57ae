// Stand-in for ExoPlayer's HLS media playlist bundle: records each load it starts.
package playlist

import android.net.Uri

class PlaylistBundle(private val playlistUrl: Uri) {
    var loadPending = false
    val loadedUrls = mutableListOf<Uri?>()

    fun load(url: Uri?) {
        loadedUrls.add(url)
    }

    fun refresh(allowDeltaUpdates: Boolean) = load(playlistUrl)
}
