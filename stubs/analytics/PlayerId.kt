// Stand-in for ExoPlayer's PlayerId: names one player to a DRM session manager.
package analytics

class PlayerId
