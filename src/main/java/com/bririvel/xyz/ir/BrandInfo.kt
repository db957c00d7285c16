package com.bririvel.xyz.ir

/**
 * Answer of the index server's brand list: the brands of one category.
 */
class BrandInfo {
    var entity: MutableList<BrandEntity>? = null
}
