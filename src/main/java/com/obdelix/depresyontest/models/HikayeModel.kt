/*
 * Holds one story record. The snake_case constructor parameters are copied into the camelCase
 * properties storyKey, storyTime, storyTitle and userId.
 */
package com.obdelix.depresyontest.models

class HikayeModel (
    var comment: String? = null,
    var like: String? = null,
    var seen: String? = null,
    var story: String? = null,
    story_key: String? = null,
    story_time: Long=0,
    story_title: String? = null,
    user_id: String? = null
) {
    var storyKey = story_key
    var storyTime = story_time
    var storyTitle = story_title
    var userId = user_id
}
