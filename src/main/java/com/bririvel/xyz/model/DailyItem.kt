/*
 * Daily entry with nullable day, date and title but a non-null e_id.
 */
package com.bririvel.xyz.model

data class DailyItem(var day:String?, var date:String?, var title:String?, var e_id:String)
