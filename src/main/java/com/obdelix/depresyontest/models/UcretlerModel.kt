/*
 * Holds one price entry's product, unit, value, fraction and type as nullable strings.
 */
package com.obdelix.depresyontest.models

class UcretlerModel(
        var buyProduct: String? = null,
        var ucretBirimi: String? = null,
        var ucretDegeri: String? = null,
        var ucretKusurat: String? = null,
        var ucretTuru: String? = null
)
