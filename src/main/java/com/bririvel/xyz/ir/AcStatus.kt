package com.bririvel.xyz.ir

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The state of one saved air conditioner, sent with every AC key.
 */
@DatabaseTable(tableName = "ac_status")
class AcStatus {
    @DatabaseField(generatedId = true)
    var id: Int = 0

    /** primaryId of the saved BrandIndex this state belongs to. */
    @DatabaseField
    var remoteId: Long = 0

    /** POWER_ON or POWER_OFF. */
    @DatabaseField
    var power: Int = POWER_ON

    /** Index into AirCondActivity's modes: cool, heat, auto, fan, dry. */
    @DatabaseField
    var mode: Int = 0

    /** Degrees Celsius, TEMP_MIN to TEMP_MAX. */
    @DatabaseField
    var temperature: Int = 26

    /** 0 auto, 1 low, 2 medium, 3 high. */
    @DatabaseField
    var windSpeed: Int = 0

    /** 0 still, 1 swing. */
    @DatabaseField
    var windDir: Int = 0

    companion object {
        const val POWER_ON = 1
        const val POWER_OFF = 0
        const val TEMP_MIN = 16
        const val TEMP_MAX = 30

        /** The default state: on, cooling, 26 degrees, automatic wind speed, no swing. */
        fun init(): AcStatus = AcStatus()
    }
}
