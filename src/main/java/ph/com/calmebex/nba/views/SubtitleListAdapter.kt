/*
 * Shows subtitle tracks as one radio button per row, and reuses recycled rows through a holder
 * kept in each row's tag. The adapter holds the chosen track. A row is checked when its display
 * name equals that track's name; when nothing is chosen, only row 0 is checked. A tap stores the
 * track, passes it to the callback and redraws the list.
 */
package ph.com.calmebex.nba.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import ph.com.calmebex.nba.R
import ph.com.calmebex.nba.model.TrackVariantInfo

class SubtitleListAdapter(context: Context, private val resource: Int,
                          private val subTitleTrackList: MutableList<TrackVariantInfo>, private var mSelectedSubtitleTrack: TrackVariantInfo?,
                          private val subTitleSelectionCallback: TrackSelectionCallback) :
        ArrayAdapter<TrackVariantInfo>(context, resource, subTitleTrackList) {

    override fun getItem(position: Int): TrackVariantInfo {
        return subTitleTrackList.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        val trackVariantInfo = getItem(position)

        if (convertView == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(resource, parent, false)
            holder.trackName = view.findViewById(R.id.track_item)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }
        // the tag carries the item so the click listener can read the selected track
        holder.trackName?.tag = trackVariantInfo
        holder.trackName?.text = trackVariantInfo.displayName

        // Display names are compared rather than objects, so tracks that share a name would all
        // appear checked.
        if (mSelectedSubtitleTrack != null && (mSelectedSubtitleTrack?.displayName == trackVariantInfo?.displayName)) {
            holder.trackName?.isChecked = true
        } else {
            // Setting false here clears a check left on a recycled row; for example, with no
            // selection, row 0 is checked and row 3 is not.
            holder.trackName?.isChecked = position == 0 && mSelectedSubtitleTrack == null
        }
        holder.trackName?.setOnClickListener { view ->
            val trackVariantInfo = view.tag as TrackVariantInfo
            mSelectedSubtitleTrack = trackVariantInfo
            subTitleSelectionCallback.onSubTitleSelected(trackVariantInfo)
            // Redrawing rebinds the visible rows so the previously checked button is cleared.
            notifyDataSetChanged()
        }

        return view
    }

    private class ViewHolder {
        var trackName: RadioButton? = null
    }
}
