/*
 * Holds one notification record. All parameters have defaults, so Kotlin also generates a
 * no-argument constructor.
 */
package com.obdelix.depresyontest.models

class BildirimModel(
    var activty: String? = null,
    var message: String? = null,
    var pegID: String? = null,
    var pegUserID: String? = null,
    var reciverID: String? = null,
    var senderID: String? = null,
    var time: Long = 0,
    var tempID: String? = null
)
