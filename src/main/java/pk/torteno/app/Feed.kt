/*
 * Client of the shop's backend. call posts one action with the session token and its parameters as
 * a form to API + action and reads the JSON reply: 200 is an answer, 401 means the backend no longer
 * accepts the token. get reads the JSON object at a full address. Both block, so they run off the
 * main thread, and neither throws: any failure gives a result that is not ok, or null.
 */
package pk.torteno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Feed {
    const val API = "https://api.shopdesk.example/api/"

    class Result(val ok: Boolean, val json: JSONObject?, val loginGone: Boolean)

    fun call(action: String, token: String, params: Map<String, String> = emptyMap()): Result = try {
        val c = open(API + action)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = (mapOf("token" to token) + params).entries
            .joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        c.outputStream.use { it.write(body.toByteArray()) }
        when (c.responseCode) {
            200 -> Result(true, read(c), false)
            401 -> Result(false, null, true)
            else -> Result(false, null, false)
        }
    } catch (e: Exception) { Result(false, null, false) }

    fun get(url: String): JSONObject? = try {
        val c = open(url)
        if (c.responseCode == 200) read(c) else null
    } catch (e: Exception) { null }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 20_000
    }

    private fun read(c: HttpURLConnection) = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
}
