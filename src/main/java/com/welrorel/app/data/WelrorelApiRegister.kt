package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.register(pseudo: String, email: String, password: String): User {
    val o =
        JSONObject()
            .put("pseudo", pseudo)
            .put("email", email)
            .put("password", password)
            .put("age_ok", true)
    // A reply without a readable user throws ApiException 500.
    return User.from(post("register.php", o).obj("user")) ?: throw ApiException(500, "session invalide")
}
