/*
 * Holds a saying and its author; every field is a nullable String defaulting to null.
 */
package com.obdelix.depresyontest.models

class AforizmaModel(
    var soz: String? = null,
    var sozuSoyleyen: String? = null,
    var comment: String? = null,
    var like: String? = null,
    var seen: String? = null,
    var sozId: String? = null
)
