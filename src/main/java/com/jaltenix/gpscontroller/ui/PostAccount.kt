/*
 * Sends a JSON body as a signed POST to /api/account/<action> and wraps the status and parsed
 * reply in Account.Resp; the signature and timestamp header share one ts.
 */
package com.jaltenix.gpscontroller.ui

import com.jaltenix.gpscontroller.BuildConfig
import org.json.JSONObject

// Signs timestamp + "." + body with HMAC-SHA256 using a shared secret.
suspend fun postAccount(body: JSONObject, action: String): Account.Resp {
    val text = body.toString()
    val ts = System.currentTimeMillis()
    val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply {
        init(
            javax.crypto.spec.SecretKeySpec(
                "HMAC_SECRET_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"
            )
        )
    }
    // Each MAC byte becomes two lowercase hex digits, giving a 64-character value; byte -1 prints
    // as ff.
    val sig = mac.doFinal("$ts.$text".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // Encoded once so the streaming length matches the written bytes, even with multi-byte
    // characters.
    val bodyBytes = text.toByteArray(Charsets.UTF_8)
    return ApiHost.request("/api/account/$action", {
        connectTimeout = 10000; readTimeout = 15000; requestMethod = "POST"; doOutput = true
        setFixedLengthStreamingMode(bodyBytes.size)
        setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        setRequestProperty("X-Jaltenix-Timestamp", ts.toString())
        setRequestProperty("X-Jaltenix-Hmac", sig)
        setRequestProperty("User-Agent", "Jaltenix-Android/${BuildConfig.VERSION_NAME}")
    }, {
        outputStream.use { it.write(bodyBytes) }; val code = responseCode
        // Errors use errorStream; a null stream yields empty text.
        val input = if (code >= 400) errorStream else inputStream
        val txt = input?.bufferedReader()?.use { it.readText() } ?: ""
        // Non-JSON replies become an empty object with the flag false.
        val parsed = runCatching { JSONObject(txt) }.getOrNull()
        Account.Resp(code, parsed ?: JSONObject(), parsed != null)
    })
}
