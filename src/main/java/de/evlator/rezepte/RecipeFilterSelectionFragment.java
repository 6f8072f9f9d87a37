/*
 * Fragment for the recipe filter drawer panel. Seekbars for preparation time, difficulty, calories
 * and rating, plus a category grid, edit one RecipeFilter. getRecipeFilter resolves that filter
 * lazily from saved state, then the arguments, then a new instance. loadViewValues copies the
 * filter into the controls. A user change runs saveViewValues (controls back into the filter,
 * result count recomputed) and then refreshViewValues (labels and reset button). The apply button
 * passes the filter to a receiver fragment looked up by tag and then closes the drawer.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver;

import de.lorvanix.eatclub.R;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.Difficulty;
import de.evlator.model.RecipeFilter;
import de.evlator.model.RecipeFilterCategoryRecyclerAdapter;

import java.util.Locale;

public class RecipeFilterSelectionFragment
	extends AbstractFragment
{

	/**
	 * Argument keys used by newInstance and read back in getRecipeFilter and the apply click
	 * handler.
	 */
	private static final String ARG_RECIPE_FILTER = "a";
	private static final String ARG_RECIPE_UPDATE_RECEIVER = "b";

	/**
	 * Saved-state key under which onSaveInstanceState stores the filter and onCreate restores it.
	 */
	private static final String STATE_RECIPE_FILTER = "pit:recipeFilter";

	/**
	 * Null until getRecipeFilter or onCreate fills it, so the other methods read it through
	 * getRecipeFilter.
	 */
	private RecipeFilter aRecipeFilter;

	private TextView aPreparationTimeLabel;
	private SeekBar aPreparationTimeSeekBar;

	/**
	 * Backs the difficulty seekbar: progress 0 means no difficulty, and progress i means
	 * aDifficultyLevels[i - 1]. It starts as Difficulty.EMPTY, so the loops and lengths below work
	 * even if the seekbar is absent.
	 */
	@NonNull
	private Difficulty[] aDifficultyLevels;
	private TextView aDifficultyLevelLabel;
	private SeekBar aDifficultyLevelSeekBar;

	private TextView aCaloriesLabel;
	private SeekBar aCaloriesSeekBar;

	private TextView aRatingLabel;
	private SeekBar aRatingSeekBar;

	private View aCategoriesAllView;
	/**
	 * Created once per fragment instance in onViewCreated and kept across view recreation, so the
	 * category selection is not rebuilt with each view.
	 */
	private RecipeFilterCategoryRecyclerAdapter aCategoryAdapter;
	/**
	 * Pushes category selection changes into the filter; registered at the end of onViewCreated
	 * and unregistered in onDestroyView.
	 */
	private AdapterDataObserver aCategoryObserver;

	private View aBtnReset;

	private TextView aResultCountLabel;

	public RecipeFilterSelectionFragment()
	{
		super();

		aDifficultyLevels = Difficulty.EMPTY;

		// Field inherited from AbstractFragment.
		aSuppressTransition = true;
	}

	/**
	 * A Bundle is attached only when at least one parameter is non-null; getRecipeFilter and the
	 * apply handler both cope with missing arguments.
	 */
	@NonNull
	static RecipeFilterSelectionFragment newInstance( @Nullable final RecipeFilter pRecipeFilter, @Nullable final String pReceiverTag )
	{
		final RecipeFilterSelectionFragment tFragment = new RecipeFilterSelectionFragment();

		if( ( pRecipeFilter != null ) || ( pReceiverTag != null ) )
		{
			final Bundle tArgs = new Bundle();
			if( pRecipeFilter != null )
			{
				tArgs.putParcelable( ARG_RECIPE_FILTER, pRecipeFilter );
			}
			if( pReceiverTag != null )
			{
				tArgs.putString( ARG_RECIPE_UPDATE_RECEIVER, pReceiverTag );
			}

			tFragment.setArguments( tArgs );
		}

		return tFragment;
	}

	/**
	 * Marks pView as selected or not, and dims an unselected view to 20% opacity.
	 */
	private static void updateSelection( final View pView, final boolean pIsSelected )
	{
		pView.setAlpha( pIsSelected ? 1f : 0.2f );
		pView.setSelected( pIsSelected );
	}

	@Override
	public void onCreate( @Nullable final Bundle pSavedInstanceState )
	{
		super.onCreate( pSavedInstanceState );

		// The class loader is set before reading, so the Bundle can unmarshal the custom
		// RecipeFilter parcelable.
		if( pSavedInstanceState != null )
		{
			pSavedInstanceState.setClassLoader( getClass().getClassLoader() );
			aRecipeFilter = pSavedInstanceState.getParcelable( STATE_RECIPE_FILTER );
		}
	}

	@Override
	public void onSaveInstanceState( @NonNull final Bundle pOutState )
	{
		super.onSaveInstanceState( pOutState );

		// Stored only once resolved; otherwise a recreated fragment resolves it again from its
		// arguments.
		if( aRecipeFilter != null )
		{
			pOutState.putParcelable( STATE_RECIPE_FILTER, aRecipeFilter );
		}
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull final LayoutInflater pInflater, @Nullable final ViewGroup pContainer, @Nullable final Bundle pSavedInstanceState )
	{
		return pInflater.inflate( R.layout.drawer_recipe_filter, pContainer, false );
	}

	@Override
	public void onViewCreated( @NonNull final View pView, @Nullable final Bundle pSavedInstanceState )
	{
		super.onViewCreated( pView, pSavedInstanceState );

		// Reacts only to user drags, so the setProgress calls in loadViewValues do not write
		// values back into the filter.
		final OnSeekBarChangeListener tSeekBarChangeListener = new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged( final SeekBar pSeekBar, final int pProgress, final boolean pFromUser )
			{
				if( pFromUser )
				{
					// Saving comes before refreshing, because refreshViewValues enables the reset
					// button from the updated filter.
					saveViewValues();

					refreshViewValues();
				}
			}

			@Override
			public void onStartTrackingTouch( final SeekBar pSeekBar )
			{
			}

			@Override
			public void onStopTrackingTouch( final SeekBar pSeekBar )
			{
			}
		};

		// Locks the activity's extra drawer on a finger down and unlocks it on up or cancel.
		// Returning false leaves the event to the seekbar, which still receives the drag.
		final View.OnTouchListener tExtraDrawerLockListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( final View pView, final MotionEvent pEvent )
			{
				switch( pEvent.getActionMasked() )
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						final AbstractCoreActivity tActivity = getCoreActivity();
						if( tActivity != null )
						{
							tActivity.lockExtra();
						}
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						final AbstractCoreActivity tActivity = getCoreActivity();
						if( tActivity != null )
						{
							tActivity.unlockExtra();
						}
						break;
					}
				}

				return false;
			}
		};

		View tView = pView.findViewById( R.id.recipe_filter_result_count );
		if( tView instanceof TextView )
		{
			aResultCountLabel = (TextView)tView;
		}

		tView = pView.findViewById( R.id.btn_reset );
		if( tView != null )
		{
			aBtnReset = tView;
			aBtnReset.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( final View pView )
				{
					// Reset empties the filter in place, pushes the cleared values into the
					// controls, then updates the labels and the reset button.
					getRecipeFilter().clear();

					loadViewValues();

					refreshViewValues();
				}
			} );
		}

		tView = pView.findViewById( R.id.btn_apply );
		if( tView != null )
		{
			tView.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( final View pView )
				{
					// Delivery is skipped when there are no arguments, no receiver tag, no
					// fragment manager, or no matching fragment implementing the receiver
					// interface. The drawer is closed in every case.
					final Bundle tArguments = getArguments();
					if( tArguments != null )
					{
						final String tReceiverTag = tArguments.getString( ARG_RECIPE_UPDATE_RECEIVER );
						if( tReceiverTag != null )
						{
							final FragmentManager tFragmentManager = getFragmentManager();
							if( tFragmentManager != null )
							{
								final Fragment tReceiver = tFragmentManager.findFragmentByTag( tReceiverTag );
								if( tReceiver instanceof RecipeFilter.OnRecipeFilterChangedReceiver )
								{
									( (RecipeFilter.OnRecipeFilterChangedReceiver)tReceiver ).onRecipeFilterChanged( getRecipeFilter() );
								}
							}
						}
					}

					// Closing is posted to the view's queue, so it runs after the current click
					// handling has returned.
					pView.post( new Runnable()
					{
						@Override
						public void run()
						{
							final AbstractCoreActivity tActivity = getCoreActivity();
							if( tActivity != null )
							{
								tActivity.closeExtraDrawer();
							}
						}
					} );
				}
			} );
		}

		tView = pView.findViewById( R.id.recipe_filter_preparation_time_label );
		if( tView instanceof TextView )
		{
			aPreparationTimeLabel = (TextView)tView;
		}

		tView = pView.findViewById( R.id.recipe_filter_preparation_time_seekbar );
		if( tView instanceof SeekBar )
		{
			aPreparationTimeSeekBar = (SeekBar)tView;
			aPreparationTimeSeekBar.setOnSeekBarChangeListener( tSeekBarChangeListener );
			aPreparationTimeSeekBar.setOnTouchListener( tExtraDrawerLockListener );
		}

		tView = pView.findViewById( R.id.recipe_filter_difficulty_level_label );
		if( tView instanceof TextView )
		{
			aDifficultyLevelLabel = (TextView)tView;
		}

		tView = pView.findViewById( R.id.recipe_filter_difficulty_level_seekbar );
		if( tView instanceof SeekBar )
		{
			// Difficulties are loaded only when the seekbar exists. The max equals the number of
			// levels, so with three levels the bar has positions 0 to 3, and position 0 means any
			// difficulty.
			aDifficultyLevels = DatabaseHelper.getInstance().getAllDifficulties();

			aDifficultyLevelSeekBar = (SeekBar)tView;
			aDifficultyLevelSeekBar.setOnSeekBarChangeListener( tSeekBarChangeListener );
			aDifficultyLevelSeekBar.setMax( aDifficultyLevels.length );
			aDifficultyLevelSeekBar.setOnTouchListener( tExtraDrawerLockListener );
		}

		tView = pView.findViewById( R.id.recipe_filter_calories_label );
		if( tView instanceof TextView )
		{
			aCaloriesLabel = (TextView)tView;
		}

		tView = pView.findViewById( R.id.recipe_filter_calories_seekbar );
		if( tView instanceof SeekBar )
		{
			aCaloriesSeekBar = (SeekBar)tView;
			aCaloriesSeekBar.setOnSeekBarChangeListener( tSeekBarChangeListener );
			aCaloriesSeekBar.setOnTouchListener( tExtraDrawerLockListener );
		}

		tView = pView.findViewById( R.id.recipe_filter_rating_label );
		if( tView instanceof TextView )
		{
			aRatingLabel = (TextView)tView;
		}

		tView = pView.findViewById( R.id.recipe_filter_rating_seekbar );
		if( tView instanceof SeekBar )
		{
			aRatingSeekBar = (SeekBar)tView;
			aRatingSeekBar.setOnSeekBarChangeListener( tSeekBarChangeListener );
			aRatingSeekBar.setOnTouchListener( tExtraDrawerLockListener );
		}

		// The adapter and observer survive onDestroyView, so a recreated view reuses the same
		// adapter and keeps its selection.
		if( aCategoryAdapter == null )
		{
			aCategoryAdapter = new RecipeFilterCategoryRecyclerAdapter( false, true );
			aCategoryObserver = new RecyclerView.AdapterDataObserver()
			{
				@Override
				public void onChanged()
				{
					if( aCategoriesAllView != null )
					{
						// The "all" button shows as selected exactly when no category is selected.
						updateSelection( aCategoriesAllView, ! aCategoryAdapter.hasSelection() );
					}

					saveViewValues();

					refreshViewValues();
				}
			};
		}

		tView = pView.findViewById( R.id.recyclerView );
		if( tView instanceof RecyclerView )
		{
			final RecyclerView tGridView = (RecyclerView)tView;
			tGridView.setAdapter( aCategoryAdapter );
			tGridView.setNestedScrollingEnabled( false );
		}
		// Tapping "all" clears the adapter selection, and the observer then updates the filter and
		// this button.
		aCategoriesAllView = pView.findViewById( R.id.btn_categories_all );
		if( aCategoriesAllView != null )
		{
			aCategoriesAllView.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( final View pView )
				{
					aCategoryAdapter.clearSelection();
				}
			} );
			updateSelection( aCategoriesAllView, ! aCategoryAdapter.hasSelection() );
		}

		// Controls are loaded before the observer is registered, so any adapter notifications
		// raised while the stored categories are applied do not trigger a save.
		loadViewValues();

		aCategoryAdapter.registerAdapterDataObserver( aCategoryObserver );

		refreshViewValues();
	}

	/**
	 * Resolution order: the existing field (possibly restored in onCreate), then the
	 * ARG_RECIPE_FILTER argument, then a new empty filter. Keywords are removed from a filter
	 * taken from the arguments. This matters because the result count is shown only for a filter
	 * without keywords.
	 */
	@NonNull
	private RecipeFilter getRecipeFilter()
	{
		if( aRecipeFilter == null )
		{
			final Bundle tArguments = getArguments();
			if( tArguments != null )
			{
				aRecipeFilter = tArguments.getParcelable( ARG_RECIPE_FILTER );
			}

			if( aRecipeFilter == null )
			{
				aRecipeFilter = new RecipeFilter();
			}
			else
			{
				aRecipeFilter.setKeywords( null );
			}
		}

		return aRecipeFilter;
	}

	/**
	 * Copies the filter into every control that exists and then updates the result count label. It
	 * does not update the text labels, so callers follow it with refreshViewValues.
	 */
	private void loadViewValues()
	{
		final RecipeFilter tFilter = getRecipeFilter();

		if( aPreparationTimeSeekBar != null )
		{
			// Minutes are divided by 15 and capped at 3: a maximum of 30 gives position 2, 60
			// gives 4 and is capped to 3, and 0 or a negative value gives position 0.
			aPreparationTimeSeekBar.setProgress( Math.min( Math.max( 0, tFilter.getPreparationTimeMaximum() ) / 15, 3 ) );
		}

		if( aDifficultyLevelSeekBar != null )
		{
			int i;
			// Linear search for the filter's difficulty id. Position i + 1 is used because
			// position 0 is reserved for "any".
			for( i = 0; i < aDifficultyLevels.length; i++ )
			{
				if( aDifficultyLevels[i].getId() == tFilter.getDifficultyId() )
				{
					aDifficultyLevelSeekBar.setProgress( i + 1 );
					break;
				}
			}
			// The loop ran to the end without a match (for example, id 0), so the seekbar falls
			// back to "any".
			if( i == aDifficultyLevels.length )
			{
				aDifficultyLevelSeekBar.setProgress( 0 );
			}
		}

		if( aCaloriesSeekBar != null )
		{
			// Hundreds of kcal, capped at 9: a maximum of 450 gives position 4, and 0 or a
			// negative value gives 0.
			aCaloriesSeekBar.setProgress( Math.min( 9, Math.max( 0, tFilter.getCaloriesMaximum() ) / 100 ) );
		}

		if( aRatingSeekBar != null )
		{
			// The stored rating is halved into stars: 7 gives position 3, and 10 or more gives 5.
			aRatingSeekBar.setProgress( Math.min( 10, Math.max( 0, tFilter.getRatingMinimum() ) ) / 2 );
		}

		if( aCategoryAdapter != null )
		{
			// With stored categories, each adapter row is selected or deselected by its item id.
			// Otherwise the whole selection is cleared.
			if( tFilter.getCategoryCount() > 0 )
			{
				for( int i = aCategoryAdapter.getItemCount() - 1; i >= 0; --i )
				{
					aCategoryAdapter.setSelected( i, tFilter.hasCategory( (int)aCategoryAdapter.getItemId( i ) ) );
				}
			}
			else
			{
				aCategoryAdapter.clearSelection();
			}
		}

		if( aCategoriesAllView != null )
		{
			updateSelection( aCategoriesAllView, tFilter.getCategoryCount() == 0 );
		}

		if( aResultCountLabel != null )
		{
			final RecipeFilter tRecipeFilter = getRecipeFilter();

			// A filter with keywords gets no count and the label is emptied.
			if( tRecipeFilter.getKeywords() == null )
			{
				int tCount = DatabaseHelper.getInstance().getRecipeIdCount( tRecipeFilter );

				final StringBuilder tResultCountString = new StringBuilder();
				if( tCount == 1 )
				{
					tResultCountString.append( "1 Ergebnis" );
				}
				else if( tCount == 0 )
				{
					tResultCountString.append( "0 Ergebnisse" );
				}
				else
				{
					// Groups thousands with dots, working from the lowest group up: 1234567
					// inserts ".567", then ".234", then "1", giving "1.234.567 Ergebnisse". The
					// %03d keeps inner groups padded, so 1005 becomes "1.005". A negative count
					// skips the loop and leaves only the suffix.
					while( tCount > 0 )
					{
						if( tCount >= 1000 )
						{
							tResultCountString.insert( 0, String.format( Locale.GERMAN, ".%03d", tCount % 1000 ) );
						}
						else
						{
							tResultCountString.insert( 0, tCount );
						}
						tCount /= 1000;
					}

					tResultCountString.append( " Ergebnisse" );
				}

				aResultCountLabel.setText( tResultCountString );
			}
			else
			{
				aResultCountLabel.setText( null );
			}
		}
	}

	/**
	 * Writes the control positions into the filter, the reverse of loadViewValues, and then
	 * recomputes the result count in the same way. A value of 0 written for a control is shown as
	 * "egal" by refreshViewValues.
	 */
	private void saveViewValues()
	{
		final RecipeFilter tFilter = getRecipeFilter();

		if( aPreparationTimeSeekBar != null )
		{
			// Positions map to 15, 30 and 60 minutes. Position 0, or any other value, stores 0.
			switch( aPreparationTimeSeekBar.getProgress() )
			{
				case 1:
				{
					tFilter.setPreparationTimeMaximum( 15 );
					break;
				}

				case 2:
				{
					tFilter.setPreparationTimeMaximum( 30 );
					break;
				}

				case 3:
				{
					tFilter.setPreparationTimeMaximum( 60 );
					break;
				}

				default:
				{
					tFilter.setPreparationTimeMaximum( 0 );
					break;
				}
			}
		}

		if( aDifficultyLevelSeekBar != null )
		{
			final int tProgress = aDifficultyLevelSeekBar.getProgress();
			if( tProgress == 0 )
			{
				tFilter.setDifficultyId( 0 );
			}
			else
			{
				// tProgress is at most the seekbar max, which is aDifficultyLevels.length, so the
				// index stays in range.
				tFilter.setDifficultyId( aDifficultyLevels[tProgress - 1].getId() );
			}
		}

		if( aCaloriesSeekBar != null )
		{
			// Position 4 stores 400 kcal; the clamp keeps the value between 0 and 900.
			tFilter.setCaloriesMaximum( Math.min( 9, Math.max( 0, aCaloriesSeekBar.getProgress() ) ) * 100 );
		}

		if( aRatingSeekBar != null )
		{
			// Stars are doubled for storage: position 3 stores 6, matching the halving in
			// loadViewValues.
			tFilter.setRatingMinimum( Math.min( 5, Math.max( 0, aRatingSeekBar.getProgress() ) ) * 2 );
		}

		if( aCategoryAdapter != null )
		{
			// Categories are rebuilt from the adapter's current selection rather than merged, so
			// deselected ids are removed as well.
			tFilter.clearCategories();
			for( int i = aCategoryAdapter.getSelectionCount() - 1; i >= 0; --i )
			{
				tFilter.addCategory( aCategoryAdapter.getSelectionId( i ) );
			}
		}

		if( aResultCountLabel != null )
		{
			final RecipeFilter tRecipeFilter = getRecipeFilter();

			if( tRecipeFilter.getKeywords() == null )
			{
				int tCount = DatabaseHelper.getInstance().getRecipeIdCount( tRecipeFilter );

				final StringBuilder tResultCountString = new StringBuilder();
				if( tCount == 1 )
				{
					tResultCountString.append( "1 Ergebnis" );
				}
				else if( tCount == 0 )
				{
					tResultCountString.append( "0 Ergebnisse" );
				}
				else
				{
					while( tCount > 0 )
					{
						if( tCount >= 1000 )
						{
							tResultCountString.insert( 0, String.format( Locale.GERMAN, ".%03d", tCount % 1000 ) );
						}
						else
						{
							tResultCountString.insert( 0, tCount );
						}
						tCount /= 1000;
					}

					tResultCountString.append( " Ergebnisse" );
				}

				aResultCountLabel.setText( tResultCountString );
			}
			else
			{
				aResultCountLabel.setText( null );
			}
		}
	}

	/**
	 * Label texts come from the seekbar positions, not the filter, so they follow a drag directly.
	 * Each label is set only when its text changes.
	 */
	private void refreshViewValues()
	{
		if( ( aPreparationTimeLabel != null ) && ( aPreparationTimeSeekBar != null ) )
		{
			String tPreparationTimeText = "Zubereitungszeit: egal";
			switch( aPreparationTimeSeekBar.getProgress() )
			{
				case 1:
				{
					tPreparationTimeText = "Zubereitungszeit: max. 15 Minuten";
					break;
				}

				case 2:
				{
					tPreparationTimeText = "Zubereitungszeit: max. 30 Minuten";
					break;
				}

				case 3:
				{
					tPreparationTimeText = "Zubereitungszeit: max. 60 Minuten";
					break;
				}
			}

			if( ! TextUtils.equals( aPreparationTimeLabel.getText(), tPreparationTimeText ) )
			{
				aPreparationTimeLabel.setText( tPreparationTimeText );
			}
		}

		if( ( aDifficultyLevelLabel != null ) && ( aDifficultyLevelSeekBar != null ) )
		{
			String tDifficultyLevelText = "Schwierigkeitsgrad: egal";

			final int tProgress = aDifficultyLevelSeekBar.getProgress();
			if( tProgress == 0 )
			{
				tDifficultyLevelText = "Schwierigkeitsgrad: egal";
			}
			else
			{
				// A position of at least 1 indexes the same array that set the seekbar max in
				// onViewCreated.
				tDifficultyLevelText = "Schwierigkeitsgrad: " + aDifficultyLevels[tProgress - 1].getShortName();
			}

			if( ! TextUtils.equals( aDifficultyLevelLabel.getText(), tDifficultyLevelText ) )
			{
				aDifficultyLevelLabel.setText( tDifficultyLevelText );
			}
		}

		if( ( aCaloriesLabel != null ) && ( aCaloriesSeekBar != null ) )
		{
			String tCaloriesText = "Kalorien pro Portion: egal";
			switch( aCaloriesSeekBar.getProgress() )
			{
				case 1:
				{
					tCaloriesText = "Kalorien pro Portion: max. 100kcal";
					break;
				}

				case 2:
				{
					tCaloriesText = "Kalorien pro Portion: max. 200kcal";
					break;
				}

				case 3:
				{
					tCaloriesText = "Kalorien pro Portion: max. 300kcal";
					break;
				}

				case 4:
				{
					tCaloriesText = "Kalorien pro Portion: max. 400kcal";
					break;
				}

				case 5:
				{
					tCaloriesText = "Kalorien pro Portion: max. 500kcal";
					break;
				}

				case 6:
				{
					tCaloriesText = "Kalorien pro Portion: max. 600kcal";
					break;
				}

				case 7:
				{
					tCaloriesText = "Kalorien pro Portion: max. 700kcal";
					break;
				}

				case 8:
				{
					tCaloriesText = "Kalorien pro Portion: max. 800kcal";
					break;
				}

				case 9:
				{
					tCaloriesText = "Kalorien pro Portion: max. 900kcal";
					break;
				}
			}

			if( ! TextUtils.equals( aCaloriesLabel.getText(), tCaloriesText ) )
			{
				aCaloriesLabel.setText( tCaloriesText );
			}
		}

		if( ( aRatingLabel != null ) && ( aRatingSeekBar != null ) )
		{
			String tRatingText = "Bewertung: egal";
			switch( aRatingSeekBar.getProgress() )
			{
				case 1:
				{
					tRatingText = "Bewertung: ab 1 Stern";
					break;
				}

				case 2:
				{
					tRatingText = "Bewertung: ab 2 Sterne";
					break;
				}

				case 3:
				{
					tRatingText = "Bewertung: ab 3 Sterne";
					break;
				}

				case 4:
				{
					tRatingText = "Bewertung: ab 4 Sterne";
					break;
				}

				case 5:
				{
					// Position 5 is the top of the scale, so this text has no "ab".
					tRatingText = "Bewertung: 5 Sterne";
					break;
				}
			}

			if( ! TextUtils.equals( aRatingLabel.getText(), tRatingText ) )
			{
				aRatingLabel.setText( tRatingText );
			}
		}

		if( aBtnReset != null )
		{
			// Reset is enabled only while the filter holds some restriction.
			aBtnReset.setEnabled( ! getRecipeFilter().isEmpty() );
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// View references are dropped here, and every method that uses them checks them for null
		// first.
		aPreparationTimeLabel = null;
		aPreparationTimeSeekBar = null;

		aDifficultyLevelLabel = null;
		aDifficultyLevelSeekBar = null;

		aCaloriesLabel = null;
		aCaloriesSeekBar = null;

		aRatingLabel = null;
		aRatingSeekBar = null;

		aCategoriesAllView = null;

		aBtnReset = null;

		aResultCountLabel = null;

		if( aCategoryAdapter != null )
		{
			// Pairs with the registration in onViewCreated, so the kept adapter has the observer
			// registered only once after the view is recreated.
			aCategoryAdapter.unregisterAdapterDataObserver( aCategoryObserver );
		}
	}

	/**
	 * Always returns null, so this fragment names no shared transition element.
	 */
	@Nullable
	@Override
	public String getTransitionMainName()
	{
		return null;
	}

}
