// Stand-in for the shared_preferences plugin's generated API: only its companion's codec getter,
// which hands out the one codec all of the API's channels share.
package io.flutter.plugins.sharedpreferences

interface SharedPreferencesAsyncApi {
    companion object {
        private val codec: Any by lazy { Any() }

        fun h(): Any = codec
    }
}
