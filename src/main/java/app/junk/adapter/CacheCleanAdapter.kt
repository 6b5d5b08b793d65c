/*
 * Shows one row per app with its icon, name and combined cache size in a RecyclerView. Rows are
 * inflated from item_cache_clean_app in onCreateViewHolder and filled in onBindViewHolder. That
 * method loads an icon from the package manager only when the model has none, and stores it back
 * on the model, so later binds of the same item reuse it.
 */
package app.junk.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.model.AppDetails
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ItemCheckedChangeListener
import app.ads.AdCache
import java.util.ArrayList

class CacheCleanAdapter(
    lstApps: ArrayList<AppDetails>,
    private val context: Context,
    itemCheckedChange: ItemCheckedChangeListener
) :
    RecyclerView.Adapter<CacheCleanAdapter.CacheCleanViewHolder>() {
    /**
     * Holds the passed list itself, not a copy, so later changes to that list show once the
     * adapter is notified.
     */
    private var apps: ArrayList<AppDetails> = lstApps
    inner class CacheCleanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: CacheCleanViewHolder, position: Int) {
        val appDetails = apps[position]
        // A missing icon is looked up only once per model; if the package is not found, the icon
        // stays null and Glide is given null.
        if (appDetails.appIcon == null) {
            try {
                appDetails.appIcon = context.packageManager.getApplicationIcon(appDetails.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        Glide.with(context)
            .load(appDetails.appIcon)
            .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivAppIcon))

        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAppName).text = appDetails.appName
        // Internal and external cache are added before formatting, e.g. 3000 and 2000 give 5000
        // for AdCache.formatSize.
        val cacheTotal = appDetails.cacheSize + appDetails.externalCacheSize
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAppSize).text = AdCache.formatSize(cacheTotal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheCleanViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cache_clean_app, parent, false)
        return CacheCleanViewHolder(view)
    }
}
