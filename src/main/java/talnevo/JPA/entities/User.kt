package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Table

// USER is a reserved word in H2
@Entity
@Table(name = "USERS")
class User(
    @Id @GeneratedValue var id: Int = 0,
    var username: String = "",
    var password: String = "",
    var apiKey: String = ""
)
