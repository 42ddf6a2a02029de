package com.obdelix.depresyontest.models

//region YORUM MODEL
class YorumModel (
    var comment: String? = null,
    var comusername: String? = null,
    var gender: String? = null,
    var key: String? = null,
    var time: Long = 0,
    var userid: String? = null,
    var username: String? = null
)
//endregion
