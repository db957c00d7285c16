package com.bririvel.xyz.model

/**
 * data holds one page of news.
 */
data class NewsResult(var data: MutableList<News>)
