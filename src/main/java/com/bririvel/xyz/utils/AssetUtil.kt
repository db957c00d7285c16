package com.bririvel.xyz.utils

import android.content.Context
import com.bririvel.xyz.UnSplashData
import com.bririvel.xyz.UnSplashModel
import com.bririvel.xyz.model.ACity
import com.bririvel.xyz.model.CityData
import com.bririvel.xyz.model.Skill
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Reads the data files bundled in assets.
 */
object AssetUtil {
    private const val WALLPAPER_LIST = "wallpaper.json"
    private const val CITY_LIST = "city.json"
    private const val SKILL_LIST = "skill.json"

    private fun readText(context: Context, name: String): String {
        return context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Wallpapers whose urls point at images under assets/wallpaper. Without a context there is
     * nothing to read, so the list is empty.
     */
    fun getImageList(context: Context?): MutableList<UnSplashModel> {
        if (context == null) return mutableListOf()
        return Gson().fromJson(readText(context, WALLPAPER_LIST), UnSplashData::class.java).data
    }

    fun getCity(context: Context): List<ACity> {
        return Gson().fromJson(readText(context, CITY_LIST), CityData::class.java).result
    }

    fun getSkillList(context: Context): MutableList<Skill> {
        val type = object : TypeToken<MutableList<Skill>>() {}.type
        return Gson().fromJson(readText(context, SKILL_LIST), type)
    }
}
