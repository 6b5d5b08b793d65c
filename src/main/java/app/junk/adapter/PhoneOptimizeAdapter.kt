/*
 * Lists apps with an icon, a name and a checkbox, and reports each checkbox change to the
 * ItemCheckedChangeListener given at construction. The checkbox state comes from each
 * AppDetails.isChecked, and the adapter never writes isChecked itself, so the listener gets the
 * position and the new state. setApps swaps in a whole new list and redraws every row.
 */
package app.junk.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.model.AppDetails
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ItemCheckedChangeListener
import java.util.ArrayList

class PhoneOptimizeAdapter(
    lstApps: ArrayList<AppDetails>,
    private val context: Context,
    itemCheckedChange: ItemCheckedChangeListener
) :
    RecyclerView.Adapter<PhoneOptimizeAdapter.PhoneOptimizeViewHolder>() {

    private var apps: ArrayList<AppDetails> = lstApps
    private var checkedChangeListener: ItemCheckedChangeListener? = null

    init {
        this.checkedChangeListener = itemCheckedChange
    }

    inner class PhoneOptimizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun notifyItemChecked(position: Int, compoundButton: CompoundButton, isChecked: Boolean){
        checkedChangeListener?.onItemCheckedChanged(position, isChecked)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setApps(lst: ArrayList<AppDetails>){
        apps = lst
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = apps.size

    /**
     * Copies the model's isChecked into the checkbox, so a recycled row shows this item's state
     * rather than the previous item's.
     */
    private fun updateCheckState(position: Int, holder: PhoneOptimizeViewHolder) {
        holder.itemView.findViewById<CheckBox>(ViewIds.cbSelectedJunk).isChecked = apps[position].isChecked
    }

    override fun onBindViewHolder(holder: PhoneOptimizeViewHolder, position: Int) {
        val appDetails = apps[position]
        Glide.with(context)
            .load(appDetails.appIcon)
            .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivAppIcon))
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAppName).text = appDetails.appName
        // The old listener is removed before isChecked is set, because otherwise restoring a
        // recycled row's state would fire the previous listener with a stale position.
        holder.itemView.findViewById<CheckBox>(ViewIds.cbSelectedJunk).setOnCheckedChangeListener(null)
        updateCheckState(position,holder)
        // The new listener reports the position this row was bound at.
        holder.itemView.findViewById<CheckBox>(ViewIds.cbSelectedJunk).setOnCheckedChangeListener { compoundButton, isChecked ->
            notifyItemChecked(position, compoundButton, isChecked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneOptimizeViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_phone_optimize_app, parent, false)
        return PhoneOptimizeViewHolder(view)
    }
}
