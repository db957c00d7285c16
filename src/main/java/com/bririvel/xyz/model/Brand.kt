package com.bririvel.xyz.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * A brand of the bundled lists (Brand_data.kt). filePath holds a drawable id.
 */
@DatabaseTable(tableName = "brand")
class Brand : Serializable {
    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField
    var type: Int = 0

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var filePath: Int = 0
}
