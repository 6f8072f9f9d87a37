package de.evlator.model;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.rezeptebase.R;

/**
 * Is basically a {@code ListView ArrayAdapter<String>}. But instead returns the layout resource
 * of each position as view type, which is inflated in {@link #onCreateViewHolder(ViewGroup, int)}.
 * The size of {@link #aLayoutRes} could be less than {@link #aTexts}. Missing or zero items will
 * use {@link #aDefaultLayoutRes} instead.
 *
 * @see #TextArrayRecyclerAdapter(CharSequence[], int) {@code TextArrayRecyclerAdapter(context.getResources().getTextArray(R.array.some_text_array), R.layout.some_layout)}
 * @see #TextArrayRecyclerAdapter(Resources, int, int, int) {@code TextArrayRecyclerAdapter(context.getResources(), R.array.some_text_array, R.array.some_layout_array, R.layout.some_layout)}
 */
public class TextArrayRecyclerAdapter extends RecyclerView.Adapter<TextArrayRecyclerAdapter.ViewHolder> {

    private final CharSequence[] aTexts;
    private final int aDefaultLayoutRes;
    private final int[] aLayoutRes;

    public TextArrayRecyclerAdapter(Resources resources, int textsRes, int layoutsRes, int defaultLayoutRes) {
        aTexts = resources.getTextArray(textsRes);
        aDefaultLayoutRes = defaultLayoutRes;

        // A layoutsRes of 0 means no per-item layouts, so every position uses the default.
        if (layoutsRes == 0) {
            aLayoutRes = null;
        } else {
            // Sized to the texts, not to the layout array; positions without a resource id get
            // defaultLayoutRes from getResourceId, positions beyond it stay 0 and use the default.
            aLayoutRes = new int [aTexts.length];
            final TypedArray resIds = resources.obtainTypedArray(layoutsRes);
            for (int i = 0, cnt = Math.min(aLayoutRes.length, resIds.length()); i < cnt; i++) {
                aLayoutRes[i] = resIds.getResourceId(i, defaultLayoutRes);
            }
            // A TypedArray has to be recycled after use.
            resIds.recycle();
        }
    }

    public TextArrayRecyclerAdapter(CharSequence[] texts, int defaultLayoutRes) {
        this(texts, defaultLayoutRes, null);
    }

    public TextArrayRecyclerAdapter(CharSequence[] texts, int defaultLayoutRes, int[] layoutsRes) {
        aTexts = texts;
        aDefaultLayoutRes = defaultLayoutRes;
        // Used as given; may be null or shorter than texts, and zero entries fall back to the
        // default.
        aLayoutRes = layoutsRes;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource id itself, so onCreateViewHolder inflates it
        // directly. E.g. layouts {A, 0} with three texts give A, default, default.
        if (aLayoutRes == null || aLayoutRes.length <= position) {
            return aDefaultLayoutRes;
        }

        final int resId = aLayoutRes[position];
        return resId == 0 ? aDefaultLayoutRes : resId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder.textView != null) {
            final CharSequence text = aTexts[position];
            // An empty text hides the view instead of showing a blank line.
            if (TextUtils.isEmpty(text)) {
                holder.textView.setVisibility(View.GONE);
            } else {
                // setText is skipped when the text is already shown.
                if (!TextUtils.equals(holder.textView.getText(), text)) {
                    holder.textView.setText(text);
                }

                holder.textView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return aTexts.length;
    }

    /*package*/ static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);

            final View txt = itemView.findViewById(R.id.text);
            // Without a TextView with id text the holder binds nothing.
            textView = txt instanceof TextView ? (TextView) txt : null;
        }
    }
}
