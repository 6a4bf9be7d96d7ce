package com.zalsalor.jwquiz.utilities

import org.json.JSONObject

/**
 * Callbacks come on the main thread.
 */
interface CustomRequest2Listener {
    fun onResponse(response: JSONObject)
    fun onError(error: Exception)
}
