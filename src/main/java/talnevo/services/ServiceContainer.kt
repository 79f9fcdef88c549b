/*
 * Holds shared services by name; its one EntityManager is created when the object first loads.
 */
package talnevo.services

import javax.persistence.Persistence

object ServiceContainer {
    private val services = mapOf<String, Any>(
        "EntityManager" to Persistence.createEntityManagerFactory("talnevo").createEntityManager()
    )

    operator fun get(name: String) = services[name]
}
