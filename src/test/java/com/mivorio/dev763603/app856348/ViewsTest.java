/*
 * Checks three view and library pieces in isolation. AspectRatioImageView must size itself to its
 * drawable's ratio and respect a cap set by an ancestor. DetachingRecyclerView must drop its
 * adapter and recycle its rows once it leaves the window. Glide must pick up its configured decode
 * format when first built.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The 200 x 100 bitmap gives the drawable a 2:1 ratio. The cap attributes are added only when
     * ratioView is given.
     */
    private static AspectRatioImageView imageView(Context context, String fill, String ratioView, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFill, fill);
        if (ratioView != null) {
            builder.addAttribute(R.attr.aspectRatioView, ratioView).addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioAndIsCappedByItsAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView wide = imageView(context, "width", null, null);
        // Width is fixed at 300 and height may go up to 1000, so with width fill the height is 300
        // * 100 / 200 = 150.
        wide.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals(150, wide.getMeasuredHeight());

        // Fit inside both, with half of a 400 px wide ancestor as the cap: 200 x 100.
        FrameLayout ancestor = new FrameLayout(context);
        // The id must match the "@id/music_controls" named in the attributes, so that the view
        // finds this ancestor.
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = imageView(context, "width|height", "@id/music_controls", "0.5");
        ancestor.addView(capped);
        capped.measure(exactly(400), exactly(400));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterAndRecyclesItsRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the anonymous adapter can increment the count.
        final int[] recycled = {0};
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                recycled[0]++;
            }
        };
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Once setContentView lays the list out, all three rows exist under child 0.
        assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());

        // Replacing the content detaches the list. The adapter must then be null, all three
        // holders recycled and no rows left.
        activity.setContentView(new FrameLayout(activity));
        assertNull(list.getAdapter());
        assertEquals(3, recycled[0]);
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        // Glide.get builds the shared instance on its first call.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private, so it is read by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
