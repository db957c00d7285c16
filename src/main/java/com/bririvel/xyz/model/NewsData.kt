package com.bririvel.xyz.model

/**
 * Only the result field of the news response is mapped.
 */
data class NewsData(var result: NewsResult)
