package de.evlator.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.lorvanix.eatclub.R
import de.evlator.data.MagazineInfo
import de.evlator.data.MagazineSlider

/**
 * Recyclerview adapter to represent a list of magazines in a recycler view.
 *
 * @param layoutId Layout resource id for the item layout
 */
class MagazineRecyclerAdapter(val layoutId: Int): RecyclerView.Adapter<MagazineRecyclerAdapter.ViewHolderMagazine>()
{
	// region Members

	var magazineClickListener: IOnMagazineClickListener? = null

	private val magazines: MutableList<MagazineInfo> = mutableListOf()
	// endregion

	// region Routines

	/**
	 * Gets new Magazines from AppConfigEatClub.getMagazineSliderContent() and data changes through DiffUtil to automatically
	 * reconfigurate the adapter.
	 */
	fun update(slider: MagazineSlider)
	{
		// Snapshot copy, so the diff still compares against the old entries after magazines is
		// cleared below.
		val oldMagazines = magazines.toMutableList()
		val newMagazines = AppConfigEatClub.getMagazineSliderContent(slider)
		val diffs =
			DiffUtil.calculateDiff(object: DiffUtil.Callback()
			{
				override fun getOldListSize() = oldMagazines.size
				override fun getNewListSize() = newMagazines.size
				// Every old/new pair counts as the same item, so only areContentsTheSame decides
				// whether a row gets rebound.
				override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = true
				override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
					oldMagazines[oldItemPosition] == newMagazines[newItemPosition]
			})
		// The list is replaced before dispatching, so rebinds triggered by the dispatch read the
		// new entries.
		magazines.clear()
		magazines.addAll(newMagazines)
		diffs.dispatchUpdatesTo(this@MagazineRecyclerAdapter)
	}

	/**
	 * The listener is captured at creation; assigning magazineClickListener later only reaches
	 * holders created afterwards.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		ViewHolderMagazine(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), magazineClickListener)

	override fun onBindViewHolder(holder: ViewHolderMagazine, position: Int) = holder.update(magazines[position])

	override fun getItemCount() = magazines.size
	// endregion

	companion object
	{
		/** Logtag. */
		private const val TAG = "MagazineRecyclerAdapter"
	}

	/**
	 * ViewHolder for one magazine.
	 */
	class ViewHolderMagazine(itemView: View, private val listener: IOnMagazineClickListener? = null): RecyclerView.ViewHolder(itemView)
	{
		// region Members

		private var mag: MagazineInfo? = null
		val imageView: ImageView?
		// endregion

		init
		{
			// region findViewById() calls
			imageView = itemView.findViewById<View>(R.id.image) as? ImageView
			// endregion

			// region Setup
			itemView.setOnClickListener { mag?.let { listener?.onMagazineClicked(it) } }
			// endregion
		}

		// region Routines

		/**
		 * Update routine, supposed to be called from the UI thread.
		 */
		infix fun update(magazine: MagazineInfo?)
		{
			mag = magazine
			imageView?.let { iv ->
				magazine?.run {
					val url = imageUrl
					// The image view's tag holds the url of the image currently loaded into it
					val currentUrl = iv.tag as? String
					// Skips reloading when this url is already shown, so rebinding the same
					// magazine does not flicker.
					if(currentUrl != url)
					{
						val picasso = Picasso.get()
						if(currentUrl != null)
						{
							// A load may still be pending for this view; cancel it so it cannot
							// overwrite the new image.
							picasso.cancelRequest(iv)
						}
						iv.tag = url
						when(url)
						{
							null ->
								iv.setImageDrawable(null)
							else ->
								picasso.load(url)
									.centerCrop()
									.fit()
									.into(iv)
						}
					}
				} ?: {
					// Reached only for a null magazine, since run otherwise yields Unit; clearing
					// the tag forces a reload on the next bind.
					iv.setImageDrawable(null)
					iv.tag = null
				}()
			}
		}
		// endregion
	}
}
