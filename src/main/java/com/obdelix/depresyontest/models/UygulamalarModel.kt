package com.obdelix.depresyontest.models

/**
 * Every property defaults to null, so the class also has a no-argument constructor.
 */
class UygulamalarModel(
        var uygulamaLink: String? = null,
        var uygulamaAdi: String? = null,
        var uygulamaTanitim: String? = null,
        var uygulamaKisaTanitim: String? = null,
        var uygulamaLogo: String? = null
) {
    // The entry's key under "faydaliUygulamalar", set by the screen that lists it; the record has none.
    var key: String? = null
}
