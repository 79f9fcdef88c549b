package talnevo.utils

import javax.persistence.EntityManager
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.services.ServiceContainer

fun HttpServletResponse.writeJSON(json: JSONObject) {
    writer.write(json.toString())
}

/**
 * Unchecked cast: throws if the "EntityManager" entry is null or another type.
 */
fun HttpServlet.getEm(): EntityManager {
    return ServiceContainer["EntityManager"] as EntityManager
}
