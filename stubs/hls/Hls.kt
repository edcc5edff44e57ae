// Stand-ins for ExoPlayer's HLS media period, its playlist tracker, a media chunk and the sample
// stream wrapper that knows the period it belongs to.
package hls

import android.net.Uri
import playlist.PlaylistBundle
import support.Box

class HlsPeriod(val playlistTracker: PlaylistTracker) {
    class PlaylistTracker(val playlistBundles: Map<Uri, PlaylistBundle>)
}

class MediaChunk(val playlistUrl: Uri)

class StreamWrapper(val owner: Box)
