package com.sytevel.reader.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

// Tries every endpoint in SERVER_ENDPOINTS, in two rounds with a short pause
// between them. `Connection: close` keeps each request on its own socket.
// 502..504 responses are treated as failures and move on to the next endpoint.
// execute() blocks the thread, so the whole loop runs on Dispatchers.IO.
internal suspend fun YataApiClient.executeWithFallback(
    buildReq: (String) -> Request
): Pair<Int, String> = withContext(Dispatchers.IO) {
    var lastException: Exception? = null
    repeat(2) {
        for (baseUrl in YataApiClient.SERVER_ENDPOINTS) {
            try {
                val req = buildReq(baseUrl).newBuilder()
                    .header("Connection", "close")
                    .build()
                apiHttpClient.newCall(req).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // Any other status, including 4xx and 500, is returned with its body; only
                    // 502..504 fall through to the next endpoint.
                    if (response.code !in 502..504) return@withContext Pair(response.code, body)
                    lastException = Exception("Server temporarily unavailable (${response.code})")
                }
            } catch (e: Exception) { lastException = e }
        }
        // Pause only between the two rounds, never after the last.
        if (it == 0) delay(800)
    }
    // Null only when SERVER_ENDPOINTS is empty, so nothing was tried.
    val fallback: Exception = lastException ?: Exception("Unable to connect to server")
    throw Exception(YataApiClient.sanitizeError(fallback.message ?: fallback.toString()))
}
