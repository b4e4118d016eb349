/*
 * Runs one HTTP request to the backend on a new single-thread executor and passes the parsed JSON
 * reply back through a main-looper Handler, so both callbacks may touch views. A non-null postData
 * turns the request into a form-encoded POST; otherwise it is a GET. Any exception while
 * connecting, writing, reading or parsing goes to onError with a network message instead.
 */
package com.synerel.two_d_online

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One request to the backend off the main thread; the JSON reply comes back on the main thread,
 * to onSuccess when its status is "success", else to onError with its message.
 */
object Backend {
    /**
     * Each path, query string included, is appended to this prefix as it stands; call adds no
     * encoding of its own.
     */
    const val BASE_URL = "https://lottery-api.example/backend/"

    fun call(
        path: String,
        postData: String? = null,
        onError: (String) -> Unit = {},
        onSuccess: (JSONObject) -> Unit
    ) {
        val handler = Handler(Looper.getMainLooper())
        // Each call gets its own executor. The shutdown after execute lets the queued task finish
        // and then lets the thread end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL(BASE_URL + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                if (postData != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(postData.toByteArray()) }
                }
                // Reading inputStream completes the request. An HTTP error status makes this
                // throw, which sends the call into the catch.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                handler.post {
                    // A reply without status reads as an empty string and counts as an error. A
                    // missing message becomes "Error".
                    if (json.optString("status") == "success") onSuccess(json)
                    else onError(json.optString("message", "Error"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onError("Network Error: " + e.message) }
            }
        }
        executor.shutdown()
    }
}
