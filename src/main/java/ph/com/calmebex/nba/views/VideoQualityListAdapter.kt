/*
 * Shows video quality labels as one radio button per row, and reuses recycled rows through a
 * holder kept in the row tag. A row is checked when its label equals the stored selection; when
 * nothing is selected, only row 0 is checked. A tap stores the label, passes it to the callback
 * and redraws the list so only one button stays checked.
 */
package ph.com.calmebex.nba.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import ph.com.calmebex.nba.R

class VideoQualityListAdapter(context: Context, private val resource: Int,
                              private val videoQualityList: MutableList<String>, private var mSelectedVideoQuality: String?,
                              private val videoQualitySelectionCallback: VideoQualityCallback) :
        ArrayAdapter<String>(context, resource, videoQualityList) {

    override fun getItem(position: Int): String {
        return videoQualityList.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        val quality = getItem(position)

        if (convertView == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(resource, parent, false)
            holder.trackName = view.findViewById(R.id.track_item)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }
        // the tag carries the item so the click listener can read the selected quality
        holder.trackName?.tag = quality
        holder.trackName?.text = quality

        if (mSelectedVideoQuality != null && (mSelectedVideoQuality == quality)) {
            holder.trackName?.isChecked = true
        } else {
            // Unchecking here matters because a recycled row may still be checked from the item it
            // showed before.
            holder.trackName?.isChecked = position == 0 && mSelectedVideoQuality == null
        }

        holder.trackName?.setOnClickListener { view ->
            val quality = view.tag as String
            mSelectedVideoQuality = quality
            videoQualitySelectionCallback.onVideoQualitySelected(quality)
            // Rebinding the visible rows clears the check on the previously selected label.
            notifyDataSetChanged()
        }

        return view
    }

    /**
     * Holds the radio button found once at inflation, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        var trackName: RadioButton? = null
    }
}
