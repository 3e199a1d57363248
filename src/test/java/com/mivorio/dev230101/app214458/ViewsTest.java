/*
 * Robolectric tests that check four pieces of app wiring: a DetachingRecyclerView loses its
 * adapter once it is removed from a window, Glide comes up preferring ARGB_8888 decoding,
 * SlidingPanel reads its duration from an XML attribute or falls back to a default, and
 * SoundboardIntentReceiver is declared and handles an intent. The tests share no state, and
 * private members are reached by reflection because they have no getters.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // One item is enough so the adapter has something to bind, and the view types and binding
        // are otherwise irrelevant.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // The recycler is added to a root inside the activity's content view, so it is attached to
        // a window; the later removeView then runs the detach path.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        // This confirms the adapter survives attachment, so a null afterwards can only come from
        // the detach.
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on its first call, and that is when modules are applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 decodes RGB_565 unless a module asks otherwise; the format has no public getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void slidingPanelTakesItsDurationFromXml() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // One panel gets an explicit 500, and the other gets no attribute, so its 300 must be the
        // constructor's default.
        SlidingPanel given = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(500, duration.get(given));
        assertEquals(300, duration.get(unset));
    }

    @Test
    public void soundboardIntentReceiverIsRegistered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This throws NameNotFoundException when the receiver is not declared, which fails the
        // test through the throws clause instead of an assertion.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, SoundboardIntentReceiver.class), 0);
        // There is no assertion, so the test passes as long as onReceive returns for an arbitrary
        // action without throwing.
        new SoundboardIntentReceiver().onReceive(app, new Intent("any"));
    }
}
