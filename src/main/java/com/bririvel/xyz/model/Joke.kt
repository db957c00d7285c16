package com.bririvel.xyz.model

/**
 * unixtime is in epoch seconds; updatetime is the same moment as text.
 */
data class Joke(var content: String?, var hashId: String?, var unixtime: Long, var updatetime: String?)
