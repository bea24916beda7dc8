/*
 * Shows the pending-tweet queue held by a shared publish manager and lets the user act on each
 * entry. onCreate binds the list to mTweets through TweetQueueAdapter and starts GetSendingTweets,
 * which polls the manager once a second and copies its list into mTweets on the UI thread until
 * onDestroy clears mShow. A long press reads the TweetBean the adapter stored on the row's icon
 * view and offers a menu chosen by the entry's state. The choice goes to DoFailSendTweet, which
 * calls the manager off the UI thread.
 */
package com.lanvolia.android.zhiku.activity.sendtweet;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.TweetBean;

import java.util.ArrayList;
import java.util.List;

public class TweetQueueActivity extends BaseActivity {
	private Button mBackBtn;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private List<TweetBean> mTweets = new ArrayList<TweetBean>();
	private TweetPublishManager mTweetPublishManager = null;
	/**
	 * Loop flag for GetSendingTweets; cleared in onDestroy so the polling thread ends.
	 */
	private boolean mShow = true;
	private ListView mQueueLv=  null;
	private TweetQueueAdapter mTweetQueueAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tweet_queue);
		mTweetPublishManager =  AppContextData.getInstance().getTweetQueueTaskInstance();
		mBackBtn = (Button) findViewById(R.id.act_tweet_queue_topbar_back_btn);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mQueueLv  =(ListView) findViewById(R.id.act_tweet_queue_lv);
		// The adapter keeps this same list object, so refilling mTweets and notifying is enough to
		// redraw.
		mTweetQueueAdapter = new TweetQueueAdapter(this, mTweets);
		mQueueLv.setAdapter(mTweetQueueAdapter);
		// Runs on the thread pool because the task loops until the screen closes; on the default
		// serial executor it would block every DoFailSendTweet started with execute().
		new GetSendingTweets().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mQueueLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Holds the entry last long-pressed; the dialog callbacks below read it when an item
			// is picked.
			TweetBean tweetBean = null;
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView fIconIv = (TextView) view
						.findViewById(R.id.act_tweet_queue_item_ficon_tv);
				 tweetBean = (TweetBean) fIconIv.getTag();
				if (tweetBean.isRunning() || tweetBean.getStatus() == 1) {
					// 正在发布的或之前发布失败的
					new AlertDialog.Builder(TweetQueueActivity.this)
							.setTitle("请选择")
							.setItems(
									new String[] { "重新发布","取消发布" },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Action is which+1, so the first item gives 1
											// (republish) and the second gives 2 (cancel); type 1
											// selects the republish path.
											new DoFailSendTweet().execute(
													which + 1,tweetBean,1);
										}
									}).show();
				} else if(tweetBean.getStatus() ==  3){
					new AlertDialog.Builder(TweetQueueActivity.this)
					.setTitle("请选择").setItems(new String[] { "取消发布" },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only one choice here, so action 2 (cancel) is passed
									// directly.
									new DoFailSendTweet().execute(
											2, 
											tweetBean,
											1);
								}
							}).show();
				}else{
					new AlertDialog.Builder(TweetQueueActivity.this)
					.setTitle("请选择")
					.setItems(
							new String[] { "优先发布",
									"取消发布" },
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// First item gives action 1 with type 2, which moves the entry
									// forward via setFirstPublish; second gives 2, cancel.
									new DoFailSendTweet()
											.execute(
													which + 1,
													tweetBean,
													2);
								}
							}).show();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		NotificationManager m = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under this id whenever the queue screen comes to the
		// front.
		m.cancel(10015);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mShow = false;
		super.onDestroy();
	}
	private class GetSendingTweets extends AsyncTask<String, String, String> {
		List<TweetBean> tweets = null;
		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so replacing the list here cannot race with the adapter
			// reading it.
			mTweets.clear();
			mTweets.addAll(tweets);
			mTweetQueueAdapter .notifyDataSetChanged();
			super.onProgressUpdate(values);
			if (mTweets.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("需要发布的信息目前都已经发布成功");
			}
			
		}
		@Override
		protected String doInBackground(String... params) {
			while (mShow) {
				tweets = mTweetPublishManager.getAddTweets();
				publishProgress();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		}
	}
	
	/**
	 * Params are the action (1 or 2), the TweetBean, and a type (1 or 2) naming the menu it came
	 * from.
	 */
	private class DoFailSendTweet extends
			AsyncTask<Object, String, String> {
		@Override
		protected void onProgressUpdate(String... values) {
			// Reached through publishProgress so the toast appears on the UI thread.
			Toast
					.makeText(
							TweetQueueActivity.this,
							"该信息正在发布中",
							Toast.LENGTH_LONG).show();
			super.onProgressUpdate(values);
		}
		@Override
		protected String doInBackground(Object... params) {
			TweetBean tweetBean = (TweetBean) params[1];
			switch ((Integer) params[0]) {
			case 1:
				Integer type = (Integer) params[2];
				// A running entry is never restarted or reordered; the user only gets the toast.
				if (tweetBean.isRunning()) {
					publishProgress();
				} else if(type == 1) {
					// With type 1, only status 1 is restarted; any other status gets the toast.
					if (tweetBean.getStatus() == 1) {
						mTweetPublishManager.restartPublish(tweetBean);
					} else {
						publishProgress();
					}
				}else if(type == 2){
					mTweetPublishManager.setFirstPublish(tweetBean);
				}
				break;
			case 2:
				mTweetPublishManager.cancelPublish(tweetBean);
				break;
			default:
				break;
			}
			return null;
		}
	}
}
