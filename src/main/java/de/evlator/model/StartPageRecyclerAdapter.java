/*
 * Builds a start page as a vertical list of rows: an optional recipes-of-the-day gallery, one
 * horizontal slider per recipe group (recipe or media), an optional magazine slider and an
 * optional categories row. Each row hosts a nested RecyclerView whose child adapter is created
 * once and reused on later binds. update() pulls data from SessionData, the database and
 * AppConfigEatClub when the first parent attaches and again when remote config loads; the last
 * detach clears it. Each nested list's layout state is stored by view id when scrolling stops,
 * restored when a row takes a new id, and parcelled through SavedState. Banner ads live in two
 * index-aligned lists keyed by ad id and are attached to the row item views.
 */
package de.evlator.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.eatclub.R;
import de.evlator.ads.AbstractBannerContainer;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdDataLoadListener;
import de.evlator.data.Category;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.MagazineInfo;
import de.evlator.data.MagazineSlider;
import de.evlator.data.RecipeGroup;
import de.evlator.data.RecipeOfTheDay;
import de.evlator.data.SessionData;
import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.rezepte.ContextProvider;
import de.evlator.ui.Restoreable;
import de.evlator.ui.ViewPagerLikeSnapHelper;
import de.evlator.util.Array;

import java.util.ArrayList;

public class StartPageRecyclerAdapter extends RecyclerView.Adapter<StartPageRecyclerAdapter.ViewHolder> implements Restoreable
{
	private static final String TAG="StartPageRecyclerAdapter";
	private static final boolean SHOW_LOG=false;

	/**
	 * The body is empty, so every logMe call does nothing, although the string concatenations in
	 * its arguments are still evaluated.
	 */
	private static void logMe(String pMsg)
	{
	}

	/**
	 * View types start at 1. getItemViewType never returns VIEW_TYPE_AD; it serves only as the
	 * slot type passed to AdsFactory and as the prefix of ad ids.
	 */
	private static final int VIEW_TYPE_RECIPE_OF_THE_DAY=1;
	private static final int VIEW_TYPE_CATEGORIES=2;
	private static final int VIEW_TYPE_RECIPE_TEASER_LIST=3;
	private static final int VIEW_TYPE_AD=4;
	private static final int VIEW_TYPE_MAGAZINE_LIST=5;
	private static final int VIEW_TYPE_MEDIA_LIST=6;


	/**
	 * Shared by every nested list. When a list comes to rest, its layout manager state is stored
	 * under the list's view id, so restore() can reapply it later. This relies on each section's
	 * nested list carrying its own id, which onBindViewHolder assigns.
	 */
	private RecyclerView.OnScrollListener aScrollListener=new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView pRecyclerView, int pNewState)
		{
			super.onScrollStateChanged(pRecyclerView,pNewState);
			if (pNewState==RecyclerView.SCROLL_STATE_IDLE)
			{
				aParcelData.put(pRecyclerView.getId(),pRecyclerView.getLayoutManager().onSaveInstanceState());
			}
		}
	};

	/**
	 * On success all section data is reloaded and every row is rebound. A failed load leaves the
	 * current data in place. It is registered on the first attach and removed on the last detach.
	 */
	private final AbstractAppConfig.Companion.RemoteConfigObserver remoteConfigObserver=new AbstractAppConfig.Companion.RemoteConfigObserver()
	{
		@Override
		public void onConfigLoadSuccess(boolean pValue)
		{
			update();
			notifyDataSetChanged();
		}

		@Override
		public void onConfigLoadFailed(boolean pValue)
		{
		}
	};

	/**
	 * Maps nested RecyclerView id to saved layout manager state. aScrollListener fills it,
	 * restore() reads it, and onRestoreInstanceState replaces it wholesale.
	 */
	private SparseArray<Parcelable> aParcelData=new SparseArray<Parcelable>();

	/**
	 * An empty array or a null slider means that section has no row. getItemCount,
	 * getItemViewType, getItemId and onBindViewHolder all walk the sections in the same order:
	 * recipes of the day, groups, magazines, categories.
	 */
	private RecipeOfTheDay[] aRecipesOfTheDay=RecipeOfTheDay.EMPTY;
	private Category[] aCategories=Category.EMPTY;
	private RecipeGroup[] aRecipeGroups=RecipeGroup.getEMPTY();
	private MagazineSlider magazineSlider=null;
	/**
	 * The parents this adapter is attached to. Going from empty to non-empty and back drives
	 * listener registration, data loading and data reset.
	 */
	private Array<RecyclerView> aRecyclerViews;

	private OnRecipeClickListener aOnRecipeClickListener;
	private OnRecipeOfDayClickListener aOnRecipeOfDayClickListener;
	private OnCategoryClickListener aOnCategoryClickListener;
	private OnMoreRecipesClickListener aOnMoreRecipesClickListener;
	private IOnMoreMagazinesClickListener onMoreMagazinesClickListener;
	private IOnMagazineClickListener onMagazineClickListener;
	private OnRecipeClickListener onMediaClickListener;
	private OnMoreRecipesClickListener onMoreMediasClickListener;
	/**
	 * Child adapters are created lazily in onBindViewHolder and kept, so a rebound row gets back
	 * the same adapter and items. aRecipeGroupAdapters is keyed by group index, which is the outer
	 * position minus the recipes-of-the-day row.
	 */
	private BaseRecipeCardRecyclerAdapter aRecipesOfTheDayAdapter;
	private StartPageCategoryRecyclerAdapter aCategoriesAdapter;
	private SparseArray<BaseRecipeCardRecyclerAdapter> aRecipeGroupAdapters;
	private MagazineRecyclerAdapter magazinesAdapter = null;

	/**
	 * Every listener set here is read at click time by an internal wrapper or click handler. It
	 * can therefore be set or replaced after rows are bound, and null turns the click into a
	 * no-op.
	 */
	public void setOnRecipeClickListener(OnRecipeClickListener pOnRecipeClickListener)
	{
		aOnRecipeClickListener=pOnRecipeClickListener;
	}

	public void setOnRecipeOfDayClickListener(OnRecipeOfDayClickListener pOnRecipeOfDayClickListener)
	{
		aOnRecipeOfDayClickListener=pOnRecipeOfDayClickListener;
	}

	public void setOnCategoryClickListener(OnCategoryClickListener pOnCategoryClickListener)
	{
		aOnCategoryClickListener=pOnCategoryClickListener;
	}

	public void setOnMoreRecipesClickListener(OnMoreRecipesClickListener pOnMoreRecipesClickListener)
	{
		aOnMoreRecipesClickListener=pOnMoreRecipesClickListener;
	}

	public void setOnMoreMagazinesClickListener(IOnMoreMagazinesClickListener onMoreMagazinesClickListener)
	{
		this.onMoreMagazinesClickListener = onMoreMagazinesClickListener;
	}

	public void setOnMagazineClickListener(IOnMagazineClickListener onMagazineClickListener)
	{
		this.onMagazineClickListener = onMagazineClickListener;
	}

	public void setOnMediaClickListener(OnRecipeClickListener onMediaClickListener)
	{
		this.onMediaClickListener = onMediaClickListener;
	}

	public void setOnMoreMediasClickListener(OnMoreRecipesClickListener onMoreMediasClickListener)
	{
		this.onMoreMediasClickListener = onMoreMediasClickListener;
	}

	// readable names of view types instead of 0, 1, 2, ...
	private String getViewTypeName(int viewType) {
		switch (viewType){
			case VIEW_TYPE_RECIPE_OF_THE_DAY:
				return "RECIPE_OF_THE_DAY";
			case VIEW_TYPE_CATEGORIES:
				return "CATEGORIES";
			case VIEW_TYPE_RECIPE_TEASER_LIST:
				return "RECIPE_LIST";
			case VIEW_TYPE_MAGAZINE_LIST:
				return "MAGAZINES";
			case VIEW_TYPE_MEDIA_LIST:
				return "MEDIA_LIST";
			case VIEW_TYPE_AD:
				return "AD";
			default:
				return "UNKNOWN";
		}
	}

	@Override
	public StartPageRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType)
	{
		logMe("onCreateViewHolder for type = "+getViewTypeName(pViewType));
		// The recipes-of-the-day gallery gets pager-like snapping. Teaser, magazine and media rows
		// share one layout and differ only in how they are bound. Any other type, including 0,
		// reaches the default branch and throws.
		LayoutInflater aInflater = LayoutInflater.from(pParent.getContext());
		ViewHolder aHolder;
		switch (pViewType)
		{
			case VIEW_TYPE_RECIPE_OF_THE_DAY:
				// The second argument enables touch forwarding into the nested list in
				// ViewHolder.onInterceptTouchEvent; the categories row passes false.
				aHolder=new ViewHolder(aInflater.inflate(R.layout.startpage_recipe_gallery,pParent,false),true);
				if (aHolder.recyclerView!=null)
				{
					ViewPagerLikeSnapHelper.attach(aHolder.recyclerView);
				}
				break;
			case VIEW_TYPE_CATEGORIES:
				aHolder=new ViewHolder(aInflater.inflate(R.layout.startpage_categories,pParent,false),false);
				break;
			case VIEW_TYPE_RECIPE_TEASER_LIST:
			case VIEW_TYPE_MAGAZINE_LIST:
			case VIEW_TYPE_MEDIA_LIST:
				aHolder=new ViewHolder(aInflater.inflate(R.layout.startpage_recipe_preview,pParent,false),true);
				break;
			default:
				throw new IllegalStateException("Missing impl");
		}
		// Applied to every nested list: fixed size, nested scrolling off, and the shared listener
		// that records its scroll state.
		if (aHolder.recyclerView!=null)
		{
			aHolder.recyclerView.setHasFixedSize(true);
			aHolder.recyclerView.setNestedScrollingEnabled(false);
			aHolder.recyclerView.addOnScrollListener(aScrollListener);
		}
		return aHolder;
	}


	private void restore(ViewHolder pHolder)
	{
		// A holder without a nested list, a list without an id, or an id with nothing stored
		// leaves the scroll position unchanged. onBindViewHolder calls this only right after it
		// changes the nested list's id.
		int aId=pHolder!=null&&pHolder.recyclerView!=null?pHolder.recyclerView.getId():View.NO_ID;
		if (aId!=View.NO_ID&&aParcelData!=null)
		{
			Parcelable aParcelable=aParcelData.get(aId);
			if (aParcelable!=null)
			{
				pHolder.recyclerView.getLayoutManager().onRestoreInstanceState(aParcelable);
			}
		}
	}





	/**
	 * Forwards to the external listener read at call time, so child adapters built once keep
	 * reaching whichever listener is current.
	 */
	private final OnRecipeClickListener aInternalOnRecipeClickListener=new OnRecipeClickListener()
	{
		@Override
		public void onRecipeClicked(int pRecipeId, int pPosition, @NonNull int[] pRecipeIds, @Nullable String pRecipeTitle, ImageView pImageView, boolean pBackground)
		{
			if (aOnRecipeClickListener!=null)
			{
				aOnRecipeClickListener.onRecipeClicked(pRecipeId,pPosition,pRecipeIds,pRecipeTitle,pImageView,pBackground);
			}
		}
	};

	private final IOnMagazineClickListener internalOnMagazineClickListener = new IOnMagazineClickListener() {
		@Override
		public void onMagazineClicked(String magazineSlug) {
			if (onMagazineClickListener != null)
				onMagazineClickListener.onMagazineClicked(magazineSlug);
		}

		@Override
		public void onMagazineClicked(MagazineInfo magazine) {
			if (onMagazineClickListener != null)
				onMagazineClickListener.onMagazineClicked(magazine);
		}
	};

	private final OnRecipeClickListener internalOnMediaClickListener =new OnRecipeClickListener()
	{
		@Override
		public void onRecipeClicked(int pRecipeId, int pPosition, @NonNull int[] pRecipeIds, @Nullable String pRecipeTitle, ImageView pImageView, boolean pBackground)
		{
			if (onMediaClickListener !=null)
			{
				onMediaClickListener.onRecipeClicked(pRecipeId,pPosition,pRecipeIds,pRecipeTitle,pImageView,pBackground);
			}
		}
	};



	/**
	 * Refreshes ads inside each cached group adapter and every banner in adViews. Null entries are
	 * skipped; loadAd adds one when banner creation fails.
	 */
	public void onRefreshAd()
	{
		if(aRecipeGroupAdapters != null)
		{
			for(int i=0;i<aRecipeGroupAdapters.size();i++)
			{
				if(aRecipeGroupAdapters.valueAt(i) != null)
				{
					aRecipeGroupAdapters.valueAt(i).onRefreshAd();
				}
			}
		}

		for (int i=0;i<adViews.size();i++)
		{
			if(adViews.get(i)!=null)
			{
				AdsFactory.refreshAd(adViews.get(i));
			}
		}
	}

	/**
	 * Destroys each banner, detaches it from its current parent, then empties both lists. The next
	 * bind of an ad position therefore loads a new banner.
	 */
	public void onDestroyAd()
	{
		if(aRecipeGroupAdapters != null)
		{
			for(int i=0;i<aRecipeGroupAdapters.size();i++)
			{
				if(aRecipeGroupAdapters.valueAt(i) != null)
				{
					aRecipeGroupAdapters.valueAt(i).onDestroyAd();
				}
			}
		}

		for (int i=0;i<adViews.size();i++)
		{
			AbstractBannerContainer pContainer = adViews.get(i);
			if(pContainer!=null)
			{
				AdsFactory.destroyAd(pContainer);

				if (pContainer.getParent() instanceof ViewGroup)
				{
					((ViewGroup) pContainer.getParent()).removeView(pContainer);
				}
			}
		}
		// Both lists are cleared together so their indices stay aligned.
		adViews.clear();
		adPositions.clear();
	}


	@Override
	public void onViewRecycled(@NonNull ViewHolder pHolder)
	{
		// Removing the nested adapter frees the cached child adapter for another holder. Every
		// known banner is removed from this item view whichever position it was loaded for. It
		// stays in adViews so a later bind can reattach it.
		logMe("onViewRecycled for holder = "+pHolder.hashCode());
		if (pHolder.recyclerView!=null)
		{
			pHolder.recyclerView.setAdapter(null);
		}
		for (int i=0;i<adViews.size();i++)
		{
			if(adViews.get(i)!=null)
			{
				((ViewGroup)pHolder.itemView).removeView(adViews.get(i));
			}
		}
	}

	@Override
	public int getItemViewType(int pPosition)
	{
		// The position is shifted past each present section in turn. Example: recipes of the day,
		// 3 groups, magazines and categories give position 0 as the gallery, 1–3 as groups (media
		// or teaser by isMedia), 4 as magazines and 5 as categories.
		int aPosition=pPosition;

		// RecipeOfTheDay
		if (aRecipesOfTheDay.length>0)
		{
			if (aPosition==0)
			{
				return VIEW_TYPE_RECIPE_OF_THE_DAY;
			}
			aPosition-=1;
		}

		// RecipeSlider
		if (aRecipeGroups.length>0)
		{
			if (aPosition<aRecipeGroups.length)
			{
				return aRecipeGroups[aPosition].isMedia() ? VIEW_TYPE_MEDIA_LIST : VIEW_TYPE_RECIPE_TEASER_LIST;
			}
			aPosition-=aRecipeGroups.length;
		}

		// Magazines
		if (magazineSlider != null)
		{
			if (aPosition == 0)
				return VIEW_TYPE_MAGAZINE_LIST;
			aPosition--;
		}

		// Categories
		if (aCategories.length>0)
		{
			if (aPosition==0)
			{
				return VIEW_TYPE_CATEGORIES;
			}
		}

		// Positions past every section yield 0.
		return 0;
	}

	@Override
	public long getItemId(int pPosition)
	{
		// Each section gets a fixed id so stable ids survive rebinding: the gallery 0, categories
		// 1, group i gets i+2, and magazines get groups.length+2. With 3 groups the ids are 2, 3,
		// 4 for the groups and 5 for magazines. Group ids span 2 to length+1, so none collides
		// with the magazine id.
		int aPosition=pPosition;

		// RecipeOfTheDay
		if (aRecipesOfTheDay.length>0)
		{
			if (aPosition==0)
			{
				return 0;
			}
			aPosition-=1;
		}

		// RecipeSlider
		if (aRecipeGroups.length>0)
		{
			if(aPosition<aRecipeGroups.length)
			{
				getViewTypeName(aRecipeGroups[aPosition].isMedia() ? VIEW_TYPE_MEDIA_LIST : VIEW_TYPE_RECIPE_TEASER_LIST );
				return aPosition+2;
			}
			aPosition-=aRecipeGroups.length;
		}

		// Magazines Slider
		if(magazineSlider != null) {
			if (aPosition == 0)
				return aRecipeGroups.length+2;
			aPosition--;
		}

		// Categories
		if (aCategories.length>0)
		{
			if (aPosition==0)
			{
				return 1;
			}
		}
		return RecyclerView.NO_ID;
	}

	@Override
	public int getItemCount()
	{
		// One row for each non-empty single section plus one per group. Example: a gallery,
		// magazines, categories and 3 groups give 1+1+1+3 = 6.
		return (aRecipesOfTheDay.length>0?1:0)+(magazineSlider != null ? 1 : 0)+(aCategories.length>0?1:0)+aRecipeGroups.length;
	}

	public StartPageRecyclerAdapter()
	{
		super();
		// Stable ids let RecyclerView match rows across the notifyDataSetChanged calls made after
		// config or ad data loads.
		setHasStableIds(true);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView pRecyclerView)
	{
		// Only the first attach registers listeners and loads data, so several parents share one
		// registration.
		if (aRecyclerViews==null)
		{
			aRecyclerViews=new Array<>();
		}
		if (aRecyclerViews.isEmpty())
		{
			AdsFactory.registerAdDataLoadListener(adDataLoadListener);
			AppConfigEatClub.addAdConfigListener(remoteConfigObserver);
			update();
		}
		aRecyclerViews.push(pRecyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView pRecyclerView)
	{
		// Only the last detach unregisters the listeners and resets every section, so getItemCount
		// becomes 0. aParcelData, aRecipeGroupAdapters and the ad lists are not cleared here.
		int aIndex=aRecyclerViews.indexOf(pRecyclerView);
		if (aIndex>=0)
		{
			aRecyclerViews.remove(aIndex);
			if (aRecyclerViews.isEmpty())
			{
				AppConfigEatClub.removeAdConfigListener(remoteConfigObserver);
				AdsFactory.unregisterAdDataLoadListener(adDataLoadListener);
				aRecipesOfTheDay=RecipeOfTheDay.EMPTY;
				aRecipesOfTheDayAdapter=null;
				aCategories=Category.EMPTY;
				aCategoriesAdapter=null;
				aRecipeGroups=RecipeGroup.getEMPTY();
				magazineSlider=null;
				magazinesAdapter=null;
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		// Returns null when no scroll state has been recorded yet.
		if (aParcelData!=null&&aParcelData.size()>0)
		{
			return new SavedState(aParcelData);
		}
		return null;
	}

	@Override
	public void onRestoreInstanceState(Parcelable pParcelable)
	{
		// Any other Parcelable is ignored. The restored states take effect on later binds that
		// change a nested list's id.
		if (pParcelable instanceof SavedState)
		{
			aParcelData=((SavedState)pParcelable).data;
		}
	}

	/**
	 * Rebinds every row when ad data arrives, so ad positions are evaluated again.
	 */
	private final IAdDataLoadListener adDataLoadListener = () -> {
		notifyDataSetChanged();
	};

	/**
	 * Parallel lists: index i of adPositions names the ad id whose banner, possibly null, sits at
	 * index i of adViews.
	 */
	private final ArrayList<String> adPositions = new ArrayList<>();
	private final ArrayList<AbstractBannerContainer> adViews = new ArrayList<>();

	@Override
	public void onBindViewHolder(ViewHolder pHolder, int pPosition)
	{
		// Each branch attaches the section's cached child adapter to the nested list and sets the
		// section's fixed id, restoring saved state when the id changes, then returns. Any scroll
		// listener it adds is reinstalled on every bind.
		int aPosition=pPosition;

		// RecipeOfTheDay
		if (aRecipesOfTheDay.length>0)
		{
			if (aPosition==0)
			{
				logMe("onBindViewHolder for pos = "+pPosition+" bind RotD with holder = "+pHolder.hashCode());
				if (pHolder.recyclerView!=null)
				{
					if (aRecipesOfTheDayAdapter==null)
					{
						aRecipesOfTheDayAdapter=new RecipeOfTheDayCardRecyclerAdapter(aRecipesOfTheDay,R.layout.startpage_recipe_gallery_item,0);
						aRecipesOfTheDayAdapter.setOnRecipeClickListener(new OnRecipeClickListener()
						{
							@Override
							public void onRecipeClicked(int pRecipeId, int pPosition, @NonNull int[] pRecipeIds, @Nullable String pRecipeTitle, ImageView pImageView, boolean pBackground)
							{
								if (aOnRecipeOfDayClickListener!=null)
								{
									aOnRecipeOfDayClickListener.onRecipeOfDayClicked(pRecipeId,pPosition,pImageView,pBackground);
								}
							}
						});
					}
					// Swapping with false keeps the existing child views instead of removing and
					// recycling them first.
					if (pHolder.recyclerView.getAdapter()!=aRecipesOfTheDayAdapter)
					{
						pHolder.recyclerView.swapAdapter(aRecipesOfTheDayAdapter,false);
					}
					if (pHolder.recyclerView.getId()!=R.id.recyclerView_recipeOfTheDay)
					{
						pHolder.recyclerView.setId(R.id.recyclerView_recipeOfTheDay);
						restore(pHolder);
					}
					// Clearing first stops listeners from piling up across rebinds. The shared
					// state-saving listener is then added back.
					pHolder.recyclerView.clearOnScrollListeners();
					pHolder.recyclerView.addOnScrollListener(aScrollListener);
					pHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
					{
						// A swipe is reported only when the first fully visible card at rest lies
						// past both the previous resting card and the furthest one already
						// reported. Example: resting at 0 sets lastIdx 0, and a swipe to 1 reports
						// 1. Going back to 0 reports nothing, and 1 again reports nothing because
						// it is not above 1. Moving on to 2 reports 2. The first idle event never
						// reports, since lastIdx starts at -1.
						private int lastIdx=-1;
						private int lastHighestIdx=-1;

						@Override
						public void onScrolled(@NonNull RecyclerView pRecyclerView, int pDx, int pDy)
						{
							// leer
						}

						@Override
						public void onScrollStateChanged(@NonNull RecyclerView pRecyclerView, int pNewState)
						{
							handleScroll(pNewState);
						}

						private void handleScroll(int pScrollState)
						{
							switch (pScrollState)
							{
								case RecyclerView.SCROLL_STATE_IDLE:
									if (pHolder.recyclerView.getLayoutManager() instanceof LinearLayoutManager)
									{
										int aFirstVisibleItem=((LinearLayoutManager)pHolder.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
										if (-1<lastIdx&&aFirstVisibleItem>lastIdx&&aFirstVisibleItem>lastHighestIdx)
										{
											AnalyticsHelper.trackRotDSwipe(pHolder.itemView.getContext(),aFirstVisibleItem);
											lastHighestIdx=aFirstVisibleItem;
										}
										// -1 means no card is fully visible, and lastIdx keeps its
										// previous value.
										if (0<=aFirstVisibleItem)
										{
											lastIdx=aFirstVisibleItem;
										}

									} else
									{
										throw new IllegalStateException("Missing impl for LayoutManager");
									}
							}
						}
					});
				}
				return;
			}
			aPosition-=1;
		}

		// RecipeSlider
		if (aRecipeGroups.length>0)
		{
			// The ad id is "4_" plus the absolute outer position, for example "4_3" for position
			// 3, so each position holds at most one banner. This block runs before the group index
			// test, so it covers every row bound past the gallery while groups exist.
			String adId = VIEW_TYPE_AD+"_"+pPosition;
			if (AdsFactory.isEnable() && AdsFactory.isAdPosition(VIEW_TYPE_AD, 0, pPosition)) {
				logMe("onBindViewHolder for pos = "+pPosition+" ad at pos enabled with holder = "+pHolder.hashCode());
				// The first bind loads a banner. Later binds move the existing banner into this
				// holder if it sits in another parent, since holders are reused across positions.
				if(!adPositions.contains(adId)) {
					logMe("onBindViewHolder for pos = "+pPosition+" load ad with id = " +adId+" with holder = "+pHolder.hashCode());
					loadAd(pHolder.itemView, pPosition, adId);
				} else {
					int index = adPositions.indexOf(adId);
					final View v = adViews.get(index);
					if (v != null) {
						if(v.getParent() != pHolder.itemView) {
							if(v.getParent() instanceof ViewGroup) {
								((ViewGroup) v.getParent()).removeView(v);
							}
							((ViewGroup) pHolder.itemView).addView(adViews.get(index));
						}
					}
				}
			} else {
				logMe("onBindViewHolder for pos = "+pPosition+" ad at pos disabled with holder = "+pHolder.hashCode());
				// When the position is no longer an ad slot, the banner is removed from this item
				// view but kept in both lists.
				if (adPositions.contains(adId)) {
					logMe("onBindViewHolder for pos = "+pPosition+" remove ad with id = "+adId+" with holder = "+pHolder.hashCode());
					int index = adPositions.indexOf(adId);
					if (adViews.get(index) != null) {
						((ViewGroup) pHolder.itemView).removeView(adViews.get(index));
					}
				}
			}

			if (aPosition<aRecipeGroups.length)
			{
				final int pos = aPosition;
				final boolean isMediaGroup = aRecipeGroups[aPosition].isMedia();
				logMe("onBindViewHolder for pos = "+pPosition+" bind RecipeSlider, isMedia = "+isMediaGroup+" with holder = "+pHolder.hashCode());
				if (pHolder.recyclerView!=null)
				{
					if (aRecipeGroupAdapters==null)
					{
						aRecipeGroupAdapters=new SparseArray<BaseRecipeCardRecyclerAdapter>();
					}

					// Cache keyed by group index. Media groups get a media card adapter wired to
					// the media click wrapper; other groups get a simple recipe adapter using the
					// overview slider ad type.
					BaseRecipeCardRecyclerAdapter aAdapter=aRecipeGroupAdapters.get(aPosition);
					if (aAdapter==null)
					{
						if(isMediaGroup) {
							aAdapter=new MediaCardRecyclerAdapter(aRecipeGroups[aPosition].getRecipeIds(),aPosition,AdsFactory.VIEW_TYPE_NO_VIEW,R.layout.startpage_media_preview_item,aPosition+1);
							aAdapter.setOnRecipeClickListener(internalOnMediaClickListener);
						} else {
							aAdapter=BaseRecipeCardRecyclerAdapter.createSimpleAdapter(AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER,aPosition,new BaseRecipeProvider.SimpleRecipeProvider(aRecipeGroups[aPosition].getRecipeIds(),aRecipeGroups[aPosition].getName()),R.layout.startpage_recipe_preview_item,aPosition+1,true);
							aAdapter.setOnRecipeClickListener(aInternalOnRecipeClickListener);
						}
						aRecipeGroupAdapters.put(aPosition,aAdapter);
					}
					if (pHolder.recyclerView.getAdapter()!=aAdapter)
					{
						// An adapter of the same class is swapped in while keeping the views.
						// Otherwise setAdapter is used, which drops the previous adapter's views.
						if (pHolder.recyclerView.getAdapter()!=null&&pHolder.recyclerView.getAdapter().getClass()==aAdapter.getClass())
						{
							pHolder.recyclerView.swapAdapter(aAdapter,false);
						} else
						{
							pHolder.recyclerView.setAdapter(aAdapter);
						}
					}
					// Each group supplies its own view id, so its scroll state is stored and
					// restored separately from the other rows.
					if (pHolder.recyclerView.getId()!=aRecipeGroups[aPosition].getViewId())
					{
						pHolder.recyclerView.setId(aRecipeGroups[aPosition].getViewId());
						restore(pHolder);
					}

					pHolder.recyclerView.clearOnScrollListeners();
					pHolder.recyclerView.addOnScrollListener(aScrollListener);
					if(isMediaGroup) {
						// Once scrolling has stopped, this picks the card that counts as on top,
						// calls onTop on it and onBackground on every other visible card.
						pHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
							private int currentState=0;

							@Override
							public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
								currentState = newState;
								handleScroll();
							}
							@Override
							public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
								// RecyclerView reports zero deltas after a layout pass changes the
								// visible range, so the top card is also chosen without a user
								// scroll.
								if(dx == 0 && dy == 0) {
									handleScroll();
								}
							}

							private void handleScroll() {
								if(currentState!= RecyclerView.SCROLL_STATE_IDLE)
									return;

								if (!(pHolder.recyclerView.getLayoutManager() instanceof LinearLayoutManager))
									throw new IllegalStateException("Missing impl for LayoutManager");

								LinearLayoutManager layoutManager = ((LinearLayoutManager)pHolder.recyclerView.getLayoutManager());
								int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

								if (-1 == firstVisibleItem) {
									return;
								}

								// The first card counts only if at least two thirds of its width
								// is visible; otherwise the next card is chosen. Example: a 300 px
								// card showing 150 px is under 200, so the next card wins. A zero
								// visible width means layout has not finished, and the check
								// repeats every 100 ms.
								View firstItem = layoutManager.findViewByPosition(firstVisibleItem);
								if (firstItem != null) {
									int width = firstItem.getWidth();
									Rect rect = new Rect();
									firstItem.getGlobalVisibleRect(rect);
									pHolder.recyclerView.getChildVisibleRect(firstItem, rect, null);
									if (rect.width() <= 0) {
										// no valid width -> check in 100 ms again
										pHolder.itemView.postDelayed(new Runnable() {
											@Override
											public void run() {
												handleScroll();
											}
										}, 100);
										return;
									} else if (rect.width() > 0 && rect.width() < width*0.666f) {
										firstVisibleItem += 1;
									}
								}

								if (-1 != firstVisibleItem && firstVisibleItem < layoutManager.getItemCount()) {
									RecyclerView.ViewHolder firstItemViewHolder = pHolder.recyclerView.findViewHolderForAdapterPosition(firstVisibleItem);
									if (firstItemViewHolder instanceof MediaCardRecyclerAdapter.ViewHolder) {
										handleOnTop(pHolder.recyclerView,((MediaCardRecyclerAdapter.ViewHolder) firstItemViewHolder));
									}
								}
							}

							private void handleOnTop(RecyclerView pRecyclerView, MediaCardRecyclerAdapter.ViewHolder pMainViewHolder) {
								// Each child holder is cast to the media type, which assumes this
								// list holds media cards only.
								for (int i = 0; i < pRecyclerView.getChildCount(); i++) {
									View child = pRecyclerView.getChildAt(i);
									if (child != null) {
										MediaCardRecyclerAdapter.ViewHolder vh = (MediaCardRecyclerAdapter.ViewHolder)pRecyclerView.getChildViewHolder(child);
										if (vh != null) {
											if (pMainViewHolder == vh) {
												vh.onTop();
											} else {
												vh.onBackground();
											}
										}
									}
								}
							}
						});
					}
				}
				if (pHolder.titleView!=null)
				{
					// The title is set only when it differs, which skips redundant setText calls
					// on rebinds.
					if (!TextUtils.equals(pHolder.titleView.getText(),aRecipeGroups[aPosition].getName()))
					{
						pHolder.titleView.setText(aRecipeGroups[aPosition].getName());
					}
				}
				if (pHolder.iconFire != null) {
					pHolder.iconFire.setVisibility(isMediaGroup ? View.VISIBLE : View.GONE);
				}
				if (pHolder.titleBarView!=null)
				{
					// The handler captures the group index and reads aRecipeGroups when clicked,
					// so it uses the array current at click time.
					pHolder.titleBarView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View pView)
						{
							if (isMediaGroup) {
								if (onMoreMediasClickListener != null) {
									onMoreMediasClickListener.onMoreRecipesClicked(aRecipeGroups[pos].getRecipeIds(),aRecipeGroups[pos].getName(),aRecipeGroups[pos].getViewId());
								}
							} else {
								if (aOnMoreRecipesClickListener!=null)
								{
									aOnMoreRecipesClickListener.onMoreRecipesClicked(aRecipeGroups[pos].getRecipeIds(),aRecipeGroups[pos].getName(),aRecipeGroups[pos].getViewId());
								}
							}
						}
					});
				}
				return;
			}
			aPosition-=aRecipeGroups.length;
		}



		//Magazines
		if(magazineSlider != null) {
			if (aPosition==0)
			{
				logMe("onBindViewHolder for pos = "+pPosition+" bind Magazines with holder = "+pHolder.hashCode());
				if (pHolder.recyclerView != null) {
					// The adapter is created once but receives the current slider and click
					// wrapper on every bind.
					if (magazinesAdapter == null) {
						magazinesAdapter = new MagazineRecyclerAdapter(R.layout.startpage_magazine_preview_item);
					}
					magazinesAdapter.update(magazineSlider);
					magazinesAdapter.setMagazineClickListener(internalOnMagazineClickListener);
					if (pHolder.recyclerView.getAdapter()!= magazinesAdapter)
					{
						pHolder.recyclerView.swapAdapter(magazinesAdapter,false);
					}
					if (pHolder.recyclerView.getId() != R.id.recyclerView_magazines)
					{
						pHolder.recyclerView.setId(R.id.recyclerView_magazines);
						restore(pHolder);
					}
				}
				if (pHolder.titleView!=null)
				{
					if (!TextUtils.equals(pHolder.titleView.getText(),magazineSlider.getName()))
					{
						pHolder.titleView.setText(magazineSlider.getName());
					}
				}
				if (pHolder.iconFire != null) {
					pHolder.iconFire.setVisibility(View.GONE);
				}
				if (pHolder.titleBarView!=null)
				{
					// magazineSlider is read at click time; the listener receives whatever slider
					// is current then.
					pHolder.titleBarView.setOnClickListener(v -> {
						if (onMoreMagazinesClickListener != null) {
							onMoreMagazinesClickListener.onMoreMagazinesClicked(magazineSlider);
						}
					});
				}
				return;
			}
			aPosition--;
		}

		// Categories
		if (aCategories.length>0)
		{
			if (aPosition==0)
			{
				logMe("onBindViewHolder for pos = "+pPosition+" bind categories with holder = "+pHolder.hashCode());
				if (pHolder.recyclerView!=null)
				{
					// The adapter is created once with a wrapper that forwards to the current
					// external category listener.
					if (aCategoriesAdapter==null)
					{
						aCategoriesAdapter=new StartPageCategoryRecyclerAdapter();
						aCategoriesAdapter.setOnCategoryClickListener(new OnCategoryClickListener()
						{
							@Override
							public void onCategoryClicked(@NonNull Category pCategory)
							{
								if (aOnCategoryClickListener!=null)
								{
									aOnCategoryClickListener.onCategoryClicked(pCategory);
								}
							}
						});
					}
					if (pHolder.recyclerView.getAdapter()!=aCategoriesAdapter)
					{
						pHolder.recyclerView.swapAdapter(aCategoriesAdapter,false);
					}
					if (pHolder.recyclerView.getId()!=R.id.recyclerView_categories)
					{
						pHolder.recyclerView.setId(R.id.recyclerView_categories);
						restore(pHolder);
					}
				}
			}
		}
	}

	/**
	 * Replaces all four sections from their sources without notifying. The attach path runs it
	 * before any bind, and the config path follows it with notifyDataSetChanged.
	 */
	private void update()
	{
		Context aContext=ContextProvider.getContext();
		aRecipesOfTheDay=SessionData.getRecipesOfTheDay();
		aCategories=DatabaseHelper.getInstance(aContext).getAllCategories();
		aRecipeGroups=SessionData.getRecipeGroups();
		magazineSlider=AppConfigEatClub.magazineSlider;
	}

	private void loadAd(View container, int position, String adId) {

		// A failed creation is caught and printed. adView then stays null and a null entry is
		// stored. The cast assumes createView returns a banner container or null.
		View adView = null;
		try {
			adView = AdsFactory.createView(VIEW_TYPE_AD, 0, position,(ViewGroup)container , null);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		adPositions.add(adId);
		// keep adViews index-aligned with adPositions, even without a view
		adViews.add((AbstractBannerContainer)adView);
		if(adView != null) {
			((ViewGroup)container).addView(adView);
		}
	}

	/**
	 * Finds its optional views by id. Any that are absent, or of another type, stay null, and
	 * binding skips them.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder implements RecyclerView.OnItemTouchListener
	{
		private final View titleBarView;
		private final View iconFire;
		private final TextView titleView;
		private final RecyclerView recyclerView;
		private final boolean intercept;
		/**
		 * Scratch objects shared by all holders. matrix keeps the translation from the last
		 * intercepted event, which onTouchEvent reuses.
		 */
		private static final Rect rect=new Rect();
		private static final int[] location1=new int[2];
		private static final int[] location2=new int[2];
		private static final Matrix matrix=new Matrix();

		public ViewHolder(View pItemView, boolean pIntercept)
		{
			super(pItemView);
			titleBarView=pItemView.findViewById(R.id.title_bar);
			iconFire=pItemView.findViewById(R.id.icon_fire);
			View aView;
			aView=pItemView.findViewById(R.id.title);
			titleView=aView instanceof TextView ? (TextView)aView : null;
			aView=pItemView.findViewById(R.id.recyclerView);
			recyclerView=aView instanceof RecyclerView ? (RecyclerView)aView : null;
			intercept=pIntercept;
		}


		@Override
		public boolean onInterceptTouchEvent(@NonNull RecyclerView pRv, @NonNull MotionEvent pE)
		{
			// A settling fling of the outer list is stopped first so the touch is not lost to it.
			if (pRv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)
			{
				pRv.stopScroll();
			}
			// Acts only while the outer list is not being dragged and the touch falls inside this
			// row and its nested list. The event is then translated into the nested list's frame
			// and that list decides whether to intercept. Example: with rect offset to (0, 120), a
			// touch at (50, 300) reaches the nested list as (50, 180).
			if (intercept&&recyclerView!=null&&pRv.getScrollState()!=RecyclerView.SCROLL_STATE_DRAGGING)
			{
				itemView.getHitRect(rect);
				if (rect.contains((int)pE.getX(),(int)pE.getY()))
				{
					pRv.getLocationOnScreen(location1);
					recyclerView.getLocationOnScreen(location2);
					recyclerView.getHitRect(rect);
					rect.offset(location2[0]-location1[0],location2[1]-location1[1]);
					if (rect.contains((int)pE.getX(),(int)pE.getY()))
					{
						if (recyclerView.getScrollState()==RecyclerView.SCROLL_STATE_SETTLING)
						{
							recyclerView.stopScroll();
						}
						matrix.reset();
						matrix.setTranslate(-rect.left,-rect.top);
						MotionEvent aEvent=MotionEvent.obtain(pE);
						aEvent.transform(matrix);
						boolean aResult=recyclerView.onInterceptTouchEvent(aEvent);
						aEvent.recycle();
						return aResult;
					}
				}
			}
			return false;
		}

		@Override
		public void onTouchEvent(@NonNull RecyclerView pRv, @NonNull MotionEvent pE)
		{
			// Reuses the translation stored during the last intercept.
			if (recyclerView!=null)
			{
				MotionEvent aEvent=MotionEvent.obtain(pE);
				aEvent.transform(matrix);
				recyclerView.onTouchEvent(aEvent);
				aEvent.recycle();
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean pDisallowIntercept)
		{
			// Passes the request on so the nested list can keep its own gestures.
			if (recyclerView!=null)
			{
				recyclerView.requestDisallowInterceptTouchEvent(pDisallowIntercept);
			}
		}
	}

	/**
	 * writeToParcel writes the count and then key/value pairs from the last index down to the
	 * first. The reading constructor puts the pairs into a SparseArray, which orders them by key,
	 * so the written order does not matter. Example: keys {5, 9} are written as 9 then 5 and read
	 * back into the same mapping.
	 */
	public static class SavedState implements Parcelable
	{
		private SparseArray<Parcelable> data;

		private SavedState(SparseArray<Parcelable> pData)
		{
			data=pData;
		}

		private SavedState(Parcel pParcel)
		{
			int aCount=pParcel.readInt();
			data=new SparseArray<Parcelable>();
			while ((aCount--)>0)
			{
				int aKey=pParcel.readInt();
				// The class loader of SavedState is used to unparcel the stored layout manager
				// states.
				Parcelable aValue=pParcel.readParcelable(getClass().getClassLoader());
				data.put(aKey,aValue);
			}
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel pDest, int pFlags)
		{
			int aCount=data.size();
			pDest.writeInt(aCount);
			while ((aCount--)>0)
			{
				pDest.writeInt(data.keyAt(aCount));
				pDest.writeParcelable(data.valueAt(aCount),0);
			}
		}

		public static final Parcelable.Creator<SavedState> CREATOR=new Parcelable.Creator<SavedState>()
		{

			@Override
			public SavedState createFromParcel(Parcel pParcel)
			{
				return new SavedState(pParcel);
			}

			@Override
			public SavedState[] newArray(int pSize)
			{
				return new SavedState[pSize];
			}
		};
	}
}
