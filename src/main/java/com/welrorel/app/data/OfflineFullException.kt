/*
 * Thrown by OfflineLibrary.save when the offline slot limit is reached.
 */
package com.welrorel.app.data

class OfflineFullException : Exception(
    "Trois livres maximum hors ligne.",
)
