package com.welrorel.app.data

/** Échec d'un appel à l'API : statut HTTP (0 quand la réponse n'est pas arrivée) et message lisible. */
class ApiException(val status: Int, message: String) : Exception(message)
