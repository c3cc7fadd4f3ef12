/*
 * Lists arbitrary objects in a RecyclerView as one text row per item, showing its toString, and
 * reports which item and position the user tapped. The list starts empty until setItems replaces
 * it and refreshes every row.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinnerAdapter<T> extends RecyclerView.Adapter<CustomSpinnerAdapter<T>.Holder> {
    private List<T> items=new ArrayList<>();

    private final LayoutInflater inflater;
    /**
     * Called with the tapped item and its adapter position.
     */
    public OnItemClickedListener<T> onItemClickedListener;

    public interface OnItemClickedListener<T> {
        void onItemClicked(T item, int position);
    }

    public CustomSpinnerAdapter(Activity ctx, OnItemClickedListener<T> onItemClickedListener) {
        this.inflater = ctx.getLayoutInflater();
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.spinner_item_custom,parent,false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txItem;

        public Holder(View itemView) {
            super(itemView);

            txItem = (TextView)itemView.findViewById(R.id.spit_txItem);
            // The row was inflated without attaching to the parent, so its root view is the item
            // view itself and the whole row receives the click.
            itemView.getRootView().setOnClickListener(this);
        }

        public void bind(T object) {
            txItem.setText(object.toString());
        }

        @Override
        public void onClick(View view) {
            // Reads the position at click time instead of caching it at bind, so it follows rows
            // that have moved.
            int position = getAdapterPosition();
            onItemClickedListener.onItemClicked(items.get(position), position);
        }
    }
}
