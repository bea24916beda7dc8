/*
 * Extends ListView with a stretchable header for pull-to-refresh and a stretchable footer for
 * pull-up-to-load-more, both driven by its own touch handling. During a drag, onTouchEvent grows
 * the header's height or the footer's bottom margin by the drag distance divided by 1.8. On
 * release it decides whether to start a refresh or a load, calls IXListViewListener, and starts a
 * Scroller that computeScroll applies frame by frame. Callers end a load with stopRefresh or
 * stopLoadMore. The list is its own scroll listener, tracking the item count and forwarding
 * callbacks to the caller's listener.
 */
package com.lanvolia.android.zhiku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

/**
 * 下拉刷新、上拉加载更多的ListView。头部占列表第0项，所以条目位置需减一
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;

	private final static int SCROLLBACK_HEADER = 0;
	private final static int SCROLLBACK_FOOTER = 1;
	private final static int SCROLL_DURATION = 400;
	// 上拉超过该距离(px)松开即加载更多
	private final static int PULL_LOAD_MORE_DELTA = 50;
	// 拖动距离与头部/底部伸展距离之比
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means there is no previous Y. It is reset on up or cancel so each gesture starts fresh.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Tells computeScroll whether the Scroller's values apply to the header height or to the
	 * footer margin. Because one Scroller is shared, starting a new scroll replaces the running
	 * one.
	 */
	private int mScrollBack;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;
	/**
	 * Comes from onScroll and counts the header and footer rows, so the footer is at position
	 * mTotalItemCount - 1.
	 */
	private int mTotalItemCount;

	// 头部
	private View mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrowIv;
	private ProgressBar mHeaderPb;
	private TextView mHeaderHintTv;
	private TextView mHeaderTimeTv;
	/**
	 * Stays 0 until the global layout listener records the header content's real height.
	 */
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterPb;
	private TextView mFooterHintTv;
	/**
	 * Starts false, unlike pull-to-refresh, which starts enabled.
	 */
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context);
		// Registers on super so the list's callbacks reach this class; the overridden
		// setOnScrollListener only stores the caller's listener.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		// 头部高度从0开始，下拉时增加；布局根视图让固定高度的内容贴底显示。
		// 列表把高度为0的项当作不限高度测量，所以高度设在包在外层视图中的根视图上
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrowIv = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderPb = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintTv = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeTv = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderHintTv.setText(R.string.xlistview_header_hint_normal);
		// The header is not selectable and sits at list position 0, so adapter position 0 is list
		// position 1.
		addHeaderView(header, null, false);

		// Rotates about the arrow's centre. fillAfter keeps the arrow at -180 after the animation
		// ends, until the down rotation brings it back.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(180);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(180);
		mRotateDownAnim.setFillAfter(true);

		// 底部内容通过底边距伸展
		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterPb = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintTv = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer content stays hidden until setPullLoadEnable(true) is called.
		mFooterContent.setVisibility(View.GONE);

		// 头部内容的高度即触发刷新的距离
		mHeaderContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// An early layout can report 0. Waiting for a positive height avoids a
						// refresh threshold of 0, and the listener then removes itself so the
						// height is recorded once.
						if (mHeaderContent.getHeight() > 0) {
							mHeaderHeight = mHeaderContent.getHeight();
							mHeaderContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只添加一次，且在设置适配器之前
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// This only hides the content; onTouchEvent checks the flag, so a disabled header is never
		// stretched.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
			// Removing the click listener stops taps on the footer from starting a load.
			mFooterView.setOnClickListener(null);
		} else {
			// Clears the loading flag so that a load left unfinished does not block startLoadMore.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		// The guard makes repeated calls harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// With mPullRefreshing now false, resetHeaderHeight collapses the header all the way
			// to 0.
			resetHeaderHeight();
			setHeaderState(STATE_NORMAL);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// The footer margin is left alone here; it was already scrolled back when the finger
			// was lifted.
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeTv.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stored rather than passed to super, so this class remains the list's only registered
		// listener.
		mScrollListener = l;
	}

	private void setHeaderState(int state) {
		// The early return avoids restarting the arrow animation on every move event that keeps
		// the same state.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrowIv.clearAnimation();
			mHeaderArrowIv.setVisibility(View.INVISIBLE);
			mHeaderPb.setVisibility(View.VISIBLE);
			mHeaderHintTv.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrowIv.setVisibility(View.VISIBLE);
			mHeaderPb.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mHeaderArrowIv.startAnimation(mRotateUpAnim);
				mHeaderHintTv.setText(R.string.xlistview_header_hint_ready);
			} else {
				// The arrow rotates back only when leaving READY; coming from LOADING it simply
				// clears any rotation.
				if (mHeaderState == STATE_READY) {
					mHeaderArrowIv.startAnimation(mRotateDownAnim);
				} else {
					mHeaderArrowIv.clearAnimation();
				}
				mHeaderHintTv.setText(R.string.xlistview_header_hint_normal);
			}
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		// Footer state is not stored, so this can be called repeatedly with the same state.
		if (state == STATE_LOADING) {
			mFooterHintTv.setVisibility(View.INVISIBLE);
			mFooterPb.setVisibility(View.VISIBLE);
		} else {
			mFooterPb.setVisibility(View.INVISIBLE);
			mFooterHintTv.setVisibility(View.VISIBLE);
			mFooterHintTv.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private int getHeaderVisibleHeight() {
		// The inner header view's layout height is the visible height, because the wrapping
		// LinearLayout sizes itself to it.
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Negative heights become 0: a height of 10 with a delta of -30 gives 0.
		lp.height = height < 0 ? 0 : height;
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin < 0 ? 0 : margin;
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves back up, which shrinks the header.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			// Goes to READY once the header is pulled past its content height: with mHeaderHeight
			// at 150, a height of 160 gives READY.
			setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list pinned at the top, so the growing header stays in view instead of the
		// rows scrolling.
		setSelection(0);
	}

	// 头部回弹：刷新中停在完整头部，否则收起
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// Nothing is animated when the header is collapsed. Nothing is animated either while
		// refreshing with the header at or below full height, so a partly shown header stays as it
		// is.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller runs y from the current height to the target. For 300 to 150 while
		// refreshing, startY is 300 and dy is -150.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		int height = getFooterBottomMargin() + (int) delta;
		if (!mPullLoading) {
			// For example, a margin of 40 plus a delta of 20 gives 60, which is over 50, so the
			// footer shows READY.
			setFooterState(height > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// The footer always animates back to a margin of 0, even while loading.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Prevents a second onLoadMore when both a footer tap and a pull fire.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If this view never saw the down event, the first move sets mLastY here, so its delta
		// starts at 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY means the finger moved down the screen.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// The sign is flipped so upward movement, where deltaY is negative, increases the
				// margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// 松开时头部拉出超过其高度则刷新，底部上拉超过PULL_LOAD_MORE_DELTA则加载更多
			if (getHeaderVisibleHeight() > 0) {
				// A refresh starts only if none is running. Because mPullRefreshing is then true,
				// resetHeaderHeight settles the header at full height instead of 0.
				if (mEnablePullRefresh && !mPullRefreshing
						&& getHeaderVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getFooterBottomMargin() > 0) {
				if (mEnablePullLoad && getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working
		// alongside the stretching.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the animation runs. Each frame sets the height or
		// margin and posts another invalidate so the next frame follows.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
