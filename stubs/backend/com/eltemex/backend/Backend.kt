// Stand-in for the app's backend API, which cannot be had here. On 127.0.0.1, at the port of the
// given API base URL, it answers GET /api/v1/submissions/me/current and GET /api/v1/library for
// the user whose bearer token it is given, from the data file users.json, with 401 for an unknown
// token, and serves the thumbnail images under thumbs/ that a library names. Tests start it
// in-process.
package com.eltemex.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class Backend(apiBase: String, private val dataDir: File = File("stubs/backend")) {

    private val users = JSONObject(File(dataDir, "users.json").readText())
    private val port = URI(apiBase).port
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val root = "http://127.0.0.1:$port"

    /** The bearer token of the last API request. */
    @Volatile var lastToken: String? = null

    init {
        server.createContext("/api/v1/") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            lastToken = token
            val user = users.optJSONObject(token ?: "")
            when {
                user == null -> send(exchange, 401, null)
                exchange.requestURI.path == "/api/v1/submissions/me/current" ->
                    send(exchange, 200, JSONObject().put("list", user.get("list")).toString().toByteArray())
                exchange.requestURI.path == "/api/v1/library" ->
                    send(exchange, 200, JSONObject().put("items", library(user)).toString().toByteArray())
                else -> send(exchange, 404, null)
            }
        }
        server.createContext("/thumbs/") { exchange ->
            val image = File(dataDir, exchange.requestURI.path.removePrefix("/")).takeIf { it.isFile }?.readBytes()
            send(exchange, if (image != null) 200 else 404, image)
        }
        server.start()
    }

    /** The user's library, each thumbnail file name turned into its URL on this server. */
    private fun library(user: JSONObject): JSONArray {
        val items = JSONArray()
        val stored = user.getJSONArray("library")
        for (i in 0 until stored.length()) {
            val item = stored.getJSONObject(i)
            val thumbnail = if (item.isNull("thumbnail")) JSONObject.NULL else "$root/thumbs/${item.getString("thumbnail")}"
            items.put(JSONObject().put("url", item.getString("url")).put("thumbnail", thumbnail))
        }
        return items
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }
}
