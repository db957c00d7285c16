/*
 * Builds fixed brand catalogues for six categories, each returned by its own top-level function.
 * Every function follows one pattern: create a Brand with its no-argument constructor, set type,
 * name and filePath, then append it, so list order is insertion order. Within one list every entry
 * shares one type code and one drawable, and no two functions share either. The same brand name
 * appears in several lists, so name alone does not identify an entry; the pair of type and name
 * does.
 */
package com.bririvel.xyz.model

import com.bririvel.xyz.R

import java.util.ArrayList

/**
 * Returns 13 entries, all with type 1 and the air_holder drawable. A new ArrayList and new Brand
 * objects are built on every call, so editing the Brand objects a caller receives does not affect
 * the result of the next call.
 */
fun getAirCon(): List<Brand> {
    val mReal = ArrayList<Brand>()
    val item1 = Brand()
    item1.type = 1
    item1.name = "格力 Gree"
    // filePath receives an Int drawable resource ID from R, not a string path, so it has to be
    // loaded as a resource.
    item1.filePath =  R.drawable.air_holder
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 1
    item2.name = "海尔 Haier"
    item2.filePath =  R.drawable.air_holder
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 1
    item3.name = "海信 Hisense"
    item3.filePath =  R.drawable.air_holder
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 1
    item4.name = "美的 Midea"
    item4.filePath =  R.drawable.air_holder
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 1
    item5.name = "松下 Panasonic"
    item5.filePath =  R.drawable.air_holder
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 1
    // The name keeps the "Chinese name, space, Latin name" pattern used throughout, even though
    // both halves here are the same text.
    item6.name = "TCL TCL"
    item6.filePath =  R.drawable.air_holder
    mReal.add(item6)

    val item7 = Brand()
    item7.type = 1
    item7.name = "志高 Chigo"
    item7.filePath =  R.drawable.air_holder
    mReal.add(item7)

    val item8 = Brand()
    item8.type = 1
    item8.name = "格兰仕 Galanz"
    item8.filePath =  R.drawable.air_holder
    mReal.add(item8)

    val item9 = Brand()
    item9.type = 1
    item9.name = "科龙 Kelon"
    item9.filePath =  R.drawable.air_holder
    mReal.add(item9)

    val item10 = Brand()
    item10.type = 1
    item10.name = "奥克斯 Aux"
    item10.filePath =  R.drawable.air_holder
    mReal.add(item10)

    val item11 = Brand()
    item11.type = 1
    item11.name = "大金 DaiKin"
    item11.filePath =  R.drawable.air_holder
    mReal.add(item11)

    val item12 = Brand()
    item12.type = 1
    item12.name = "日立 Hitachi"
    item12.filePath =  R.drawable.air_holder
    mReal.add(item12)

    val item13 = Brand()
    item13.type = 1
    item13.name = "三菱电机 Mitsubishi Electric"
    item13.filePath =  R.drawable.air_holder
    mReal.add(item13)

    return mReal
}

/**
 * Returns 13 entries with type 3 and the tv_holder drawable. The Hisense, Midea, Panasonic, TCL
 * and Haier names match getAirCon's text exactly, so only type tells those entries apart.
 */
fun getTV(): List<Brand> {
    val mReal = ArrayList<Brand>()
    val item1 = Brand()
    item1.type = 3
    item1.name = "长虹 ChangHong"
    item1.filePath =  R.drawable.tv_holder
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 3
    item2.name = "飞利浦 Philips"
    item2.filePath =  R.drawable.tv_holder
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 3
    item3.name = "海信 Hisense"
    item3.filePath =  R.drawable.tv_holder
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 3
    item4.name = "美的 Midea"
    item4.filePath =  R.drawable.tv_holder
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 3
    item5.name = "松下 Panasonic"
    item5.filePath =  R.drawable.tv_holder
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 3
    item6.name = "康佳 KonKa"
    item6.filePath =  R.drawable.tv_holder
    mReal.add(item6)

    val item7 = Brand()
    item7.type = 3
    item7.name = "TCL TCL"
    item7.filePath =  R.drawable.tv_holder
    mReal.add(item7)

    val item8 = Brand()
    item8.type = 3
    item8.name = "海尔 Haier"
    item8.filePath =  R.drawable.tv_holder
    mReal.add(item8)

    val item9 = Brand()
    item9.type = 3
    item9.name = "三星 Samsung"
    item9.filePath =  R.drawable.tv_holder
    mReal.add(item9)

    val item10 = Brand()
    item10.type = 3
    item10.name = "索尼 Sony"
    item10.filePath =  R.drawable.tv_holder
    mReal.add(item10)

    val item11 = Brand()
    item11.type = 3
    item11.name  = "创维 Skyworth"
    item11.filePath =  R.drawable.tv_holder
    mReal.add(item11)

    val item12 = Brand()
    item12.type = 3
    item12.name = "夏普 Sharp"
    item12.filePath =  R.drawable.tv_holder
    mReal.add(item12)

    val item13 = Brand()
    item13.type = 3
    item13.name = "长城 Great Wall"
    item13.filePath =  R.drawable.tv_holder
    mReal.add(item13)

    return mReal
}

/**
 * Returns 10 entries with type 4 and the icon4 drawable, so indices 0 to 9 are the only valid
 * positions, unlike the 13-entry lists.
 */
fun getBox(): List<Brand> {
    val mReal = ArrayList<Brand>()
    val item1 = Brand()
    item1.type = 4
    item1.name = "长虹 ChangHong"
    item1.filePath =  R.drawable.icon4
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 4
    item2.name = "烽火 FibeHome"
    item2.filePath =  R.drawable.icon4
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 4
    item3.name = "海信 Hisense"
    item3.filePath =  R.drawable.icon4
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 4
    item4.name = "华为 HUAWEI"
    item4.filePath =  R.drawable.icon4
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 4
    item5.name = "中兴 ZTE"
    item5.filePath =  R.drawable.icon4
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 4
    item6.name = "同洲 Coship"
    item6.filePath =  R.drawable.icon4
    mReal.add(item6)

    val item7 = Brand()
    item7.type = 4
    item7.name = "康佳 KonKa"
    item7.filePath =  R.drawable.icon4
    mReal.add(item7)

    val item8 = Brand()
    item8.type = 4
    item8.name = "TCL TCL"
    item8.filePath =  R.drawable.icon4
    mReal.add(item8)

    val item9 = Brand()
    item9.type = 4
    item9.name = "海尔 Haier"
    item9.filePath =  R.drawable.icon4
    mReal.add(item9)

    val item10 = Brand()
    item10.type = 4
    item10.name = "创维 Skyworth"
    item10.filePath =  R.drawable.icon4
    mReal.add(item10)

    return mReal
}

/**
 * Returns 13 entries with type 2 and icon2. Type codes do not follow the order of functions in
 * this file: this fourth function uses 2, while getTV uses 3 and getBox uses 4.
 */
fun getFan(): List<Brand> {
    val mReal = ArrayList<Brand>()

    val item1 = Brand()
    item1.type = 2
    item1.name = "美的 Midea"
    item1.filePath =  R.drawable.icon2
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 2
    item2.name = "奥克斯 Aux"
    item2.filePath =  R.drawable.icon2
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 2
    item3.name = "澳柯玛 AUCMA"
    item3.filePath =  R.drawable.icon2
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 2
    item4.name = "艾美特 AIRMETE"
    item4.filePath =  R.drawable.icon2
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 2
    // KONKA is stored in capitals here, while getTV and getBox store KonKa, so a case-sensitive
    // comparison of names across lists does not match.
    item5.name = "康佳 KONKA"
    item5.filePath =  R.drawable.icon2
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 2
    item6.name = "格力 Gree"
    item6.filePath =  R.drawable.icon2
    mReal.add(item6)

    val item7 = Brand()
    item7.type = 2
    item7.name = "飞利浦 Philips"
    item7.filePath =  R.drawable.icon2
    mReal.add(item7)

    val item8 = Brand()
    item8.type = 2
    item8.name = "先科 SINGFUN"
    item8.filePath =  R.drawable.icon2
    mReal.add(item8)

    val item9 = Brand()
    item9.type = 2
    item9.name = "美菱 Meiling"
    item9.filePath =  R.drawable.icon2
    mReal.add(item9)

    val item10 = Brand()
    item10.type = 2
    item10.name = "志高 Chigo"
    item10.filePath =  R.drawable.icon2
    mReal.add(item10)

    val item11 = Brand()
    item11.type = 2
    item11.name = "海尔 Haier"
    item11.filePath =  R.drawable.icon2
    mReal.add(item11)

    val item12 = Brand()
    item12.type = 2
    item12.name = "长虹 ChangHong"
    item12.filePath =  R.drawable.icon2
    mReal.add(item12)

    val item13 = Brand()
    item13.type = 2
    item13.name = "荣事达 Royalstar"
    item13.filePath =  R.drawable.icon2
    mReal.add(item13)

    return mReal
}

/**
 * Returns 7 entries with type 5 and the icon5 drawable.
 */
fun getLight(): List<Brand> {
    val mReal = ArrayList<Brand>()
    val item1 = Brand()
    item1.type = 5
    item1.name = "雷士 NVC"
    item1.filePath =  R.drawable.icon5
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 5
    item2.name = "欧普照明 OPPLE"
    item2.filePath =  R.drawable.icon5
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 5
    // The Latin part ends with a space that is stored as written, so an exact comparison with "飞利浦
    // Philips" from other lists fails.
    item3.name = "飞利浦 PHILIPS "
    item3.filePath =  R.drawable.icon5
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 5
    // Unlike the other entries, this name has only the Chinese part, with no space and no Latin
    // part.
    item4.name = "佛山照明"
    item4.filePath =  R.drawable.icon5
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 5
    item5.name = "公牛 BULL"
    item5.filePath =  R.drawable.icon5
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 5
    item6.name = "小米 MI"
    item6.filePath =  R.drawable.icon5
    mReal.add(item6)

    val item7 = Brand()
    item7.type = 5
    // This name begins with a space, which is stored as written and takes part in any exact string
    // comparison.
    item7.name = " 洛林 ROLin"
    item7.filePath =  R.drawable.icon5
    mReal.add(item7)

    return mReal
}

/**
 * Returns 6 entries with type 6 and icon6, the shortest of the six lists.
 */
fun getAirFilter(): List<Brand> {
    val mReal = ArrayList<Brand>()
    val item1 = Brand()
    item1.type = 6
    item1.name = "霍尼韦尔 Honeywell"
    item1.filePath =  R.drawable.icon6
    mReal.add(item1)

    val item2 = Brand()
    item2.type = 6
    item2.name = "飞利浦 PHILIPS "
    item2.filePath =  R.drawable.icon6
    mReal.add(item2)

    val item3 = Brand()
    item3.type = 6
    item3.name = "美的 Midea"
    item3.filePath =  R.drawable.icon6
    mReal.add(item3)

    val item4 = Brand()
    item4.type = 6
    item4.name = "布鲁雅尔 Blueair"
    item4.filePath =  R.drawable.icon6
    mReal.add(item4)

    val item5 = Brand()
    item5.type = 6
    item5.name = "夏普 Sharp"
    item5.filePath =  R.drawable.icon6
    mReal.add(item5)

    val item6 = Brand()
    item6.type = 6
    // No space separates the Chinese and Latin parts here, unlike the Gree entries in getAirCon
    // and getFan.
    item6.name = "格力GREE"
    item6.filePath =  R.drawable.icon6
    mReal.add(item6)
    return mReal
}
