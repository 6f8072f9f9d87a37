/*
 * Binds recipe cards from a BaseRecipeProvider into one or more RecyclerViews and places ad slots
 * among them; AdsFactory decides where the slots go, the item count and how adapter positions map
 * to provider positions. Recipe positions use one shared view type, while each ad position gets
 * its own type and an ad holder that builds its banner once. While at least one RecyclerView is
 * attached, the adapter listens to the provider, the favorites vault and ad loading. Provider and
 * ad changes rebind everything, while vault changes only refresh the favorite markers.
 * createSimpleAdapter returns the concrete subclass, which inflates a layout the caller gives.
 */
package de.evlator.model;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.evlator.ads.AbstractBannerContainer;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdDataLoadListener;
import de.evlator.data.FavoriteVault;
import de.evlator.data.Recipe;
import de.evlator.rezeptebase.R;
import de.evlator.util.Array;

import java.util.ArrayList;

public abstract class BaseRecipeCardRecyclerAdapter extends
		RecyclerView.Adapter<BaseRecipeCardRecyclerAdapter.BaseViewHolder> {
	/**
	 * Page type and slider position go with every position to AdsFactory, which uses them to place
	 * ads and to map positions.
	 */
	protected final int mSliderPosition;
	protected final int mPageType;
	protected final BaseRecipeProvider aProvider;

	/**
	 * Ad positions use their own position as the view type, and adapter positions stay below
	 * Integer.MAX_VALUE, so this value never collides with an ad type.
	 */
	private static final int VIEW_TYPE_RECIPE = Integer.MAX_VALUE;

	/**
	 * One decoration instance is added to every RecyclerView that attaches and removed again on
	 * detach.
	 */
	private final ItemDecoration itemDecoration = new ItemDecoration();
	private View.OnClickListener aOnClickListener;
	/**
	 * Holds the attached views. The first attach and the last detach decide when observers are
	 * registered, and updateFavorites walks these views.
	 */
	private Array<RecyclerView> aRecyclerViews;
	private BaseRecipeProvider.Observer aProviderObserver;
	private FavoriteVault.Observer aFavoriteVaultObserver;
	private OnRecipeClickListener aOnRecipeClickListener;
	/**
	 * Prefix of each image transition name, set in BaseRecipeViewHolder.update.
	 */
	private final int aUnique;
	private boolean aAnimate;

	/**
	 * Banners that ad holders add, kept so onRefreshAd and onDestroyAd can reach them.
	 */
	private final ArrayList<AbstractBannerContainer> adViews = new ArrayList<AbstractBannerContainer>();

	private final IAdDataLoadListener adDataLoadListener = new IAdDataLoadListener() {
		@Override
		public void onAdDataLoaded() {
            // Count and view types come from AdsFactory, so loaded ad data forces a full rebind.
            BaseRecipeCardRecyclerAdapter.this.notifyDataSetChanged();
		}
	};

	protected BaseRecipeCardRecyclerAdapter(int pageType, int sliderPosition, BaseRecipeProvider provider, int unique, boolean animate) {
		super();
		mPageType = pageType;
		mSliderPosition = sliderPosition;
		aProvider = provider;
		aUnique = unique;
		aAnimate = animate;
		// Ids come from getItemId, which maps through the ad layout to provider ids.
		setHasStableIds(true);
	}

	public static BaseRecipeCardRecyclerAdapter createSimpleAdapter(int pageType, int sliderPosition,
			BaseRecipeProvider provider, int layoutId, int unique, boolean animate) {
		return new SimpleRecipeCardRecyclerAdapter(pageType, sliderPosition, provider, layoutId, unique, animate);
	}

	public void setOnRecipeClickListener(OnRecipeClickListener listener) {
		aOnRecipeClickListener = listener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		if (aRecyclerViews == null) aRecyclerViews = new Array<RecyclerView>(1);
		recyclerView.addItemDecoration(itemDecoration);
		// Only the first attached view registers the listeners, so several attached views do not
		// get duplicate callbacks. The observer objects are created once and reused after a later
		// re-attach.
		if (aRecyclerViews.push(recyclerView).size() == 1) {
			if (aProviderObserver == null) {
				aProviderObserver = new BaseRecipeProvider.Observer() {
					@Override
					public void onRecipeProviderChanged(BaseRecipeProvider provider) {
						notifyDataSetChanged();
					}
				};
			}
			aProvider.registerObserver(aProviderObserver);
			if (aFavoriteVaultObserver == null) {
				aFavoriteVaultObserver = new FavoriteVault.Observer() {
					@Override
					public void onFavoriteVaultChanged() {
						updateFavorites();
					}
				};
			}
			// Vault changes only toggle the favorite markers of visible cards and do not rebind
			// them.
			FavoriteVault.sObserver.registerObserver(aFavoriteVaultObserver);
			AdsFactory.registerAdDataLoadListener(adDataLoadListener);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// A view that was never tracked gives -1. Only its decoration is removed then.
		final int index = aRecyclerViews == null ? -1 : aRecyclerViews.indexOf(recyclerView);
		recyclerView.removeItemDecoration(itemDecoration);
		if (index >= 0) {
			aRecyclerViews.remove(index);
			// Once the last view detaches, all three registrations from onAttachedToRecyclerView
			// are undone.
			if (aRecyclerViews.size() == 0) {
				aProvider.unregisterObserver(aProviderObserver);
				FavoriteVault.sObserver.unregisterObserver(aFavoriteVaultObserver);
				AdsFactory.unregisterAdDataLoadListener(adDataLoadListener);
			}
		}
	}

	/**
	 * Only children currently laid out in each attached RecyclerView are visited. Recycled holders
	 * pick up the vault state on their next bind through update.
	 */
	private void updateFavorites() {
		for (int i = aRecyclerViews.size() - 1; i >= 0; --i) {
			final RecyclerView view = aRecyclerViews.get(i);
			for (int n = view.getChildCount() - 1; n >= 0; --n) {
				final View child = view.getChildAt(n);
				final RecyclerView.ViewHolder holder = view.getChildViewHolder(child);
				// Ad holders have no favorite marker and are skipped.
				if (holder instanceof BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder) {
					((BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder) holder).updateFavorite();
				}
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (!AdsFactory.isAdPosition(mPageType, mSliderPosition, position)) {
			return VIEW_TYPE_RECIPE;
		}

		// Because every ad slot has its own view type, an ad holder is only reused at the same
		// position. This lets the filled flag stop a second banner from being added.
		return position;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		if (holder instanceof BaseRecipeViewHolder) {
			// Created lazily once and shared by every recipe card. The holder is read from the
			// view's tag.
			if (aOnClickListener == null) {
				aOnClickListener = v -> {
						if (aOnRecipeClickListener != null) {
							final Object tag = v.getTag();
							if (tag instanceof BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder) {
								final BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder holder1 =
										(BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder) tag;
								final int type = holder1.adapter.mPageType;
								final int slider = holder1.adapter.mSliderPosition;
								// The holder's adapter position counts ad slots, so it is mapped
								// back to a provider position before the id lookup.
								final int dataPosition = AdsFactory.mapVirtualPositionToDataPosition(
										type, slider, holder1.getAdapterPosition());

								// The recipe id comes from the provider position, while the
								// position passed on is the adapter position that still counts
								// ads.
								aOnRecipeClickListener.onRecipeClicked(aProvider.getItemId(dataPosition),
										holder1.getAdapterPosition(), aProvider.getItemIds(),
										aProvider.getTitle(), holder1.imageView,
										aAnimate);
							}
						}
					};
			}
			holder.itemView.setOnClickListener(aOnClickListener);
			// The shared click listener reads this tag to find the holder.
			holder.itemView.setTag(holder);
			final int dataPosition = AdsFactory.mapVirtualPositionToDataPosition(
					mPageType, mSliderPosition, position);

			((BaseRecipeViewHolder) holder).update(aProvider.getItem(dataPosition));
		} else if (holder instanceof BaseAdViewHolder) {
			// Rebinding an ad holder that already has a banner does nothing.
			if (!((BaseAdViewHolder) holder).filled) {
				((BaseAdViewHolder) holder).update(mPageType, mSliderPosition, position);
				((BaseAdViewHolder) holder).filled = true;
			}
		}
	}

	@Override
	public void onViewRecycled(BaseViewHolder holder) {
		// Binding null clears the image, title, rating, transition name and recipe id, and cancels
		// a pending image load.
		if (holder instanceof BaseRecipeViewHolder) {
			((BaseRecipeViewHolder) holder).update(null);
		}
	}

	@Override
	public int getItemCount() {
		// Provider count turned by AdsFactory into the count shown, ad slots included.
		return AdsFactory.getVirtualItemCountForDataCount(mPageType, mSliderPosition, aProvider.getItemCount());
	}

	@Override
	public long getItemId(int position) {
		final int dataPosition = AdsFactory.mapVirtualPositionToDataPosition(
				mPageType, mSliderPosition, position
		);

        // Ad positions map to -1 and report id 0.
        return dataPosition != -1 ? aProvider.getItemId(dataPosition) : 0;
    }

	private class ItemDecoration extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

			if (!AdsFactory.allowedToShowAds()) {
				return;
			}

			// Spacing applies only to the category, favorites and media list page types, and only
			// while ads may be shown.
			if (mPageType != AdsFactory.VIEW_TYPE_CATEGORY                 &&
					mPageType != AdsFactory.VIEW_TYPE_FAVORITES         &&
					mPageType != AdsFactory.VIEW_TYPE_MEDIA_LIST) {
				return;
			}

			// Absolute adapter position, which counts ad slots. dataPosition is its provider-side
			// counterpart.
			BaseViewHolder vh = (BaseViewHolder) parent.getChildViewHolder(view);
			int i = parent.getChildViewHolder(view).getAbsoluteAdapterPosition();

			final int dataPosition = AdsFactory.mapVirtualPositionToDataPosition(
					mPageType, mSliderPosition, i);

			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			// Spacing scales with screen density. At density 2.0, dp10 is 20px and dp7 is 14px.
			float dp10 = 10F * dm.density;
			float dp7 = 7F * dm.density;

			if (vh instanceof BaseRecipeViewHolder) {
				// only add margin to first row
				if ((dataPosition == 0 && i == 0) || (dataPosition == 1 && i == 1) ){
					top = (int) (dp7 * 2);
				}

				// Even provider positions get the 10dp gap on the left and odd ones on the right.
				if(dataPosition % 2 == 0){
					left = (int) dp10;
					right = 0;
				} else {
					left = 0;
					right = (int) dp10;
				}

				bottom = 0;
			} else if (vh instanceof BaseAdViewHolder) {
				if(i == 0){
					// The cast happens before the division. At density 2.625, dp7*2 is 36.75, cast
					// to 36, and 36/4 gives 9px.
					top = (int) (dp7 * 2) / 4;
				}
				else{
					top = 0;
				}
				// Ad slots get the 10dp gap on both sides.
				left = (int) dp10;
				right = (int) dp10;
				bottom = 0;
			}

			outRect.set(left, top, right, bottom);
		}
	}

	/**
	 * Shared base type, so the adapter can be typed over both recipe and ad holders.
	 */
	public static class BaseViewHolder extends RecyclerView.ViewHolder {

		protected BaseViewHolder(View itemView) {
			super(itemView);
		}

	}

	public static class BaseRecipeViewHolder extends
			BaseRecipeCardRecyclerAdapter.BaseViewHolder {
		protected final BaseRecipeCardRecyclerAdapter adapter;
		protected final ImageView imageView;
		protected final TextView titleView;
		protected final ImageView ratingView;
		protected final View favoriteView;
		protected String imageUrl;
		protected int recipeId;

		protected BaseRecipeViewHolder(BaseRecipeCardRecyclerAdapter adapter, View itemView) {
			super(itemView);
			this.adapter = adapter;

			View child = itemView.findViewById(R.id.image);
			// A layout may leave out the image, title, rating or favorite view, or give it another
			// type. Such a field is null and update skips it.
			imageView = child instanceof ImageView ? (ImageView) child : null;

			child = itemView.findViewById(R.id.title);
			titleView = child instanceof TextView ? (TextView) child : null;

			child = itemView.findViewById(R.id.rating);
			ratingView = child instanceof ImageView ? (ImageView) child : null;

			child = itemView.findViewById(R.id.favorite);
			if (child == null) {
				favoriteView = null;
			} else {
				favoriteView = child;
				// Toggles the vault entry for the recipe bound last. The vault observer then
				// refreshes the markers.
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FavoriteVault.toggleFavorite(view.getContext(), recipeId);
					}
				});
			}
			// onBindViewHolder replaces this listener with the adapter's shared one on every bind.
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (adapter.aOnRecipeClickListener != null) {
						final int pos = getAdapterPosition();
						adapter.aOnRecipeClickListener.onRecipeClicked(adapter.aProvider.getItemId(pos), pos,
								adapter.aProvider.getItemIds(), adapter.aProvider.getTitle(),
								imageView, adapter.aAnimate);
					}
				}
			};
			itemView.setOnClickListener(listener);
		}

		protected void update(Recipe recipe) {
			if (imageView != null) {
				final String url;
				if (recipe == null) url = null;
				else url = recipe.getImage(imageView.getContext());
				// Image work happens only when the URL changes, so rebinding the same recipe keeps
				// the loaded image.
				if (!TextUtils.equals(imageUrl, url)) {
					final Picasso picasso = Picasso.get();
					// A request can only be pending if a previous URL was set.
					if (imageUrl != null) {
						picasso.cancelRequest(imageView);
					}
					imageUrl = url;
					// A recipe without an image shows the empty-recipe drawable, and unbinding
					// with null clears the image.
					if (url == null) {
						if (recipe == null) {
							imageView.setImageDrawable(null);
						} else {
							imageView.setImageResource(R.drawable.empty_recipe_image);
						}
					} else {
						picasso.load(url).centerCrop().fit().error(R.drawable.empty_recipe_image).into(imageView);
					}
				}
				// recipeId still holds the previous id here. For example, with unique 3 and recipe
				// 42 the name becomes "3_imageView_42". Unbinding clears it.
				if (recipeId != 0 && recipe == null) {
					ViewCompat.setTransitionName(imageView, null);
				} else if (recipe != null && recipe.getId() != recipeId) {
					ViewCompat.setTransitionName(imageView, adapter.aUnique + "_imageView_"
							+ recipe.getId());
				}
			}
			if (titleView != null) {
				final String title = recipe == null ? null : recipe.getName();
				// An empty title clears the text only when text is shown, and setText is skipped
				// when the text is unchanged.
				if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(titleView.getText())) {
					titleView.setText(null);
				} else if (!TextUtils.equals(title, titleView.getText())) {
					titleView.setText(title);
				}
			}
			if (ratingView != null) {
				final int level;

				if (recipe == null) {
					level = 0;
				} else {
					level = recipe.getRating();
				}

				// The rating is shown through the drawable's level, and 0 is used when nothing is
				// bound.
				ratingView.setImageLevel(level);
			}

			// Set only after the image and transition-name steps, because they compare against the
			// old id. updateFavorite then reads the new one.
			recipeId = recipe == null ? 0 : recipe.getId();

			updateFavorite();
		}

		private void updateFavorite() {
			if (favoriteView != null) {
				favoriteView.setSelected(FavoriteVault.isFavorite(recipeId));
			}
		}
	}

	// View Holder
	public class BaseAdViewHolder extends BaseRecipeCardRecyclerAdapter.BaseViewHolder {
		/**
		 * The holder is an inner class, so update can record banners in the enclosing adapter's
		 * adViews.
		 */
		protected final BaseRecipeCardRecyclerAdapter adapter;
		/** Filled only the first time it is bound, so later rebinds do not add another banner. */
		private boolean filled;

		protected BaseAdViewHolder(BaseRecipeCardRecyclerAdapter adapter, View itemView) {
			super(itemView);

			this.adapter = adapter;
		}

		/**
		 * Only the overview slider, category and media list page types create a banner. For other
		 * types the container stays empty.
		 */
		protected void update(int pageType, int sliderPosition, int position) {
			View view = null;
			switch (pageType) {
				case AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER:
					// Slider ads wrap their width and fill the height.
					itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
					view = AdsFactory.createView(AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER, sliderPosition, position, (ViewGroup) itemView.getRootView(), null);
					break;

				case AdsFactory.VIEW_TYPE_CATEGORY:
				case AdsFactory.VIEW_TYPE_MEDIA_LIST:
					ViewGroup.LayoutParams params = itemView.getLayoutParams();

					// The margin of 19 is raw pixels and is not scaled by density.
					if (params instanceof GridLayoutManager.LayoutParams) {
						((GridLayoutManager.LayoutParams) params).bottomMargin = 19;
					}

					itemView.setLayoutParams(params);

					// When this boolean resource is true, the card elevation is removed.
					boolean isEatClubVersion = itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub);
					if(isEatClubVersion){
						itemView.setElevation(0f);
					}

					view = AdsFactory.createView(pageType, sliderPosition, position, (ViewGroup) itemView.getRootView(), null);
					break;
			}
			// A banner is attached and tracked only when AdsFactory returns an
			// AbstractBannerContainer. Otherwise the container stays empty.
			if (view instanceof AbstractBannerContainer) {
				((ViewGroup) itemView).addView(view);
				adViews.add((AbstractBannerContainer) view);
			}
		}
	}

	private static class SimpleRecipeCardRecyclerAdapter extends BaseRecipeCardRecyclerAdapter {
		private final int aViewHolderLayoutRes;

		SimpleRecipeCardRecyclerAdapter(int pageType, int sliderPosition, BaseRecipeProvider provider, int layoutId,
				int unique, boolean animate) {
			super(pageType, sliderPosition, provider, unique, animate);
			aViewHolderLayoutRes = layoutId;
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Recipe positions inflate the caller's layout, and every other view type, that is
			// each ad position, inflates the ad container.
			if (viewType == VIEW_TYPE_RECIPE) {
				return new BaseRecipeCardRecyclerAdapter.BaseRecipeViewHolder(this, LayoutInflater.from(parent.getContext())
						.inflate(aViewHolderLayoutRes, parent, false));
			} else {
				return new BaseAdViewHolder(this, LayoutInflater.from(parent.getContext())
						.inflate(R.layout.ad_cardview_container, parent, false));
			}
		}
	}

	// ads
	public void onRefreshAd() {
		// Forwards to AdsFactory every banner added so far by this adapter's ad holders.
		for (int i = 0; i < adViews.size(); i++) {
			if (adViews.get(i) != null) {
				AdsFactory.refreshAd(adViews.get(i));
			}
		}
	}

	/**
	 * Hands each tracked banner to AdsFactory for destruction. The list itself is not cleared.
	 */
	public void onDestroyAd() {
		for (int i = 0; i < adViews.size(); i++) {
			if (adViews.get(i) != null) {
				AdsFactory.destroyAd(adViews.get(i));
			}
		}
	}
}
