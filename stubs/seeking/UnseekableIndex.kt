// Stand-in for ExoPlayer's SeekMap.Unseekable.
package seeking

import extractor.SeekIndex

class UnseekableIndex(durationUs: Long) : SeekIndex(durationUs, false)
