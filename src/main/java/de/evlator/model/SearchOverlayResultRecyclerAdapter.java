/*
 * Supplies the rows of a search suggestion list. setKeywords starts an asynchronous Filter that
 * reads matching search history and keyword suggestions from DatabaseHelper, and publishResults
 * swaps in the new SearchResult and refreshes the list. Outside the EatClub UI flag, a separator
 * row sits before the results, so the item count, view type and bind position are each shifted by
 * one. The aAcceptResult flag is set by setKeywords and cleared by clear, so a filter run that
 * finishes after clear is discarded. Tapping a result row hands that row's text to the registered
 * listener.
 */
package de.evlator.model;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.data.DatabaseHelper;
import de.evlator.rezepte.ContextProvider;
import de.evlator.rezeptebase.R;
import de.evlator.util.Array;

public class SearchOverlayResultRecyclerAdapter extends RecyclerView.Adapter<SearchOverlayResultRecyclerAdapter.ViewHolder> {

    /**
     * Created lazily by getFilter and reused for every later setKeywords call, so runs go through
     * one Filter instance.
     */
    private Filter aSearchFilter;
    /**
     * Latest published result. It is null before the first publish and after clear, and
     * getItemCount then returns 0, so onBindViewHolder is never reached with a null result.
     */
    private SearchResult aResult;
    private OnKeywordsClickedListener aOnKeywordsClickedListener;
    /**
     * Gate checked in publishResults: true from setKeywords until clear, so a result that arrives
     * after clear cannot refill the list.
     */
    private boolean aAcceptResult;

    @Override
    public int getItemCount() {
        // In the EatClub UI the row count equals the result count. Otherwise one row is added for
        // the separator, so 3 texts give 4 rows, and an empty result gives 0 rows rather than a
        // lone separator.
        final boolean lIsEatClubUi = ContextProvider.getAnyContext().getResources().getBoolean(R.bool.uiVersionEatClub);

        if (lIsEatClubUi) {
            return aResult != null
                    ? aResult.count
                    : 0;
        } else {
            // one extra row for the leading separator
            return aResult != null && aResult.count > 0
                    ? aResult.count + 1
                    : 0;
        }
    }

    @Override
    public int getItemViewType(final int pPosition) {
        // View type 1 marks the separator, which onCreateViewHolder inflates from the separator
        // layout; every other row is type 0.
        final boolean lIsEatClubUi = ContextProvider.getAnyContext().getResources().getBoolean(R.bool.uiVersionEatClub);

        if (lIsEatClubUi)
            return 0;

        // outside the EatClub UI the first row is a separator
        if (pPosition == 0)
            return 1;

        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup pParent, final int pViewType) {
        final LayoutInflater lInflater = LayoutInflater.from(pParent.getContext());
        if (pViewType == 1) {
            return new ViewHolder(lInflater.inflate(R.layout.overlay_search_separator, pParent, false));
        } else {
            final ViewHolder holder = new ViewHolder(lInflater.inflate(R.layout.overlay_search_item, pParent, false));

            // The listener is attached once per holder and reads holder.text when tapped, so it
            // always reports the text the holder was last bound with. The null check covers a
            // holder bound with null text.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    if (aOnKeywordsClickedListener != null && holder.text != null)
                        aOnKeywordsClickedListener.onKeywordsClicked(holder.text);
                }
            });

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder pHolder, final int pPosition) {
        final boolean lIsEatClubUi = ContextProvider.getAnyContext().getResources().getBoolean(R.bool.uiVersionEatClub);

        // Maps the adapter position to an index into texts: row 1 becomes texts[0]. Position 0 is
        // the separator and stays at 0; that holder has no click listener, so the text bound to it
        // is never reported.
        int lPosition = pPosition;

        // skip the separator row
        if (!lIsEatClubUi) {
            if (lPosition > 0)
                lPosition--;
        }

        // History entries fill the front of texts, so an index below historyCount gets the history
        // icon. For example, with historyCount 2, indexes 0 and 1 show the restore icon and index
        // 2 shows the search icon.
        pHolder.update(aResult.texts[lPosition], lPosition < aResult.historyCount);
    }

    public void setOnKeywordsClickedListener(final OnKeywordsClickedListener pOnKeywordsClickedListener) {
        aOnKeywordsClickedListener = pOnKeywordsClickedListener;
    }

    /**
     * Queries the database directly, so the answer does not depend on whether a result has been
     * published.
     */
    public boolean hasHistory() {
        return DatabaseHelper.getInstance().getSearchHistoryLast().length > 0;
    }

    /**
     * Re-opens the gate before filtering. An empty string makes the filter return recent history
     * only.
     */
    public void setKeywords(final String pKeywords) {
        aAcceptResult = true;
        getFilter().filter(pKeywords);
    }

    private Filter getFilter() {
        if (aSearchFilter == null) {
            aSearchFilter = new SearchResultFilter();
        }
        return aSearchFilter;
    }

    /**
     * Closing the gate first makes any filter run still in flight drop its result instead of
     * undoing this clear.
     */
    public void clear() {
        aAcceptResult = false;
        aResult = null;
        notifyDataSetChanged();
    }

    /**
     * Views are looked up by id. A view that is missing or has another type stays null and is
     * skipped in update, which lets the same holder serve the separator layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;

        private String text;

        private ViewHolder(final View pView) {
            super(pView);

            final View lImageView = pView.findViewById(R.id.icon);
            imageView = lImageView instanceof ImageView ? (ImageView) lImageView : null;

            final View lTextView = pView.findViewById(R.id.text);
            textView = lTextView instanceof TextView ? (TextView) lTextView : null;
        }

        /**
         * Empty text hides the text view with INVISIBLE, so the row keeps its height. setText is
         * skipped when the text is unchanged.
         */
        private void update(final String pText, final boolean pIsHistory) {
            if (textView != null) {
                if (TextUtils.isEmpty(pText)) {
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    if (!TextUtils.equals(pText, textView.getText()))
                        textView.setText(pText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            if (imageView != null) {
                if (pIsHistory)
                    imageView.setImageResource(R.drawable.ic_restore);
                else
                    imageView.setImageResource(R.drawable.ic_search);
            }
            text = pText;
        }
    }

    private class SearchResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence pCharSequence) {
            final SearchResult lResult = new SearchResult();
            final Array<String> lArray = new Array<>();

            if (TextUtils.isEmpty(pCharSequence)) {

                final String[] lLast = DatabaseHelper.getInstance().getSearchHistoryLast();

                lArray.push(lLast);

                lResult.historyCount = lResult.count = lArray.size();

            } else {

                final String[] lHistory = DatabaseHelper.getInstance().getSearchHistory(pCharSequence.toString());
                lArray.push(lHistory);
                lResult.historyCount = lArray.size();

                final String[] lKeywords = DatabaseHelper.getInstance().getSearchKeywords(pCharSequence.toString());
                lArray.push(lKeywords);

                lResult.count = lArray.size();
            }

            // The array is sized to count, so texts holds exactly the rows getItemCount reports.
            lResult.texts = lArray.toArray(new String[lResult.count]);

            final FilterResults lFilterResults = new FilterResults();
            lFilterResults.values = lResult;
            lFilterResults.count = lResult.count;
            return lFilterResults;
        }

        @Override
        protected void publishResults(final CharSequence pCharSequence, final FilterResults pFilterResults) {
            // Filter calls this on the main thread, so aResult is only replaced there.
            if (aAcceptResult) {
                aResult = (SearchResult) pFilterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Plain holder for one filter run: texts in display order, their total count, and how many
     * leading entries come from history.
     */
    private static class SearchResult {
        String[] texts;
        int count;
        int historyCount;
    }

    public interface OnKeywordsClickedListener {
        void onKeywordsClicked(final String pText);
    }
}
