/*
 * Runs before every request under /user and looks up the user whose apiKey equals the
 * Authorization header. On a match, that user's id is stored as the request attribute user_id for
 * later handlers. Without a match, PUT and DELETE get an error JSON reply and stop here, while
 * other methods pass on with no user_id set.
 */
package talnevo.servlets

import java.util.UUID

import javax.persistence.EntityManager
import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.services.ServiceContainer
import talnevo.utils.json
import talnevo.utils.writeJSON

@WebFilter(filterName = "Authentication", value = ["/user", "/user/*"])
class AuthenticationController : HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        // The same EntityManager from ServiceContainer serves every request.
        val em = ServiceContainer["EntityManager"] as EntityManager
        val users = em.createQuery("SELECT u FROM User u WHERE u.apiKey = :apiKey", User::class.java)
            .setParameter("apiKey", req.getHeader("Authorization")).resultList
        if (users.isNotEmpty()) {
            req.setAttribute("user_id", users[0].id)
        } else if (req.method == "PUT" || req.method == "DELETE") {
            return writeJSON(res, json(1, "Invalid API key"))
        }
        chain.doFilter(req, res)
    }

    companion object {
        /**
         * Keys are random UUID strings, not derived from user data.
         */
        fun generateApiKey(): String = UUID.randomUUID().toString()
    }
}
