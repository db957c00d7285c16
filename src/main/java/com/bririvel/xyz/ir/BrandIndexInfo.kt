package com.bririvel.xyz.ir

/**
 * Answer of the index server's code-set list: the candidate code sets of one brand.
 */
class BrandIndexInfo {
    var entity: MutableList<BrandIndex> = ArrayList()
}
