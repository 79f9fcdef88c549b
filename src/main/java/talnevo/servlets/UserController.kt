/*
 * Serves REST-style CRUD for User entities over /user and /user/{id}, and every outcome is written
 * back through writeJSON with code 0 on success or 1 plus a message. POST and PUT read multipart
 * form parts, decode them to strings through PartDecoderService, and check that the username is
 * free before writing. Passwords are stored as Base64 of a SHA-512 digest over the username bytes
 * followed by the password bytes. PUT and DELETE act only when the request attribute user_id
 * equals the id in the path.
 */
package talnevo.servlets

import java.security.MessageDigest
import java.util.Base64

import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.writeJSON

@WebServlet(name = "User", value = ["/user", "/user/*"])
@MultipartConfig
class UserController : HttpServlet() {
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            return writeJSON(res, json(1, "Missing URL parameter"))
        }

        // The id comes from the path segment, so "/42" becomes "42" and then 42.
        val userId = req.pathInfo.trimStart('/').toInt()
        val user = getEm().find(User::class.java, userId)
        if (user==null) {
            return writeJSON(res, json(1, "Unknown user"))

        }
        writeJSON(res, json(0, data = { user }))
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        // Creation accepts only the bare path, and both parts must be present before they are
        // decoded.
        if (req.pathInfo != null || req.getPart("username")==null || req.getPart("password")==null) {
            return writeJSON(res, json(1, "Missing URL or POST parameters"))
        }
        val username = PartDecoderService.toString(req.getPart("username"))
        val password = PartDecoderService.toString(req.getPart("password"))

        // verify inputs
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            return writeJSON(res, json(1, "Missing or empty POST parameters"))
        }

        // check if a user with this username exists in the DB
        val cb = getEm().criteriaBuilder
        // The criteria query has no explicit select, so it returns the matching User rows, and any
        // row at all means the name is taken.
        val query = cb.createQuery()
        val uRoot = query.from(User::class.java)
        query.where(cb.equal(uRoot.get<String>("username"), username))

        val typedQuery = getEm().createQuery(query)
        if (typedQuery.resultList.isNotEmpty()) {
            return writeJSON(res, json(1, "user already exists"))
        }

        // hash user password, salted with the username
        val digest = MessageDigest.getInstance("SHA-512")
        // The digest is fed the username first and the password next, and the 64-byte result
        // encodes to 88 Base64 characters.
        digest.update(username.toByteArray())

        // create and save user in DB
        val user = User(username = username, password = Base64.getEncoder().encodeToString(digest.digest(password.toByteArray())), apiKey = AuthenticationController.generateApiKey())

        // persist only writes inside an active transaction, which is why begin and commit wrap it.
        getEm().transaction.begin()
        getEm().persist(user)
        getEm().transaction.commit()

        writeJSON(res, json(0, data = { user }))
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        // An update needs an id and at least one of username or password, and a blank value for
        // either is ignored below.
        if (req.pathInfo == null || (req.getPart("username") == null && req.getPart("password") == null)) {
            return writeJSON(res, json(1, "Missing URL or POST parameters"))
        }
        var username: String? = null
        var password: String? = null

        // This id is checked against the user_id attribute before any part is decoded or loaded.
        val userId = req.pathInfo.trimStart('/').toInt()

        // verify the user is authorized to update this user
        if (req.getAttribute("user_id") as Int != userId) {
            return writeJSON(res, json(1, "You can not update a user that is not you"))
        }

        if (req.getPart("username") != null) {
            username = PartDecoderService.toString(req.getPart("username"))
        }
        if (req.getPart("password") != null) {
            password = PartDecoderService.toString(req.getPart("password"))
        }

        val user = getEm().find(User::class.java, userId)
        if (!username.isNullOrBlank()) {
            // The lookup runs only when the name actually changes, so sending one's own current
            // name does not count as a clash.
            if (username != user.username && getEm().createQuery("SELECT u FROM User u WHERE u.username = :username").setParameter("username", username).resultList.isNotEmpty()) {
                return writeJSON(res, json(1, "user already exists"))
            }
            user.username=username
        }
        if (!password.isNullOrBlank()) {
            // This runs after the username update, so when both fields are sent the new hash is
            // salted with the new name.
            val digest = MessageDigest.getInstance("SHA-512")
            digest.update(user.username.toByteArray())
            user.password=Base64.getEncoder().encodeToString(digest.digest(password.toByteArray()))
        }

        getEm().transaction.begin()
        getEm().persist(user)
        getEm().transaction.commit()
        writeJSON(res, json(0, data = { user }))
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo==null) {
            return writeJSON(res, json(1, "Missing URL parameter"))
        }
        val userId = req.pathInfo.trimStart('/').toInt()
        // Deletion follows the same rule as update: only the user whose id matches user_id may
        // remove it.
        if (req.getAttribute("user_id") as Int != userId) {
            return writeJSON(res, json(1, "You can not delete a user that is not you"))
        }

        getEm().transaction.begin()
        // The entity is loaded and removed within one transaction, and the response carries no
        // data.
        getEm().remove(getEm().find(User::class.java, userId))
        getEm().transaction.commit()
        writeJSON(res, json(0))
    }
}
