package com.melmevel.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;

/**
 * A toastbox to show the meaningful tooltips
 */
public class ToastBox extends LinearLayout{

	/**
	 * Durations are in milliseconds and are passed straight to postDelayed.
	 */
	public static final long DURATION_SHORT = 500;
	public static final long DURATION_NORMAL = 1000;
	public static final long DURATION_LONG = 2000;

	// ProgressBar toast_progress_bar
	private ProgressBar toastLoadingView;
	// TextView toast_text
	private TextView toastTextView;

	public ToastBox(Context context){
		this(context,null);
	}
	public ToastBox(Context context, AttributeSet attrs){
		super(context, attrs);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Attaching to this layout puts the inflated children inside it, so findViewById on this
		// finds them.
		layoutInflater.inflate(R.layout.toast_box, this, true);
		toastLoadingView = (ProgressBar) findViewById(R.id.toast_progress_bar);
		toastTextView = (TextView) findViewById(R.id.toast_text);

		// the box is hidden until used
		setVisibility(View.GONE);
	}

	/**
	 * Show the box with the progress bar and the loading text
	 */
	public void loading(){
		this.setVisibility(View.VISIBLE);
		// Shown again here because toast() hides it.
		toastLoadingView.setVisibility(View.VISIBLE);
		toastTextView.setText(getContext().getString(R.string.loading));
	}

	public void dismiss(){
		this.setVisibility(View.GONE);
	}

	/**
	 * show the box as Toast
	 * @param duringTimeMillis time before the box is hidden
	 */
	public void toast(String text, long duringTimeMillis){
		this.setVisibility(View.VISIBLE);
		// The spinner is hidden so only the message shows.
		toastLoadingView.setVisibility(View.GONE);
		toastTextView.setText(text);
		Runnable hideBoxRunnable = new Runnable() {
			@Override
			public void run() {
				ToastBox.this.setVisibility(View.GONE);
			}
		};
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread. Earlier pending hides are never cancelled, so
		// overlapping toasts all close at the first timeout.
		Handler handler = new Handler();
		handler.postDelayed(hideBoxRunnable, duringTimeMillis);
	}

	/**
	 * Show the text for DURATION_SHORT
	 * @param text
	 */
	public void toast(String text){
		this.toast(text, DURATION_SHORT);
	}

	/**
	 * Show the data loading failure message
	 */
	public void toastDataLoadingFailure(){
		this.toast(getContext().getString(R.string.loading_data_failed));
	}
}
