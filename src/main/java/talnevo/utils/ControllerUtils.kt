/*
 * Builds a status, message and data JSON envelope for servlet responses, writes it to the response
 * body, and fetches the EntityManager registered in ServiceContainer.
 */
package talnevo.utils

import javax.persistence.EntityManager
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.services.ServiceContainer

fun writeJSON(res: HttpServletResponse, json: JSONObject) {
    res.writer.write(json.toString())
}

fun json(status: Int, message: String? = null, data: (() -> Any)? = null): JSONObject {
    // putOpt leaves out null values, so message and data keys appear only when given, and the data
    // lambda runs only then, its result turned into a JSONObject.
    return JSONObject().put("status", status).putOpt("message", message).putOpt("data", data?.let { JSONObject(it()) })
}

fun HttpServlet.getEm(): EntityManager {
    return ServiceContainer["EntityManager"] as EntityManager
}
