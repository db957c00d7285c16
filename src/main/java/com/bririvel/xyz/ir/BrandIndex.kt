package com.bririvel.xyz.ir

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * One code set of a brand, as the index server lists it, and, once saved, one remote of "my
 * devices". id is the server's code-set id (the same for every remote saved from one code set);
 * localId is the saved row's own key.
 */
@DatabaseTable(tableName = "brand_index")
class BrandIndex : Serializable {
    /** Row id given by IndexDao.add; 0 while the code set is not saved. */
    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var categoryId: Int = 0

    @DatabaseField
    var brandId: Int = 0

    @DatabaseField
    var brandName: String? = null

    @DatabaseField
    var nameEn: String? = null

    @DatabaseField
    var categoryName: String? = null

    /** Drawable id shown for the saved remote. */
    @DatabaseField
    var icon: Int = 0

    /** Set for air conditioners when saved; AcStatus.remoteId holds the same value. */
    @DatabaseField
    var primaryId: Long = 0

    @DatabaseField
    var remoteMap: String? = null

    @DatabaseField
    var protocol: String? = null
}
