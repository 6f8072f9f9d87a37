/*
 * Wires the optional search, more-options and cloud toolbar buttons in a fragment's layout to
 * shared behaviour. onViewCreated finds each button and attaches its click listener, and
 * onDestroyView hides the buttons and dismisses any open popup. The search button opens the
 * activity's SearchOverlay, which calls back onSearch to swap the main container for a recipe
 * list. The cloud and PDF-print actions check PaymentHelper and either act or show an unlock
 * dialog, and onPurchasesUpdated re-runs onRefresh so the cloud icon follows purchase changes.
 * Subclasses handle popup entries in onPopupItemClicked, using the id stored in each entry's tag.
 */
package de.evlator.rezepte

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.res.ResourcesCompat
import de.lorvanix.eatclub.R
import de.evlator.data.DatabaseHelper
import de.evlator.model.FirebaseUserProvider
import de.evlator.model.RecipeFilter
import de.evlator.pdf.PdfHelper
import de.evlator.ui.SearchOverlay
import de.evlator.ui.SearchOverlay.SearchReceiver
import de.evlator.util.PaymentHelper
import de.evlator.util.dimBehind

abstract class AbstractFragment : AbstractBaseFragment(), SearchReceiver {
	
	private var aToolbarSearchButton: View? = null
	private var toolBarBtnMoreOptions: View? = null
	private var toolBarBtnCloud: View? = null
	/**
	 * The popup opened by onMoreOptionsClicked, kept so that clearMoreOptionsPopup can dismiss it
	 * before a new one opens or when the view is destroyed.
	 */
	private var moreOptionsPopup: PopupWindow? = null

	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)
		this.aToolbarSearchButton = layout.findViewById<View>(R.id.toolBarSearchBtn)
		this.aToolbarSearchButton?.setOnClickListener { onSearchClicked() }
		layout.findViewById<View>(R.id.toolBarMoreBtn)?.also {
			this.toolBarBtnMoreOptions = it
			it.setOnClickListener { onMoreOptionsClicked(it) }
		}
		layout.findViewById<View>(R.id.toolBarCloudBtn)?.also {
			this.toolBarBtnCloud = it
			it.setOnClickListener { onBtnCloudClicked() }
		}
	}
	
	/**
	 * Turning search off first hides the overlay and unregisters this fragment as its receiver,
	 * but only if the button was visible.
	 */
	override fun onDestroyView() {
		this.setToolbarSearchEnabled(false)
		this.setToolbarMoreOptionsEnabled(false)
		this.setToolbarBtnCloudEnabled(false)
		this.clearMoreOptionsPopup()
		super.onDestroyView()
	}
	
	override fun onRefresh() {
		super.onRefresh()
		this.toolBarBtnCloud?.also {
			// Both checks must pass: with a subscription but no signed-in user, the disabled icon
			// is chosen.
			@DrawableRes val idRes = if (PaymentHelper.hasAnySubscription() && FirebaseUserProvider.hasUser()) {
				R.drawable.ic_cloud_enabled
			} else R.drawable.ic_cloud_disabled
			val drawable: Drawable? = ResourcesCompat.getDrawable(resources, idRes, null)
			// If the cloud button is not an ImageView, both casts give null and the button is left
			// unchanged.
			if (drawable != (it as? ImageView)?.drawable) {
				(it as? ImageView)?.setImageDrawable(drawable)
			}
		}
	}

	open fun onPopupItemClicked(item: View) { }
	/**
	 * There are three outcomes: with no subscription, the unlock dialog shows the cloud texts;
	 * with a subscription but no user, CloudNowAvailable shows; with both, CloudInformation shows.
	 * Any existing instance is closed first, so only one copy is shown. It returns early when the
	 * fragment is detached or its state is saved.
	 */
	open fun onBtnCloudClicked() {
		if (!isAdded) return
		val frgMgr = this.parentFragmentManager
		if (isStateSaved) return
		if (PaymentHelper.hasAnySubscription()) {
			if (!FirebaseUserProvider.hasUser()) {
				if (CloudNowAvailableDialogFragment.hasInstance(frgMgr)) {
					CloudNowAvailableDialogFragment.closeInstance(frgMgr)
				}
				CloudNowAvailableDialogFragment.show(frgMgr)
			} else {
				if (CloudInformationDialogFragment.hasInstance(frgMgr)) {
					CloudInformationDialogFragment.closeInstance(frgMgr)
				}
				CloudInformationDialogFragment.show(frgMgr)
			}
		} else {
			if (UnlockSubscribeDialogFragment.hasInstance(frgMgr)) {
				UnlockSubscribeDialogFragment.closeInstance(frgMgr)
			}
			UnlockSubscribeDialogFragment.show(frgMgr, R.string.fragment_unlock_eat_club_cloud_header, R.string.fragment_unlock_eat_club_cloud_text_01)
		}
	}

	fun onMoreOptionsClicked(btn: View) {
		
		this.clearMoreOptionsPopup()
		
		// create the onItemClicked callback
		val onItemClicked = View.OnClickListener { view -> onPopupItemClicked(view) }
		
		// Each id here needs a matching branch in the title when below, or building the menu
		// throws IllegalArgumentException.
		@IdRes val items = intArrayOf(R.id.toolbar_recipe_share, R.id.toolbar_recipe_remember, R.id.toolbar_recipe_print)
		val inflater = LayoutInflater.from(this.requireContext())
		val popupMenu: View = inflater.inflate(R.layout.popup_menu, null, false)
		val popupContainer = popupMenu.findViewById<View>(R.id.container) as? ViewGroup
		if (popupContainer != null) {
			val l = items.size
			for (i in 0 until l) {
				@IdRes val nId = items[i]
				val itemView: View = inflater.inflate(R.layout.spinner_item, null, false)
				val title = itemView.findViewById<View>(androidx.media.R.id.title) as? TextView
				title?.text = when (nId) {
					R.id.toolbar_recipe_share -> "Rezept teilen"
					R.id.toolbar_recipe_remember -> "Rezept merken"
					R.id.toolbar_recipe_print -> "Rezept drucken"
					else -> throw IllegalArgumentException("Missing impl")
				}
				if (R.id.toolbar_recipe_remember == nId) {
					val iconView = itemView.findViewById<View>(androidx.media.R.id.icon)
					if (null != iconView) {
						iconView.visibility = View.GONE
					}
				}
				// The tag carries the id, so onPopupItemClicked can tell which entry was tapped.
				itemView.tag = nId
				itemView.setOnClickListener(onItemClicked)

				popupContainer.addView(itemView)
			}
		}
		val popup = PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
		popup.elevation=32.0f
		popup.isOutsideTouchable = true
		popup.showAsDropDown(btn)
		popup.dimBehind()
		this.moreOptionsPopup = popup
	}

	fun clearMoreOptionsPopup() {
		this.moreOptionsPopup?.dismiss()
		this.moreOptionsPopup = null
	}
	
	/**
	 * This does nothing unless both the overlay and the search button exist; the button serves as
	 * the overlay's anchor.
	 */
	protected fun onSearchClicked() {
		
		// show the search overlay
		this.searchOverlay?.also { so ->
			this.aToolbarSearchButton?.also { sb ->
				so.show(sb, true, false)
			}
		}
	}
	
	/**
	 * This is null when the hosting activity is not a CoreActivity.
	 */
	protected val searchOverlay: SearchOverlay? get() = (this.coreActivity as? CoreActivity)?.searchOverlay
	
	/**
	 * Visibility acts as the registration state. The receiver is set only on the change to visible
	 * and unset only on the change away from it, so repeated calls with the same value have no
	 * effect.
	 */
	protected fun setToolbarSearchEnabled(bEnabled: Boolean) {
		this.aToolbarSearchButton?.also {
			if (bEnabled) {
				if (View.VISIBLE != it.visibility) {
					(this.searchOverlay)?.setSearchReceiver(this)
					it.visibility = View.VISIBLE
				}
			} else if (View.VISIBLE == it.visibility) {
				this.searchOverlay?.also { so ->
					so.hide(true)
					so.unsetSearchReceiver(this)
				}
				it.visibility = View.GONE
			}
		}
	}
	
	/**
	 * The keywords go through RecipeFilter, and an empty filter leads to no navigation. The
	 * analytics action depends on whether this is the StartFragment, and the label falls back to
	 * the raw input when the filter's keywords are null. The list is added to the back stack, so
	 * Back returns here.
	 */
	override fun onSearch(keywords: String) {

		if (!this.isAdded || this.parentFragmentManager.isStateSaved) {
			return
		}
		
		// show the search result
		val frgMgr = this.parentFragmentManager
		val filter = RecipeFilter().also { it.keywords = keywords }
		if (!filter.isEmpty) {
			if (this is StartFragment) {
				AnalyticsHelper.trackEvent(this.context, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_START_SCREEN_VIEW, filter.keywords ?: keywords)
			} else {
				AnalyticsHelper.trackEvent(this.context, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_SUB_VIEW, filter.keywords ?: keywords)
			}
			frgMgr.beginTransaction()
				.replace(R.id.fragment_container_main, RecipeListFragment.newInstance(filter, null, 0), RecipeListFragment.newTag())
				.addToBackStack(null)
				.commit()
		}
	}
	
	/**
	 * This uses the same change-only visibility pattern as the search button, with no overlay side
	 * effects.
	 */
	protected fun setToolbarMoreOptionsEnabled(bEnabled: Boolean) {
		this.toolBarBtnMoreOptions?.also {
			if (bEnabled) {
				if (View.VISIBLE != it.visibility) {
					it.visibility = View.VISIBLE
				}
			} else if (View.VISIBLE == it.visibility) {
				it.visibility = View.GONE
			}
		}
	}

	protected fun setToolbarBtnCloudEnabled(bEnabled: Boolean) {
		this.toolBarBtnCloud?.also {
			if (bEnabled) {
				if (View.VISIBLE != it.visibility) {
					it.visibility = View.VISIBLE
				}
			} else if (View.VISIBLE == it.visibility) {
				it.visibility = View.GONE
			}
		}
	}
	
	/**
	 * An unknown recipe id does nothing. Subscribers get a PDF built with the activity's
	 * emptyContainer, which is null outside a CoreActivity. Others see the unlock dialog, but only
	 * in a CoreActivity whose state is not saved.
	 */
	open fun onRecipePrintPdfClicked(recipeId: Int) {
		val recipe = DatabaseHelper.getRecipe(recipeId) ?: return
		if (PaymentHelper.hasAnySubscription()) {
			val emptyContainer = (this.activity as? CoreActivity)?.emptyContainer
			PdfHelper.createPdfFromRecipe(recipe, emptyContainer, true)
		} else if (this.activity is CoreActivity){
			val frgMgr = (this.activity as CoreActivity).supportFragmentManager
			if (!frgMgr.isStateSaved) {
				if (UnlockSubscribeDialogFragment.hasInstance(frgMgr)) {
					UnlockSubscribeDialogFragment.closeInstance(frgMgr)
				}
				UnlockSubscribeDialogFragment.show(frgMgr, R.string.fragment_unlock_pdf_print_header, R.string.fragment_unlock_pdf_print_text_01)
			}
		}
	}
	
	/**
	 * A purchase change can flip the cloud icon, so the toolbar is refreshed.
	 */
	override fun onPurchasesUpdated() {
		super.onPurchasesUpdated()
		this.onRefresh()
	}

	companion object {
		/**
		 * These are the category and action names that onSearch passes to
		 * AnalyticsHelper.trackEvent.
		 */
		private const val TRACK_EVENT_CATEGORY = "Search"
		private const val TRACK_EVENT_ACTION_START_SCREEN_VIEW = "StartScreenView"
		private const val TRACK_EVENT_ACTION_SUB_VIEW = "SubView"
	}
}
