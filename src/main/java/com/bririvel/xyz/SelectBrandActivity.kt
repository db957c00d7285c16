/*
 * Lets the user pick a brand within the device category passed as the int extra BRAND_TYPE.
 * onCreate reads the category, sets up the top bar and list, then getBrandData requests the brand
 * list over HTTP with that category and fixed query values, parsed into BrandInfo. On the main
 * thread the result's entity list is put into a BrandEntityAdapter, and a loading dialog covers
 * the request and is closed on success or error. Tapping a row starts AdaptActivity with the
 * chosen item under "data:info" and finishes this activity, so going back skips the brand list.
 * BrandAdapter and BrandHolder do the same for Brand model items.
 */
package com.bririvel.xyz

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririvel.xyz.ad.AdSdk
import com.bririvel.xyz.ir.BrandEntity
import com.bririvel.xyz.ir.BrandInfo
import com.bririvel.xyz.model.Brand
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rxhttp.wrapper.param.RxHttp

class SelectBrandActivity : AppCompatActivity() {
    /**
     * -1 stands for no category passed in the intent.
     */
    var type: Int = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_brand)
        type = intent.getIntExtra(BRAND_TYPE, -1)
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("选择品牌")
        // A missing extra leaves type at -1, which closes this screen.
        if (type == -1) {
            finish()
        }
        var backButton = findViewById<QMUITopBar>(
            R.id.top_bar
        ).addLeftBackImageButton()
        backButton.setImageResource(R.drawable.back)
        backButton.setOnClickListener { finish() }
        // The layout manager is set before data arrives so the empty list can already lay out.
        findViewById<RecyclerView>(R.id.brand_list).layoutManager = LinearLayoutManager(this)
        getBrandData()
        AdSdk.getInstance().showInterAd(this)

    }

    private fun getBrandData() {
        val tipDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .create()
        tipDialog.show()
        // categoryId carries the category read from the intent; for example type 3 sends
        // categoryId=3, and the other parameters are fixed.
        RxHttp.get("http://203.0.113.10:3000/irext/indexing/list_brands")
            .add("categoryId", type)
            .add("ch", "huawei")
            .add("version", 6001)
            .add("openFlag", 1)
            .add("appId", "com.bririvel.xyz")
            .asClass(BrandInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    findViewById<RecyclerView>(R.id.brand_list).layoutManager =
                        LinearLayoutManager(this)
                    // entity may be null when the response lacks it; the adapter then reports 0
                    // items instead of failing.
                    findViewById<RecyclerView>(R.id.brand_list).adapter =
                        BrandEntityAdapter(it?.entity)
                    tipDialog.dismiss()
                }, { tipDialog.dismiss() })
    }

    public class BrandEntityAdapter(var list: MutableList<BrandEntity>?) :
        RecyclerView.Adapter<BrandEntityHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandEntityHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_brand, parent, false)
            return BrandEntityHolder(itemView)
        }

        override fun onBindViewHolder(holder: BrandEntityHolder, position: Int) {
            // Safe to force-unwrap here because RecyclerView binds only positions below
            // getItemCount, which is 0 when the list is null.
            holder.setData(list!![position])
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }
    }

    class BrandEntityHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        fun setData(entity: BrandEntity) {
            mView.findViewById<TextView>(R.id.tv_name).text = entity.name
            // The listener is set again on each bind, so a recycled row always opens the entity it
            // currently shows.
            mView.setOnClickListener {
                mView.context.let { it1 ->
                    it1.startActivity(
                        Intent(mView.context, AdaptActivity::class.java)
                            .apply {
                                // This putExtra overload requires BrandEntity to be Serializable
                                // or Parcelable.
                                putExtra("data:info", entity)
                            }
                    )
                }
                (mView.context as AppCompatActivity).finish()
            }
        }
    }

    public class BrandAdapter(var list: MutableList<Brand>?) :
        RecyclerView.Adapter<BrandHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_brand, parent, false)
            return BrandHolder(itemView)
        }

        override fun onBindViewHolder(holder: BrandHolder, position: Int) {
            holder.setData(list!![position])
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }
    }

    class BrandHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        fun setData(brand: Brand) {
            mView.findViewById<TextView>(R.id.tv_name).text = brand.name
            mView.setOnClickListener {
                mView.context.let { it1 ->
                    it1.startActivity(
                        Intent(mView.context, AdaptActivity::class.java)
                            .apply {
                                // The same "data:info" key is used as for BrandEntity, so
                                // AdaptActivity receives either type under one key.
                                putExtra("data:info", brand)
                            }
                    )
                }
                (mView.context as AppCompatActivity).finish()
            }
        }

    }

    companion object {
        /**
         * The intent extra key that callers use to pass the category id.
         */
        const val BRAND_TYPE = "brand_type"
    }

}
