package com.bririvel.xyz.model

/**
 * Only the result field of the joke response is mapped.
 */
data class JokeData(var result: JokeResult)
