package com.sytavia.photoclean;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of image thumbnails in the RecyclerView.
 * Handles thumbnail loading with Glide, selection highlighting, and click events.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    private List<MainActivity.ImageEntry> images;
    private OnThumbnailClickListener listener;
    /**
     * NO_POSITION matches no position, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Callback interface for when a thumbnail is clicked.
     */
    public interface OnThumbnailClickListener {
        /**
         * Called when a thumbnail is clicked.
         * @param position The position of the clicked thumbnail
         */
        void onThumbnailClick(int position);
    }

    /**
     * Creates a new ThumbnailAdapter with a click listener.
     * @param listener Callback for thumbnail click events
     */
    public ThumbnailAdapter(OnThumbnailClickListener listener) {
        // Starts empty so getItemCount returns 0 before the first setImages.
        this.images = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Updates the list of images displayed in the adapter.
     * @param images New list of ImageEntry objects
     */
    public void setImages(List<MainActivity.ImageEntry> images) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up here without any notify call.
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Sets the selected position for highlighting.
     * @param position The position to highlight
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // A full rebind refreshes both the previously highlighted item and the new one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        if (position < images.size()) {
            MainActivity.ImageEntry image = images.get(position);
            
            // Load thumbnail with Glide
            Glide.with(holder.imageView.getContext())
                    .load(new File(image.path))
                    .centerCrop()
                    .override(120, 120)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(holder.imageView);

            // Highlight selected item
            if (position == selectedPosition) {
                holder.imageView.setAlpha(1.0f);
                holder.imageView.setBackgroundResource(R.drawable.thumbnail_selected);
            } else {
                holder.imageView.setAlpha(0.6f);
                // Both branches set alpha and background because recycled holders keep whatever
                // the previous item left on them.
                holder.imageView.setBackgroundResource(0);
            }

            // Set click listener with position check
            holder.itemView.setOnClickListener(v -> {
                // Uses the position captured at bind time; the size check stops a stale click from
                // reaching the listener after setImages installs a shorter list.
                if (listener != null && position < images.size()) {
                    listener.onThumbnailClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * ViewHolder for thumbnail items in the RecyclerView.
     */
    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.ivThumbnail);
        }
    }
}
