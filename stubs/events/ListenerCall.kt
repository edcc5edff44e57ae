// Stand-in for an analytics listener call: the event time, the decoder counters and its kind.
package events

import analytics.EventStamp
import player.DecoderStats

class ListenerCall(val eventStamp: EventStamp, val counters: DecoderStats, val kind: Int)
