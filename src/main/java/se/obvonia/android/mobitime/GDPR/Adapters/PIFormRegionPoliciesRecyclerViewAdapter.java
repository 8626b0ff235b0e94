/*
 * Shows each ResourceAgreement as one tappable row whose text is the agreement's regionName joined
 * with a fixed suffix and underlined through Html. Rows are inflated from
 * personalinfoagreementrow. A click on a row's root view is reported as its adapter position to
 * the one ItemClickListener set through setClickListener, and the host maps that position back to
 * the same list.
 */
package se.obvonia.android.mobitime.GDPR.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;

public class PIFormRegionPoliciesRecyclerViewAdapter extends RecyclerView.Adapter<PIFormRegionPoliciesRecyclerViewAdapter.ViewHolder> {
        private List<ResourceAgreement> mData;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;
        /**
         * Same suffix for every row; the host passes it once at construction.
         */
        private String typeString;

        public PIFormRegionPoliciesRecyclerViewAdapter(Context context, List<ResourceAgreement> data, String string) {
            mInflater = LayoutInflater.from(context);
            this.mData = data;
            this.typeString = string;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = mInflater.inflate(R.layout.personalinfoagreementrow, parent, false);
            ViewHolder holder =  new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String region = mData.get(position).regionName;
            // For regionName "North" and typeString "policy" the markup is <u>North - policy</u>,
            // which shows as underlined text.
            holder.myTextView.setText(Html.fromHtml(String.format("<u>%1$s - %2$s</u>", region, typeString)));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView simply shows no rows.
            return mData == null ? 0 : mData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView myTextView;

            ViewHolder(View itemView) {
                super(itemView);
                myTextView = itemView.findViewById(R.id.tvRegion);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Clicks before a listener is set are dropped. The position is passed as
                // RecyclerView reports it and can be NO_POSITION when the holder is no longer
                // bound.
                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        // convenience method for getting data at click position
        ResourceAgreement getItem(int id) {
            return mData.get(id);
        }

        // allows clicks events to be caught
        public void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }
    }
