package com.bririvel.xyz.ir

import java.io.Serializable

/**
 * One brand of a device category, as the IR index server lists it. It travels to AdaptActivity in
 * an intent, so it is Serializable.
 */
class BrandEntity : Serializable {
    var id: Int = 0
    var name: String? = null
    var nameEn: String? = null
    var categoryId: Int = 0
    var categoryName: String? = null

    /** Drawable id of the category's picture, set when a remote of this brand is saved. */
    var icon: Int = 0
}
