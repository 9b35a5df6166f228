package com.belbelix.avocarrotsdk.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.belbelix.avocarrotsdk.Belbelix;

/**
 * A dialog where the reward views appear
 *
 */
public class RewardDialog extends Dialog {
	
	public RewardDialog(Context context, int themeResId) {
		super(context, themeResId);
			
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
	}

	@Override
	protected void onStop() {
		// Null until a createStoryWithPopup call has given a listener.
		if (Belbelix.mPopupDismissedListener != null) {
			Belbelix.mPopupDismissedListener.onDismiss();
		}
		
		super.onStop();
		
	}
	
	

}
