/*
 * Gathers one review's fields and flattens them into a string-keyed map. A null author becomes an
 * empty string, and stars goes in as the empty map it starts as.
 */
package app.recipe.ui

class ReviewData(
    private val uid: String,

    private val author: String?,

    private val body: String,

    private val starCount: Int,

    private val photoUser: String,

    private val date: Long,
) {

    private val stars: MutableMap<Any?, Any?> = HashMap()

    fun toMap(): Map<String, Any> {
        val result = HashMap<String, Any>()
        result["uid"] = uid
        result["author"] = author ?: ""
        result["body"] = body
        result["starCount"] = starCount
        result["stars"] = stars
        result["photoUser"] = photoUser
        result["date"] = date
        return result
    }
}
