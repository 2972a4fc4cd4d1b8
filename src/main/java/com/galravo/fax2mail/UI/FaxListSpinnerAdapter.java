/*
 * Holds an ordered list of thumbnail entries and renders each as a gallery row with an image and a
 * delete button. Each entry pairs a downscaled RGB_565 bitmap copy with a fallback drawable
 * resource id. addItem and updateItem scale and copy the incoming bitmap before storing it, so the
 * adapter owns every stored bitmap and recycles it in remove, clear and updateItem. A delete click
 * first asks the GalleryCallBack and drops the entry only when the callback returns true. Every
 * change calls notifyDataSetChanged so the attached view redraws.
 */
package com.galravo.fax2mail.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galravo.fax2mail.R;

import java.util.Vector;

public class FaxListSpinnerAdapter extends BaseAdapter {

    /**
     * Entries in display order; the position passed to getView and to the callback indexes
     * straight into this vector.
     */
    private final Vector<GalleryObject> mFaxThumbs = new Vector<GalleryObject>();

    private final Context mContext;

    private int mImageMaxHeight = -1;

    private final GalleryCallBack mCallBack;

    /**
     * Target edge length in pixels, read from a dimension resource; createScaledBitmap divides
     * source sizes by it, so it must be positive.
     */
    private final int imageThumbSize;

    /**
     * Throws a RuntimeException when callBack is null, because every delete click calls it.
     */
    public FaxListSpinnerAdapter(final Context context, final GalleryCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
        imageThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_scaling_size);
        if (mCallBack == null) {
            throw new RuntimeException("Input: context and callBack must not be NULL");
        }
    }
    public void setImageMaxHeight(final int imageMaxHeight) {
        mImageMaxHeight = imageMaxHeight;
    }

    @Override
    public int getCount() {
        return mFaxThumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return mFaxThumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // Reuses a recycled row view when one is passed; otherwise inflates a new gallery item.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.galery_item, null);

        }
        // Descriptions count from 1, so position 0 of 3 entries is announced as item 1 of 3.
        convertView.setContentDescription(convertView.getResources()
                .getString(R.string.new_fax_item_description, position + 1, getCount()));
        final ImageView imageView = (ImageView) convertView
                .findViewById(R.id.gallery_img);
        final ImageButton deleteButton = (ImageButton) convertView
                .findViewById(R.id.gallery_btn_delete);
        deleteButton.setContentDescription(convertView.getResources()
                        .getString(R.string.new_fax_item_delete_description, position + 1, getCount()));
        // A missing or already recycled bitmap falls back to the stored resource id, so an entry
        // added with a null bitmap still shows a drawable.
        if (mFaxThumbs.get(position).bitmap != null && !mFaxThumbs.get(position).bitmap.isRecycled()) {
            imageView.setImageBitmap(mFaxThumbs.get(position).bitmap);
        } else {
            imageView.setImageResource(mFaxThumbs.get(position).resourceId);
        }

        // The tag holds the position this row was last bound to, and the click handler reads the
        // index from it.
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final int position = (Integer) v.getTag();
                // The callback has the final say; if it returns false the entry and its bitmap
                // stay.
                if (mCallBack.onItemRemove(position)){
                    remove(position);
                }
            }
        });
        return convertView;
    }


    public void addItem(final Bitmap bitmap,final int resourceId) {
        mFaxThumbs.add(new GalleryObject(createScaledBitmap(bitmap), resourceId));
        notifyDataSetChanged();
    }

    /**
     * Keeps the entry's current resource id; because it calls Vector.get first, an index outside
     * the list throws here instead of being ignored.
     */
    public void updateItem(final int index, final Bitmap bitmap) {
        updateItem(index, bitmap, mFaxThumbs.get(index).resourceId);
    }

    public void updateItem(final int index, final Bitmap bitmap,
                           final int resourceId) {
        final GalleryObject galleryObject = new GalleryObject(createScaledBitmap(bitmap), resourceId);
        // Indexes outside the list are ignored and nothing is stored or notified.
        if (index >= 0 && index < mFaxThumbs.size()) {
            // Inserting shifts the old element to index + 1, which is then removed and its bitmap
            // recycled as remove() does, so the size stays the same.
            mFaxThumbs.insertElementAt(galleryObject, index);
            final Bitmap replaced = mFaxThumbs.remove(index + 1).bitmap;
            if (replaced != null)
                replaced.recycle();
            notifyDataSetChanged();
        }
    }


    /**
     * Returns a new mutable RGB_565 copy, so recycling it later never touches the caller's bitmap.
     * The shrink factor is the larger of height and width divided by the thumbnail size, using
     * integer division. With a thumbnail size of 100, a 450x300 bitmap gives max(3, 4) = 4 and
     * becomes 112x75. A bitmap under twice the thumbnail size in both directions gives a factor of
     * 0 or 1 and is only copied. A null input returns null.
     */
    private Bitmap createScaledBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        final int inSampleSize = Math.max(bitmap.getHeight() / imageThumbSize, bitmap.getWidth() / imageThumbSize);
        if (inSampleSize > 1) {
            final int scaledWidth = bitmap.getWidth() / inSampleSize;
            final int scaledHeight = bitmap.getHeight() / inSampleSize;
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true).copy(Bitmap.Config.RGB_565, true);
        } else {
            return bitmap.copy(Bitmap.Config.RGB_565, true);
        }
    }
    /**
     * Indexes outside the list are ignored; a removed entry has its bitmap recycled.
     */
    public void remove(final int index) {
        if (index >= 0 && index < getCount()) {
            final GalleryObject galleryObject = mFaxThumbs.remove(index);
            if (galleryObject.bitmap != null) {
                galleryObject.bitmap.recycle();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removing index 0 repeatedly recycles each bitmap, and it notifies once for each entry.
     */
    public void clear() {
        while (mFaxThumbs.size() > 0) {
            remove(0);
        }
    }


    /**
     * Recycles any bitmaps still held when the adapter is garbage-collected.
     */
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Return true to let the adapter drop and recycle the entry at index.
     */
    public interface GalleryCallBack {
        boolean onItemRemove(final int index);
    }

    /**
     * Pairs a stored bitmap, which may be null, with the resource id shown when that bitmap is
     * null or recycled.
     */
    private class GalleryObject {
        final Bitmap bitmap;
        final int resourceId;

        private GalleryObject(Bitmap bitmap, int resourceId) {
            this.bitmap = bitmap;
            this.resourceId = resourceId;
        }
    }
}
