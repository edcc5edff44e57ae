// Stand-in for WorkManager's StartStopToken: names one run of a work item.
package androidx.work.impl

class StartStopToken
