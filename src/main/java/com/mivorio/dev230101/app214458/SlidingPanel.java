/*
 * A LinearLayout whose constructor reads a duration from the SlidingPanel style attributes and
 * loads the fade animation resource. It also keeps a listener that makes the panel GONE when an
 * animation it is attached to finishes. SavedState carries one int through a Parcel, with the
 * superclass state written first.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Loaded once by the constructor from the fade animation resource.
	 */
	private Animation fadeAnimation = null;
	/**
	 * The constructor replaces this initial value with the attribute value, or with 300 if the
	 * attribute is absent.
	 */
	private int duration = 300;
	private boolean expanded = false;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// Reads the SlidingPanel duration attribute; 300 is used when it is absent.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		
		// The TypedArray goes back to a shared pool, so every attribute must be read before this
		// call.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so the panel stops taking layout space, but only once the
	 * animation ends. Until then it stays visible while it animates.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};
    
    static class SavedState extends BaseSavedState {
        int saved;

        /**
         * Must read in the same order that writeToParcel writes: first the superclass state, then
         * the int.
         */
        private SavedState(Parcel in) {
            super(in);
            saved = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(saved);
        }

        /**
         * Parcelable needs this static field to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
