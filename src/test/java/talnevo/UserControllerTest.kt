/*
 * Exercises the user endpoints over real HTTP, sending multipart form bodies and reading each JSON
 * reply. call builds each request and adds the Authorization header only when a key is given.
 * register posts a username with password pw and returns the data object, whose id and apiKey
 * later calls reuse.
 */
package talnevo

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

// Runs against the app that the build starts on localhost:8080.
class UserControllerTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a fresh name, and the n
     * and o suffixes derive further unused names from it.
     */
    private val name = "u" + System.nanoTime()

    private fun call(method: String, path: String, key: String? = null, vararg fields: Pair<String, String>): JSONObject {
        val c = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        key?.let { c.setRequestProperty("Authorization", it) }
        if (fields.isNotEmpty()) {
            c.doOutput = true
            // Every field becomes a part opened by --b, with its name in Content-Disposition, and
            // --b-- closes the body.
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
            c.outputStream.write((fields.joinToString("") {
                "--b\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n"
            } + "--b--\r\n").toByteArray())
        }
        // HttpURLConnection throws here on an HTTP error status, so the message assertions rely on
        // errors coming back with a success status.
        return JSONObject(c.inputStream.reader().readText())
    }

    private fun register(username: String) = call("POST", "/user", null, "username" to username, "password" to "pw").getJSONObject("data")

    private fun message(answer: JSONObject) = answer.getString("message")

    /**
     * SHA-512 over the username bytes, then the password bytes, Base64-encoded, is the value the
     * tests expect the server to return as password.
     */
    private fun hash(username: String, password: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        digest.update(username.toByteArray())
        return Base64.getEncoder().encodeToString(digest.digest(password.toByteArray()))
    }

    @Test
    fun registerAndRead() {
        val user = register(name)
        assertEquals(hash(name, "pw"), user.getString("password"))
        assertEquals(name, call("GET", "/user/" + user.getInt("id")).getJSONObject("data").getString("username"))

        assertEquals("user already exists", message(call("POST", "/user", null, "username" to name, "password" to "x")))
        assertEquals("Missing or empty POST parameters", message(call("POST", "/user", null, "username" to "", "password" to "x")))
        assertEquals("Missing URL or POST parameters", message(call("POST", "/user", null, "password" to "x")))
        assertEquals("Missing URL parameter", message(call("GET", "/user")))
        assertEquals("Unknown user", message(call("GET", "/user/-1")))
    }

    @Test
    fun update() {
        val user = register(name)
        val path = "/user/" + user.getInt("id")
        val key = user.getString("apiKey")
        assertEquals(name + "n", call("PUT", path, key, "username" to name + "n").getJSONObject("data").getString("username"))
        assertEquals(hash(name + "n", "new"), call("PUT", path, key, "username" to name + "n", "password" to "new").getJSONObject("data").getString("password"))

        // A second user supplies a valid key that belongs to someone else.
        val other = register(name + "o").getString("apiKey")
        assertEquals("user already exists", message(call("PUT", path, key, "username" to name + "o")))
        assertEquals("You can not update a user that is not you", message(call("PUT", path, other, "username" to "x")))
        // With no key, the filter finds no user and rejects this PUT.
        assertEquals("Invalid API key", message(call("PUT", path, null, "username" to "x")))
        assertEquals("Missing URL or POST parameters", message(call("PUT", path, key, "other" to "x")))
    }

    @Test
    fun delete() {
        val user = register(name)
        val path = "/user/" + user.getInt("id")
        val key = user.getString("apiKey")
        assertEquals("You can not delete a user that is not you", message(call("DELETE", "/user/" + register(name + "o").getInt("id"), key)))
        assertEquals(0, call("DELETE", path, key).getInt("status"))
        assertEquals("Unknown user", message(call("GET", path)))
    }
}
