/*
 * Shows a grid of media tiles for a fixed list of recipe ids passed in through fragment arguments,
 * and hands a tapped tile to the activity's media player. onCreate reads the ids, title and
 * navigation id from arguments or saved state, onSaveInstanceState writes them back, and
 * onViewCreated builds the adapter from those ids, so the ids must be set before the view is
 * created. onRefresh shows or removes an inflated empty-state view depending on the adapter's item
 * count, and onDestroyView removes that view and clears the references.
 */
package de.evlator.rezepte

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.eatclub.R
import de.evlator.ads.AdsFactory
import de.evlator.model.MediaCardRecyclerAdapter

class MediaListFragment : AbstractFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (savedInstanceState != null) {
			// Saved state takes precedence over the arguments, so values restored after recreation
			// are not overwritten by the original arguments.
			aRecipeIds = savedInstanceState.getIntArray(ARG_RECIPE_IDS)
			aTitle = savedInstanceState.getString(ARG_TITLE)

			// A missing navigation id falls back to -1, the same default newTransaction uses.
			aNavigationViewId = savedInstanceState.getInt(ARG_NAV_ID, -1)
		} else {
			arguments?.also { args ->
				aRecipeIds = args.getIntArray(ARG_RECIPE_IDS)
				aTitle = args.getString(ARG_TITLE)

				aNavigationViewId = args.getInt(ARG_NAV_ID, -1)
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putIntArray(ARG_RECIPE_IDS, aRecipeIds)
		// A blank or null title is not saved, so on restore getString returns null for it.
		aTitle.takeIf { !it.isNullOrBlank() }?.also { outState.putString(ARG_TITLE, it) }
		outState.putInt(ARG_NAV_ID, aNavigationViewId)
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)

		if (savedInstanceState != null) {
			// These are the same keys as in onCreate, so the fields are read again from the saved
			// bundle here.
			aRecipeIds = savedInstanceState.getIntArray(ARG_RECIPE_IDS)
			aTitle = savedInstanceState.getString(ARG_TITLE)

			aNavigationViewId = savedInstanceState.getInt(ARG_NAV_ID, -1)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_magazine_list, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		coreActivity?.setNavigationItemSelected(aNavigationViewId, null, true, false)

		setToolbarTitle(aTitle)
		setToolbarSearchEnabled(true)
		setToolbarFilterEnabled(false)
		setToolbarMoreOptionsEnabled(false)

		view.findViewById<View?>(R.id.root)?.also {
			ViewCompat.setTransitionName(it, transitionMainName)
		}

		view.findViewById<View?>(R.id.recyclerView)?.also { rv ->
			if (rv is RecyclerView) {
				aRecyclerView = rv

				// The !! throws if neither the arguments nor the saved state carried an id array.
				MediaCardRecyclerAdapter(aRecipeIds!!, 0, AdsFactory.VIEW_TYPE_MEDIA_LIST, R.layout.media_grid_tile, 0).also { adapter ->
					adapter.setOnRecipeClickListener(::onMediaClicked)

					rv.adapter = adapter

					(rv.layoutManager as? GridLayoutManager)?.also { glm ->

						glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
							override fun getSpanSize(position: Int): Int {
								// Ad positions fill the whole row and every other tile takes one
								// column; with spanCount 3, an ad row uses 3 spans.
								return if (AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_MEDIA_LIST, 0, position)) glm.spanCount else 1
							}
						}
					}
				}
			}
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// reset navigation item
		coreActivity?.setNavigationItemSelected(aNavigationViewId, null, false, false)

		// remove possible "empty view"
		aEmptyView?.also { (it.parent as? ViewGroup)?.removeView(it) }
		aEmptyView = null

		aRecyclerView?.also { rv ->
			// release the adapter delayed on the main thread
			Handler(Looper.getMainLooper()).postDelayed({ rv.adapter = null }, 2000)
		}
		aRecyclerView = null
	}

	private fun onMediaClicked(recipeId: Int, position: Int, playbackList: IntArray?, title: String?, itemThumbnail: ImageView?, animate: Boolean) {
		(coreActivity as? CoreActivity)?.showMediaPlayerFragment(recipeId, position, playbackList, title, itemThumbnail, animate, 0)
	}

	/**
	 * Three cases: items present removes any empty view; no adapter or zero items with no empty
	 * view inflates one into main_container; otherwise the existing empty view is made visible
	 * again.
	 */
	override fun onRefresh() {
		super.onRefresh()

		val adapter = aRecyclerView?.adapter as? MediaCardRecyclerAdapter
		if (adapter != null && adapter.itemCount != 0) {
			aEmptyView?.also {
				(it.parent as? ViewGroup)?.removeView(it)
			}
			aEmptyView = null
		} else if (aEmptyView == null) {
			getView()?.findViewById<View?>(R.id.main_container)?.also { container ->
				if (container is ViewGroup) {
					val ctx: Context = container.context
					aEmptyView = LayoutInflater.from(ctx).inflate(R.layout.recipe_list_empty, container, false).also {

						// The second argument is the child index, and MATCH_PARENT equals -1, so
						// the empty view is appended as the last child.
						container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, it.layoutParams)
					}
				}
			}
		} else {
			aEmptyView?.visibility = View.VISIBLE
		}
	}

	override fun onRefreshAd() {
		// intentionally empty
	}

	override fun onDestroyAd() {
		// intentionally empty
	}

	override val transitionMainName: String
		get() = "${tag}_main"

	/**
	 * Returns null when the title is null or blank, because nothing is then appended to the
	 * builder; otherwise the hint is closed with ']'.
	 */
	override val trackingInfo: String? get() {
		return StringBuilder().run {
			aTitle?.takeIf { it.isNotBlank() }?.also {
				addToTrackingHint(this, "Title", it)
			}

			if (isNotEmpty()) {
				return@run append(']').toString()
			}
			null
		}
	}

	companion object {

		@JvmStatic
		fun newInstance(recipeIds: IntArray, title:String?, navId:Int): MediaListFragment {
			return MediaListFragment().apply {
				// The title key is written only for a non-blank title, matching what
				// onSaveInstanceState stores.
				arguments = Bundle().apply {
					putIntArray(ARG_RECIPE_IDS, recipeIds)
					putInt(ARG_NAV_ID, navId)

					if (!title.isNullOrBlank()) {
						putString(ARG_TITLE, title)
					}
				}
			}
		}

		@JvmStatic
		fun newTransaction(manager: FragmentManager, recipeIds: IntArray, title: String?, navId: Int =-1): FragmentTransaction {
			return newInstance(recipeIds, title, navId).let { frag ->
				newTransaction(manager, frag)
			}
		}

		private fun newTransaction(manager: FragmentManager, fragment: Fragment): FragmentTransaction {
			// Replaces whatever is in the main container and adds the step to the back stack, so
			// Back returns to the previous fragment.
			return manager.beginTransaction()
					.replace(R.id.fragment_container_main, fragment, TAG)
					.addToBackStack(null)
		}

		private const val ARG_RECIPE_IDS = "pit:media_list:recipe_id"
		private const val ARG_TITLE = "pit:media_list:title"
		private const val ARG_NAV_ID = "pit:media_list:nav_id"

		const val TAG = "MediaListFragment"
	}

	/**
	 * fields
	 */
	private var aRecipeIds: IntArray? = null
	private var aTitle: String? = null
	private var aRecyclerView: RecyclerView? = null
	private var aEmptyView: View? = null

	/**
	 * Sets the tracking tag at construction, before any lifecycle method runs.
	 */
	init {
		TAG_TRACKING = "/MediasListView"
	}
}
