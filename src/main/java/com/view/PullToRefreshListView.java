/*
 * Drives a header row through the four states held in mRefreshState: resting, pulled, pulled far
 * enough, and refreshing. The touch handlers record where a gesture starts. pullHeader turns the
 * downward distance into top padding and picks the state. A release past the threshold, or a tap,
 * goes through prepareForRefresh before the listener is called. Only resetHeader returns the
 * header to resting, so the owner must call onRefreshComplete after each refresh, or the header
 * stays in the refreshing state.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvonia.R;

/**
 * A ListView whose first row is a refresh header. Pulling the header down past its own height and
 * letting go, or tapping it, calls the OnRefreshListener; the owner calls onRefreshComplete when
 * the new data is in.
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	/**
	 * Always one of the four constants above; resetHeader in the constructor makes it
	 * TAP_TO_REFRESH.
	 */
	private int mRefreshState;
	/**
	 * The layout's own top padding; resetHeader and prepareForRefresh restore it, and pulls add to
	 * it.
	 */
	private int mRefreshOriginalTopPadding;
	/**
	 * Read at touch time rather than in the constructor, where the header is not yet laid out and
	 * its height would be 0.
	 */
	private int mRefreshViewHeight;
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps during a refresh are ignored, so the listener is never called a second time
				// before onRefreshComplete.
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		addHeaderView(mRefreshView);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Puts the header back once the refreshed data is shown.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/**
	 * Loading older items goes through the owners' footers, so there is nothing to reset here.
	 */
	public void onLoadDataComplete() {
	}

	/**
	 * A press on a row goes to the row, and the list sees the move only once it takes the touch
	 * over, so the starting point is taken here.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startPull(event);
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startPull(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRefreshState != REFRESHING) {
				// The pull is counted only while the header is the first row and fully shown.
				if (getFirstVisiblePosition() == 0 && mRefreshView.getTop() >= 0) {
					pullHeader(event.getY() - mDownY);
				} else {
					// While the list is scrolled away from the header, the start point follows the
					// finger, so the pull is measured from where the header came fully into view.
					mDownY = event.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mRefreshState == RELEASE_TO_REFRESH) {
				prepareForRefresh();
				onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH) {
				// Let go before the threshold: the header snaps back and no refresh starts.
				resetHeader();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mRefreshState == PULL_TO_REFRESH || mRefreshState == RELEASE_TO_REFRESH) {
				resetHeader();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void startPull(MotionEvent event) {
		mDownY = event.getY();
		// Measured only while resting; during a pull the padding has grown, and getHeight would
		// include it.
		if (mRefreshState == TAP_TO_REFRESH) {
			mRefreshViewHeight = mRefreshView.getHeight();
		}
	}

	/**
	 * The header follows half of the finger's way down through its top padding.
	 */
	private void pullHeader(float distance) {
		if (distance <= 0) {
			if (mRefreshState == PULL_TO_REFRESH || mRefreshState == RELEASE_TO_REFRESH) {
				resetHeader();
			}
			return;
		}
		// Example: a 150 px move gives a pull of 75, and with a 60 px header 75 > 60 selects
		// RELEASE_TO_REFRESH. A 100 px move gives 50 and PULL_TO_REFRESH.
		int pull = (int) (distance / 2);
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding + pull,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewImage.setVisibility(View.VISIBLE);
		if (pull > mRefreshViewHeight) {
			// The label changes only when the state changes, not on every move.
			if (mRefreshState != RELEASE_TO_REFRESH) {
				mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
				mRefreshState = RELEASE_TO_REFRESH;
			}
		} else if (mRefreshState != PULL_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			mRefreshState = PULL_TO_REFRESH;
		}
	}

	private void prepareForRefresh() {
		// The header drops back to its resting padding while the spinner replaces the arrow.
		setHeaderPadding();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshState = REFRESHING;
	}

	private void resetHeader() {
		setHeaderPadding();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
		mRefreshState = TAP_TO_REFRESH;
	}

	private void setHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	private void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadDataListener {
		public void onLoad();
	}
}
