// Stand-in for the app's PHP backend, for tests and the start run; not the real server.
// It serves every endpoint the app calls, under any of the app's host names, through a CONNECT
// tunnel (the JVM's https.proxyHost/https.proxyPort point at it) to a local HTTPS server whose
// certificate build/prepare.py makes. What an admin sets comes from a data file (stub.data);
// sub-users and vouchers posted to it are kept in memory and all totals are computed from them.
package stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's endpoints from JSON held in memory, which reset() reloads from the data file;
 * it also rebuilds the sub-users, renumbers their display_id within each parent and stores the
 * seeded vouchers again. start() reloads that data on every call, but opens the HTTPS server and
 * the CONNECT tunnel only on the first call. Each tunnel client gets its own daemon threads, which
 * copy bytes both ways until one side closes. Every HTTPS request merges its query and form-body
 * parameters (the body wins on a repeated key), waits replyDelayMillis, then goes through
 * handle(), which tests may also call directly. start(), reset() and handle() are synchronized on
 * the object, so a request thread's changes never interleave with a reset. Every reply is HTTP
 * 200, and success or failure is carried in its status field.
 */
object BackendStandIn {
    private var started = false
    private lateinit var admin: JSONObject
    private val subUsers = mutableListOf<JSONObject>()
    private val vouchers = mutableListOf<JSONObject>()

    /** Every request the app made, as "endpoint" to its parameters. */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()

    /** How long each reply waits, for a slow network; reset() sets it back to none. */
    @Volatile
    var replyDelayMillis = 0L

    @Synchronized
    fun start(dataFile: String = System.getProperty("stub.data", "stubs/backend-data.json")) {
        reset(dataFile)
        if (started) return
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery ?: ""
            val body = exchange.requestBody.bufferedReader().readText()
            val params = form(query) + form(body)
            Thread.sleep(replyDelayMillis)
            val reply = handle(exchange.requestURI.path.substringAfterLast('/'), params).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        https.start()
        val tunnel = ServerSocket(System.getProperty("https.proxyPort", "18443").toInt(), 50, java.net.InetAddress.getByName("127.0.0.1"))
        daemon {
            while (true) {
                val client = tunnel.accept()
                daemon { connect(client, https.address.port) }
            }
        }
        started = true
    }

    @Synchronized
    fun reset(dataFile: String = System.getProperty("stub.data", "stubs/backend-data.json")) {
        admin = JSONObject(File(dataFile).readText())
        subUsers.clear()
        vouchers.clear()
        requests.clear()
        replyDelayMillis = 0
        admin.getJSONArray("sub_users").let { a -> (0 until a.length()).forEach { subUsers.add(a.getJSONObject(it)) } }
        subUsers.groupBy { it.getInt("parent_user_id") }.values.forEach { list ->
            list.forEachIndexed { i, u -> u.put("display_id", i + 1) }
        }
        val seed = admin.getJSONArray("vouchers")
        for (i in 0 until seed.length()) {
            val v = seed.getJSONObject(i)
            val user = subUser(v.getInt("sub_user_id"))!!
            storeVoucher(user, v.getInt("session_id"), sessionName(v.getInt("session_id")), v.getJSONArray("items"))
        }
    }

    private fun daemon(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()

    private fun sslContext(): SSLContext {
        val store = KeyStore.getInstance("JKS")
        val password = "changeit".toCharArray()
        FileInputStream(System.getProperty("stub.keystore", "target/stub-certs/keystore.jks")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Reads "CONNECT host:443" and its headers, then pipes the tunnel to the local HTTPS server. */
    private fun connect(client: Socket, httpsPort: Int) {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return client.close()
            head.append(b.toChar())
        }
        val server = Socket("127.0.0.1", httpsPort)
        client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        daemon { pipe(server.getInputStream(), client.getOutputStream(), client) }
        pipe(input, server.getOutputStream(), server)
    }

    private fun pipe(from: InputStream, to: OutputStream, closeAfter: Socket) {
        try {
            from.copyTo(to)
        } catch (_: Exception) {
        } finally {
            closeAfter.close()
        }
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun ok() = JSONObject().put("status", "success")
    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private fun subUser(id: Int) = subUsers.firstOrNull { it.getInt("id") == id }
    private fun agent(id: Int) = admin.getJSONArray("agents").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
    }
    private fun sessionName(id: Int) = admin.getJSONArray("sessions").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }?.getString("name") ?: ""
    }
    private fun strings(key: String) = admin.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun numbersData(key: String) = JSONArray(strings(key).map { JSONObject().put("number", it) })
    private fun items(v: JSONObject) = v.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun total(v: JSONObject) = items(v).sumOf { it.getInt("amount") }

    /** Sums of the vouchers that pass the filter, by number. */
    private fun amounts(filter: (JSONObject) -> Boolean): Map<String, Int> {
        val sums = sortedMapOf<String, Int>()
        vouchers.filter(filter).flatMap { items(it) }.forEach {
            sums[it.getString("number")] = (sums[it.getString("number")] ?: 0) + it.getInt("amount")
        }
        return sums
    }

    private fun salesOf(user: JSONObject, filter: (JSONObject) -> Boolean = { true }): JSONObject {
        val sales = vouchers.filter { it.getInt("sub_user_id") == user.getInt("id") && filter(it) }.sumOf { total(it) }
        val commission = sales * user.getInt("commission_rate") / 100.0
        return JSONObject().put("total_sales", sales).put("commission_amount", commission).put("net_amount", sales - commission)
    }

    private fun storeVoucher(user: JSONObject, sessionId: Int, sessionName: String, items: JSONArray): JSONObject {
        val voucher = JSONObject()
            .put("id", vouchers.size + 1).put("voucher_no", vouchers.size + 1)
            .put("sub_user_id", user.getInt("id")).put("parent_user_id", user.getInt("parent_user_id"))
            .put("session_id", sessionId).put("session_name", sessionName).put("date", today()).put("items", items)
        vouchers.add(voucher)
        return voucher
    }

    private fun putSubUser(user: JSONObject, p: Map<String, String>) {
        user.put("username", p["username"]).put("password", p["password"] ?: "")
        listOf("commission_rate", "compensation", "tut_ratio", "number_brake", "is_active").forEach {
            user.put(it, p[it]?.toIntOrNull() ?: 0)
        }
    }

    @Synchronized
    fun handle(endpoint: String, p: Map<String, String>): JSONObject {
        requests.add(endpoint to p)
        val int = { key: String -> p[key]?.toIntOrNull() ?: 0 }
        return when (endpoint) {
            "get_next_sub_user_id.php" ->
                ok().put("next_id", subUsers.filter { it.getInt("parent_user_id") == int("parent_user_id") }.size + 1)
            "add_sub_user.php" -> {
                if (p["username"].isNullOrBlank()) return error("username required")
                val parent = int("parent_user_id")
                val user = JSONObject().put("id", (subUsers.maxOfOrNull { it.getInt("id") } ?: 0) + 1)
                    .put("parent_user_id", parent)
                    .put("display_id", subUsers.filter { it.getInt("parent_user_id") == parent }.maxOfOrNull { it.getInt("display_id") }?.plus(1) ?: 1)
                putSubUser(user, p)
                subUsers.add(user)
                ok().put("id", user.getInt("id"))
            }
            "update_sub_user.php" -> subUser(int("id"))?.let { putSubUser(it, p); ok() } ?: error("sub-user not found")
            "delete_sub_user.php" -> if (subUsers.removeIf { it.getInt("id") == int("id") }) ok() else error("sub-user not found")
            "get_sub_users.php" -> ok()
                .put("agent_brake", agent(int("parent_user_id"))?.optInt("brake") ?: 0)
                .put("data", JSONArray(subUsers.filter { it.getInt("parent_user_id") == int("parent_user_id") }.map { u ->
                    val row = JSONObject(u.toString())
                    salesOf(u).let { s -> s.keys().forEach { row.put(it, s.get(it)) } }
                    row
                }))
            "get_sessions.php" -> ok().put("data", admin.getJSONArray("sessions"))
            "get_closed_numbers.php" -> ok().put("data", numbersData("closed_numbers"))
            "get_front_numbers.php" -> ok().put("data", numbersData("front_digits"))
            "get_brake_limits.php" -> {
                val onDay = { v: JSONObject -> v.getString("date") == p["date"] && v.getInt("session_id") == int("session_id") }
                val limits = admin.getJSONObject("brake_limits")
                ok().put("brake_limits", JSONObject().also { o -> limits.keys().forEach { o.put(it, JSONObject().put("brake_limit", limits.getInt(it))) } })
                    .put("agent_brake", agent(int("agent_id"))?.optInt("brake") ?: 0)
                    .put("sub_user_brake", subUser(int("sub_user_id"))?.optInt("number_brake") ?: 0)
                    .put("global_brake", admin.getInt("global_brake"))
                    .put("is_on_mode", admin.getBoolean("is_on_mode"))
                    .put("total_amounts", JSONObject(amounts(onDay)))
                    .put("user_amounts", JSONObject(amounts { onDay(it) && it.getInt("sub_user_id") == int("sub_user_id") }))
                    .put("closed_numbers", JSONArray(strings("closed_numbers")))
            }
            "add_voucher.php" -> addVoucher(p)
            "add_voucher_items.php" -> {
                val voucher = vouchers.firstOrNull { it.getInt("id") == int("voucher_id") } ?: return error("voucher not found")
                val added = JSONArray(p["items"] ?: "[]")
                for (i in 0 until added.length()) voucher.getJSONArray("items").put(added.getJSONObject(i))
                ok().put("total_amount", total(voucher))
            }
            "get_vouchers.php" -> ok().put("data", JSONArray(vouchers.filter { it.getInt("sub_user_id") == int("sub_user_id") }.map {
                JSONObject(it.toString()).put("total_amount", total(it))
            }))
            "get_combined_numbers.php" -> {
                val sums = amounts { it.getInt("sub_user_id") == int("sub_user_id") }
                ok().put("data", JSONArray(sums.map { (n, a) -> JSONObject().put("number", n).put("amount", a) }))
                    .put("total_amount", sums.values.sum())
            }
            "get_range_summary.php" -> {
                val user = subUser(int("sub_user_id")) ?: return error("sub-user not found")
                val from = p["from_date"] ?: today()
                val to = p["to_date"] ?: today()
                salesOf(user) { it.getString("date") in from..to }.put("status", "success")
            }
            else -> error("unknown endpoint $endpoint")
        }
    }

    /** Stores what can be taken (not closed, not front-closed, under its brake), or rejects. */
    private fun addVoucher(p: Map<String, String>): JSONObject {
        val user = subUser(p["sub_user_id"]?.toIntOrNull() ?: 0) ?: return error("sub-user not found")
        val sessionId = p["session_id"]?.toIntOrNull() ?: 0
        val onDay = { v: JSONObject -> v.getString("date") == today() && v.getInt("session_id") == sessionId }
        val sold = (if (admin.getBoolean("is_on_mode")) amounts { onDay(it) && it.getInt("sub_user_id") == user.getInt("id") }
                    else amounts(onDay)).toMutableMap()
        val closed = strings("closed_numbers")
        val fronts = strings("front_digits")
        val limits = admin.getJSONObject("brake_limits")
        val taken = JSONArray()
        val posted = JSONArray(p["items"] ?: "[]")
        for (i in 0 until posted.length()) {
            val number = posted.getJSONObject(i).getString("number")
            val amount = posted.getJSONObject(i).getInt("amount")
            if (number in closed || number.take(1) in fronts) continue
            val brakes = listOf(limits.optInt(number), admin.getInt("global_brake"),
                agent(user.getInt("parent_user_id"))?.optInt("brake") ?: 0, user.optInt("number_brake")).filter { it > 0 }
            val take = if (brakes.isEmpty()) amount else minOf(amount, brakes.min() - (sold[number] ?: 0))
            if (take <= 0) continue
            sold[number] = (sold[number] ?: 0) + take
            taken.put(JSONObject().put("number", number).put("amount", take))
        }
        if (taken.length() == 0) {
            return JSONObject().put("status", "rejected").put("message", "စာရင်းအားလုံး ပိတ်ထားသည် သို့မဟုတ် ဘရိတ်ပြည့်နေသည်")
        }
        val voucher = storeVoucher(user, sessionId, p["session_name"] ?: sessionName(sessionId), taken)
        return ok().put("voucher_no", voucher.getInt("voucher_no")).put("total_amount", total(voucher))
    }
}
