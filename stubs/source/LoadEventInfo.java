// Stand-in for ExoPlayer's LoadEventInfo: one load, passed on to listeners as it is.
package source;

public final class LoadEventInfo {
}
