package com.bririvel.xyz.ir

import android.content.Context
import com.bririvel.xyz.model.DatabaseHelp
import com.j256.ormlite.dao.Dao

/**
 * The saved remotes ("my devices").
 */
class IndexDao(context: Context?) {
    private val dao: Dao<BrandIndex, Int> =
        DatabaseHelp.getHelp(context).getDao(BrandIndex::class.java)

    /** Saves the code set as a new remote and gives it its row id. */
    fun add(index: BrandIndex) {
        dao.create(index)
    }

    /** Deletes the saved remote by its row id. */
    fun delete(index: BrandIndex) {
        dao.delete(index)
    }

    fun queryForAll(): MutableList<BrandIndex> = dao.queryForAll()
}
