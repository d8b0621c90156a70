/*
 * Keeps one shared instance whose boolean lookups always return the caller's default; setup and
 * release do nothing, so they may be called in any order or not at all.
 */
package remoteconfig

import android.content.Context

/**
 * Plain stand-in for the remote-config service, which is not rebuilt here: it fetches nothing and
 * answers each key's default.
 */
class RemoteConfig private constructor() {
    fun setup(context: Context, configId: String, appId: String, refreshSeconds: Long) {
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = defaultValue

    fun release() {
    }

    companion object {
        private val instance = RemoteConfig()

        fun getInstance(): RemoteConfig = instance
    }
}
