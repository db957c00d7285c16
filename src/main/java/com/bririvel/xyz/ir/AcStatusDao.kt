package com.bririvel.xyz.ir

import android.content.Context
import com.bririvel.xyz.model.DatabaseHelp
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.SelectArg

/**
 * The kept states of the saved air conditioners.
 */
class AcStatusDao(context: Context) {
    private val dao: Dao<AcStatus, Int> =
        DatabaseHelp.getHelp(context).getDao(AcStatus::class.java)

    fun add(status: AcStatus) {
        dao.create(status)
    }

    fun update(status: AcStatus) {
        dao.update(status)
    }

    /** The state kept for the remote whose primaryId is remoteId, or null. */
    fun queryByRemoteId(remoteId: Long): AcStatus? =
        dao.queryBuilder().where().eq("remoteId", SelectArg(remoteId)).queryForFirst()
}
