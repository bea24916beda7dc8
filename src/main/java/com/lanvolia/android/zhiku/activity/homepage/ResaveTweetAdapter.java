/*
 * Backs a list that shows one tweet followed by its forwards: position 0 of the data list is drawn
 * as a detailed header, and every later position as a compact forward row. Both paths pass their
 * text through setContentInfo, which turns the HTML content into spans: links go through
 * MyURLSpan, and @mentions open a personal card. The header also lists attachments from
 * TweetInfoActivity's static mAllBoxs and follows its isLoadingFs flag. Long presses on the
 * content open QuickAction menus that start SendTweetActivity or copy text. Attachment clicks go
 * through skip2OpenFileAct, which either starts GetPreviewUrlAsyncTask or opens
 * PreviewFileActivity directly.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.appcenter.WebViewAppActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.ShowTime;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.List;

public class ResaveTweetAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<TweetBean> mData;
	private Context mContext;
	/**
	 * These two menu items are shared by every QuickAction this adapter builds, so each long press
	 * sets their title and listener again before showing them.
	 */
	private ActionItem mReplyAi;
	private ActionItem mCopyInfoAi;
	/**
	 * Circle id passed on when a folder or file preview is opened from an attachment row.
	 */
	private String mCircleId = "";
	/**
	 * User whose personal card opens when the header's top user area is tapped.
	 */
	private int mFromUserId = 0;
	/**
	 * Praise text shown in the header; getView reads it each time it draws position 0, so a change
	 * only appears once the header is drawn again.
	 */
	private String mPraiseInfo = "";

	public ResaveTweetAdapter(Context context, List<TweetBean> data,
			String circleId, int fromUserId) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		mContext = context;
		mCircleId = circleId;
		mFromUserId = fromUserId;
		mCopyInfoAi = new ActionItem();
		mCopyInfoAi.setTitle("复制信息");
		mCopyInfoAi.setBgResId(R.drawable.options_copy);
		mReplyAi = new ActionItem();
		mReplyAi.setTitle("转发");
		mReplyAi.setBgResId(R.drawable.options_resave);
	}

	/**
	 * Only stores the text; the caller must refresh the list before the new value shows in the
	 * header.
	 */
	public void setPraiseInfo(String praiseInfo) {
		mPraiseInfo = praiseInfo;
	}

	@Override
	public int getCount() {
		// The header row is counted too, because it is element 0 of mData.
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 0 is the tweet being viewed and gets the full header layout; any other position
		// is a forward of it. Each call inflates a fresh layout, so the incoming convertView is
		// replaced rather than rebound.
		TweetBean tweet = mData.get(position);
		if (position == 0) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.headerbtnlistview_header,
					null);

			holder.mHeaderIv = (ImageView) convertView
					.findViewById(R.id.act_tweet_info_header_iv);
			holder.mNameTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_name_tv);
			holder.mFromeTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_from_tv);
			holder.mFromeClientTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_from_client_tv);
			holder.mSignTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_sign_tv);
			holder.mTime = (TextView) convertView
					.findViewById(R.id.act_tweet_info_time_tv);
			holder.mResaveTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_reply_num_tv);
			holder.mPraiseInfoTv = (TextView) convertView
					.findViewById(R.id.act_tweet_info_praise_info_tv);
			final EmoticonTextView mContentTv = (EmoticonTextView) convertView
					.findViewById(R.id.act_tweet_info_content_tv);
			final EmoticonTextView mRootContentTv = (EmoticonTextView) convertView
					.findViewById(R.id.act_tweet_info_root_content_tv);
			holder.mFsLv = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_fs_ll);
			holder.mRootFsLv = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_root_fs_ll);
			holder.mResaveNumLL = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_reply_num_ll);
			holder.mPraiseInfoLL = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_praise_info_ll);
			holder.mOtherInfoLL = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_other_info_ll);
			holder.mRootLl = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_info_root);
			holder.mTopUserInfoRl = (RelativeLayout) convertView
					.findViewById(R.id.act_tweet_info_top_rl);
			holder.lineView = convertView.findViewById(R.id.line_01);
			holder.mCollectionFlagIb = (ImageButton) convertView
					.findViewById(R.id.act_tweet_collect_ib);
			holder.mLoadPb = (ProgressBar) convertView
					.findViewById(R.id.act_tweet_info_pr);
			holder.mrootLoadPb = (ProgressBar) convertView
					.findViewById(R.id.act_tweet_info_root_pr);

			String name = tweet.getFromUserName();
			// Appends a colon only to a non-empty name, so "abc" is shown as "abc:" and an empty
			// or null name is shown unchanged.
			if (name != null && !name.equals("")) {
				name = name + ":";
			}
			holder.mNameTv.setText(name);
			holder.mFromeTv.setText(tweet.getCircleName());
			holder.mFromeClientTv.setText("来自:"
					+ getClient(tweet.getClientType()));
			holder.mSignTv.setText(tweet.getFromUserSign());
			holder.mTime.setText(tweet.getTime());
			setContentInfo(mContentTv, tweet, false);

			// A deleted tweet gets no long-press menu.
			if (tweet.isDelete() == false) {
				mContentTv.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						final QuickAction qa = new QuickAction(mContentTv, true);

						// The title is reset here because the source-tweet menu below renames the
						// same shared item to "转发原信息".
						mReplyAi.setTitle("转发");
						mReplyAi.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent replyTweetIntent = new Intent(mContext,
										SendTweetActivity.class);

								Bundle tweetInfoBundle = new Bundle();
								tweetInfoBundle.putInt("type", 0);
								tweetInfoBundle.putString("circle_id",
										tweet.getCircleId());
								tweetInfoBundle.putString("circle_name", "转发");

								String rootContent = tweet.getContent();
								String rootTweetOwnerAccount = tweet
										.getFromUserAccount();
								String rootTweetOwnerName = tweet
										.getFromUserName();

								// With no source tweet, or one with empty content, this tweet is
								// forwarded as a first-level tweet with empty root fields.
								// Otherwise is_first is false and the root fields carry this
								// tweet's content and owner. In both cases root_tweet_id is this
								// tweet's remote id.
								if (tweet.getSourceTweetBean() == null
										|| tweet.getSourceTweetBean()
												.getContent() == null
										|| tweet.getSourceTweetBean()
												.getContent().equals("")) {
									tweetInfoBundle.putBoolean("is_first", true);

									rootContent = "";
									rootTweetOwnerAccount = "";
									rootTweetOwnerName = "";
								} else {
									tweetInfoBundle
											.putBoolean("is_first", false);
								}

								String mFsTweetId = tweet.getRemoteId();

								tweetInfoBundle
										.putString("root_content", rootContent);
								tweetInfoBundle.putString(
										"root_tweet_owner_account",
										rootTweetOwnerAccount);
								tweetInfoBundle.putString(
										"root_tweet_owner_name",
										rootTweetOwnerName);
								tweetInfoBundle.putString("root_tweet_id",
										mFsTweetId);
								tweetInfoBundle.putBoolean("is_reply", true);

								replyTweetIntent.putExtras(tweetInfoBundle);

								mContext.startActivity(replyTweetIntent);

								qa.dismiss();
							}
						});

						qa.addActionItem(mReplyAi);

						mCopyInfoAi.setTitle("复制信息");
						mCopyInfoAi.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ClipboardManager cmb = (ClipboardManager) mContext
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// The content is passed through Html.fromHtml, so markup is
								// stripped before it reaches the clipboard. A null content becomes
								// the text "null" through String.valueOf.
								cmb.setText(Html.fromHtml(new StringBuilder(
										String.valueOf(tweet.getContent())).toString()));
								qa.dismiss();
							}
						});
						qa.addActionItem(mCopyInfoAi);

						qa.show(1);
						// Returning false reports the long press as not consumed.
						return false;
					}
				});
			}
			TweetBean sourceTweet = tweet.getSourceTweetBean();

			// Without usable source content, the root block and its progress bar are hidden and
			// attachments go in the main list. When a source exists and this tweet is not deleted,
			// the root block shows instead and the main attachment list is hidden.
			if (sourceTweet == null || sourceTweet.getContent() == null
					|| sourceTweet.getContent().equals("")) {
				holder.mRootLl.setVisibility(View.GONE);
				holder.mrootLoadPb.setVisibility(View.GONE);
				holder.mLoadPb.setVisibility(View.VISIBLE);
				holder.mFsLv.setVisibility(View.VISIBLE);
			} else {
				if (tweet.isDelete()) {
					holder.mRootLl.setVisibility(View.GONE);
				} else {
					holder.mRootLl.setVisibility(View.VISIBLE);
					holder.mrootLoadPb.setVisibility(View.VISIBLE);
					holder.mFsLv.setVisibility(View.GONE);
					holder.mLoadPb.setVisibility(View.GONE);
					setContentInfo(mRootContentTv, sourceTweet, true);

					// The source tweet's own text gets a separate menu, but only when the source
					// itself is not deleted.
					if (sourceTweet.isDelete() == false) {
						mRootContentTv
								.setOnLongClickListener(new View.OnLongClickListener() {

									@Override
									public boolean onLongClick(View v) {
										final QuickAction qa = new QuickAction(
												mRootContentTv, true);

										mReplyAi.setTitle("转发原信息");
										mReplyAi.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent replyTweetIntent = new Intent(
																mContext,
																SendTweetActivity.class);

														Bundle tweetInfoBundle = new Bundle();
														tweetInfoBundle.putInt(
																"type", 0);
														tweetInfoBundle
																.putString(
																		"circle_id",
																		tweet.getCircleId());
														tweetInfoBundle
																.putString(
																		"circle_name",
																		"转发");

														String rootContent = sourceTweet
																.getContent();
														String rootTweetOwnerAccount = sourceTweet
																.getFromUserAccount();
														String rootTweetOwnerName = sourceTweet
																.getFromUserName();
														// Forwarding the original always sends is_first true
														// with empty root fields, using the source tweet's
														// remote id as root_tweet_id.
														tweetInfoBundle
																.putBoolean(
																		"is_first",
																		true);
														rootContent = "";
														rootTweetOwnerAccount = "";
														rootTweetOwnerName = "";

														String mFsTweetId = sourceTweet
																.getRemoteId();

														tweetInfoBundle
																.putString(
																		"root_content",
																		rootContent);
														tweetInfoBundle
																.putString(
																		"root_tweet_owner_account",
																		rootTweetOwnerAccount);
														tweetInfoBundle
																.putString(
																		"root_tweet_owner_name",
																		rootTweetOwnerName);
														tweetInfoBundle
																.putString(
																		"root_tweet_id",
																		mFsTweetId);
														tweetInfoBundle
																.putBoolean(
																		"is_reply",
																		true);

														replyTweetIntent
																.putExtras(tweetInfoBundle);

														mContext.startActivity(replyTweetIntent);

														qa.dismiss();
													}
												});

										qa.addActionItem(mReplyAi);

										mCopyInfoAi
												.setTitle("复制原信息");
										mCopyInfoAi
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														ClipboardManager cmb = (ClipboardManager) mContext
																.getSystemService(Context.CLIPBOARD_SERVICE);
														cmb.setText(Html
																.fromHtml(new StringBuilder(
																		String.valueOf(sourceTweet
																				.getContent()))
																		.toString()));
														qa.dismiss();
													}
												});
										qa.addActionItem(mCopyInfoAi);

										qa.show(1);
										return false;
									}
								});
					}
				}
			}

			// The shared info area is hidden only when there is no praise text and the forward
			// count is zero. For example, praise "" with count 0 makes it GONE, while praise ""
			// with count 3 shows it with just the "(3)" forward count.
			if ((mPraiseInfo != null && !mPraiseInfo.equals(""))
					|| tweet.getRestoreNum() != 0) {
				holder.mOtherInfoLL.setVisibility(View.VISIBLE);
			} else {
				holder.mOtherInfoLL.setVisibility(View.GONE);
			}

			if (tweet.getRestoreNum() > 0) {
				holder.mResaveTv.setText("(" + tweet.getRestoreNum() + ")");
				holder.mResaveNumLL.setVisibility(View.VISIBLE);
			} else {
				holder.mResaveNumLL.setVisibility(View.GONE);
			}

			if (mPraiseInfo != null && !mPraiseInfo.equals("")) {
				holder.mPraiseInfoTv.setText(mPraiseInfo);
				holder.mPraiseInfoLL.setVisibility(View.VISIBLE);
				// The divider appears only when both the praise line and the forward count are
				// visible.
				if (tweet.getRestoreNum() > 0) {
					holder.lineView.setVisibility(View.VISIBLE);
				} else {
					holder.lineView.setVisibility(View.GONE);
				}
			} else {
				holder.mPraiseInfoLL.setVisibility(View.GONE);
			}

			if (tweet.isFavorite() == false) {
				holder.mCollectionFlagIb.setVisibility(View.GONE);
			} else {
				holder.mCollectionFlagIb.setVisibility(View.VISIBLE);
			}

			holder.mTopUserInfoRl.setTag(tweet.getFromUserId());
			holder.mTopUserInfoRl.setOnClickListener(onClick);
			// Avatars are looked up in ZKDownLoadPhotoTask's static cache under the key "1_" plus
			// the user id. The header keeps the layout's image when there is no cached bitmap.
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
					+ tweet.getFromUserId());
			if (photoBean != null && photoBean.getPhotoBitmap() != null) {
				holder.mHeaderIv.setImageBitmap(photoBean.getPhotoBitmap());
				holder.mHeaderIv.setBackgroundResource(R.drawable.bg_alpha);
			}

			// isRoot decides which list gets the attachments, using the same test as the
			// visibility branch above.
			boolean isRoot = false;
			if (sourceTweet == null || sourceTweet.getContent() == null
					|| sourceTweet.getContent().equals("")) {
			} else {
				isRoot = true;
			}

			// Both containers are emptied first, so attachment views are not added twice when the
			// header is drawn again.
			holder.mRootFsLv.removeAllViews();
			holder.mFsLv.removeAllViews();
			// 添加附件
			for (BaseMyBoxBean tmpBean : TweetInfoActivity.mAllBoxs) {
				if (isRoot == true) {
					holder.mRootFsLv.addView(addFsView(tmpBean));
				} else {
					holder.mFsLv.addView(addFsView(tmpBean));
				}
			}

			// This runs last, so the loading flag overrides the progress-bar visibility set
			// earlier in this method.
			if (TweetInfoActivity.isLoadingFs == true) {
				holder.mLoadPb.setVisibility(View.VISIBLE);
				holder.mrootLoadPb.setVisibility(View.VISIBLE);
			} else {
				holder.mLoadPb.setVisibility(View.GONE);
				holder.mrootLoadPb.setVisibility(View.GONE);
			}

		} else {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_resave_tweet_list_item,
					null);
			holder.headerImg = (ImageView) convertView
					.findViewById(R.id.tweet_resave_list_item_header_iv);
			holder.nameTv = (TextView) convertView
					.findViewById(R.id.tweet_resave_list_item_name_tv);
			holder.infoTv = (EmoticonTextView) convertView
					.findViewById(R.id.tweet_resave_list_item_content_tv);
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.tweet_resave_list_item_time_tv);
			holder.fromTv = (TextView) convertView
					.findViewById(R.id.tweet_resave_list_item_from_tv);
			// Only forward rows store their holder as a tag; the header's holder is used just
			// within this call.
			convertView.setTag(holder);
			holder.nameTv.setText(tweet.getFromUserName() + "：");
			setContentInfo(holder.infoTv, tweet, false);
			// Forward rows format the time through ShowTime, while the header shows
			// tweet.getTime() unchanged.
			ShowTime showTime = new ShowTime();
			holder.timeTv.setText(showTime.showTime(tweet.getTime()));
			holder.fromTv.setText("来自:" + getClient(tweet.getClientType())
					+ "  " + tweet.getCircleName());
			PhotoBean photoBean = ZKDownLoadPhotoTask.mPhotoHm.get("1_"
					+ tweet.getFromUserId());
			// The default header image is used when there is no cache entry or the entry has no
			// bitmap.
			if (photoBean != null) {
				Bitmap bitmap = photoBean.getPhotoBitmap();
				if (bitmap != null) {
					holder.headerImg.setImageBitmap(bitmap);
				} else {
					holder.headerImg.setImageResource(R.drawable.default_header);
				}
			} else {
				holder.headerImg.setImageResource(R.drawable.default_header);
			}
		}
		return convertView;
	}

	/**
	 * Builds the shown text and its clickable spans for one TextView. For a source tweet with a
	 * remote id other than "-1", the sender's name and a colon are put in front of the display
	 * content.
	 */
	private void setContentInfo(TextView contentTv, TweetBean tweet,
			boolean isRoot) {
		String content = "";
		if (isRoot == true) {
			if (tweet.getRemoteId().equals("-1")) {
				content = tweet.getDisplayContent();
			} else {
				String name = tweet.getFromUserName();
				if (name != null && !name.equals("")) {
					name = name + ":";
				} else {
					name = "";
				}
				content = name + tweet.getDisplayContent();
			}
		} else {
			content = tweet.getDisplayContent();
		}
		// Html.fromHtml turns anchor tags into URLSpans, and LinkMovementMethod lets taps on spans
		// reach their onClick.
		contentTv.setText(Html.fromHtml(content));
		contentTv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = contentTv.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) contentTv.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// The copy starts with no spans at all, so any formatting spans from the HTML are
			// dropped too. Only the link and mention spans added below end up in the final text.
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();

			for (URLSpan url : urls) {

				// If the tweet has an app URL in its content, every link span opens that URL
				// instead of its own target. For example, with two links and a non-empty app URL,
				// both spans get the same MyURLSpan address.
				String appUrl = tweet.getAppUrlFromContent();

				if (appUrl == null || appUrl.equals("")) {
					appUrl = url.getURL();
				}
				CommonUtils.log("i", "=======URLSpan============", "====>"
						+ appUrl);
				MyURLSpan myURLSpan = new MyURLSpan(mContext, appUrl);
				try {
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Mentions are matched in order, and each search starts where the previous match
			// ended. For "hi @bob ok" with user "bob", index is 3, start is 4 and endPos is 7, so
			// the span covers "@bob" and the next name is searched from 7.
			List<UserBean> atUserList = tweet.getAtUserList();
			if (atUserList != null && atUserList.size() > 0) {
				int endPos = 0;
				for (int i = 0; i < atUserList.size(); i++) {
					String userName = atUserList.get(i).getName();
					final int userId = atUserList.get(i).getRemoteId();
					// Users with no name are skipped, so they get no span and do not move endPos.
					if (userName == null || userName.equals("")) {
						continue;
					}
					int index = contentTv.getText().toString()
							.indexOf("@" + userName, endPos);
					CommonUtils.log("i", "====================>",
							userName + "==" + index + "===" + content);
					if (index >= 0) {
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								if (widget instanceof TextView) {
									Intent userInfoIntent = new Intent(mContext,
											PersonalCardActivity.class);
									// The user id is captured per mention, so each span opens the
									// card of its own user.
									userInfoIntent.putExtra("friendId", userId);
									mContext.startActivity(userInfoIntent);
								}
							}
						};

						if (index < 0) {
							index = 0;
						}
						int start = index + 1;
						try {
							// the span covers "@" plus the user name
							endPos = start + userName.length();
							CommonUtils.log("i", "====================>start==",
									index + "");
							style.setSpan(clickableSpan, index, endPos,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Link colour, focus and click settings are applied only when the tweet has
				// mentioned users.
				contentTv.setLinkTextColor(Color.BLUE);
				contentTv.setFocusable(false);
				contentTv.setClickable(false);
			}
			// Replaces the text with the rebuilt copy, so only the spans added above stay
			// clickable.
			contentTv.setText(style);
		}
	}

	/**
	 * Builds one attachment row. A remote id of "-1" marks an attachment that is missing or not
	 * permitted: it gets the deleted icon, no arrow and no click listener.
	 */
	private View addFsView(BaseMyBoxBean tmpBean) {
		View view = mInflater.inflate(R.layout.act_tweet_info_list_item, null);
		ImageView fHeaderIv = (ImageView) view
				.findViewById(R.id.act_tweet_info_list_item_header_iv);
		TextView fNameTv = (TextView) view
				.findViewById(R.id.act_tweet_info_list_item_fname_tv);
		ImageButton goInfo = (ImageButton) view
				.findViewById(R.id.act_tweet_info_list_item_go_finfo);
		String id = tmpBean.getRemoteId();

		if (id.equals("-1")) {
			if (tmpBean.getName() == null || tmpBean.getName().equals("")) {
				fNameTv.setText("附件不存在或无权限");
			} else {
				fNameTv.setText(tmpBean.getName());
			}
			goInfo.setVisibility(View.GONE);
			fHeaderIv.setImageBitmap(null);
			fHeaderIv.setBackgroundResource(R.drawable.ftype_deleted);
		} else {
			if (tmpBean.getType().equals("file")) {
				// The thumbnail view is registered in TweetInfoActivity.mImageHm under the file's
				// remote id.
				TweetInfoActivity.mImageHm.put(tmpBean.getRemoteId(), fHeaderIv);
				FileBean tmpFs = (FileBean) tmpBean;
				fNameTv.setText(tmpFs.getName() + "." + tmpFs.getExtType());
				// Only file type 1 looks for a cached thumbnail, under the key "2_" plus the id.
				// Every other case, including a missing cache entry or bitmap, falls back to
				// TweetAdapter.setBackground.
				if (tmpFs.getFileType() == 1) {
					PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap
							.get("2_" + id);
					if (photoBean != null) {
						Bitmap bitmap = photoBean.getPhotoBitmap();
						if (bitmap != null) {
							fHeaderIv.setImageBitmap(bitmap);
							fHeaderIv
									.setBackgroundResource(R.drawable.bg_alpha);
						} else {
							TweetAdapter.setBackground(tmpFs, fHeaderIv);
						}
					} else {
						TweetAdapter.setBackground(tmpFs, fHeaderIv);
					}
				} else {
					TweetAdapter.setBackground(tmpFs, fHeaderIv);
				}
			} else {
				fHeaderIv.setImageResource(R.drawable.ftype_folder);
				fNameTv.setText(tmpBean.getName());
			}
			// The bean is stored as the tag because openClick reads it back from the clicked view.
			view.setTag(tmpBean);
			view.setOnClickListener(openClick);
		}

		return view;
	}

	private View.OnClickListener openClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only rows built for a real attachment have this listener, so the tag is always a
			// BaseMyBoxBean here.
			BaseMyBoxBean fileBean = (BaseMyBoxBean) v.getTag();
			if (fileBean.getType().equals("file")) {
				skip2OpenFileAct((FileBean) fileBean, 2);
			} else {
				// Anything that is not a file is opened as a folder in SpaceDiskShowActivity, with
				// the folder's remote id as the parent id.
				Intent intent = new Intent(mContext,
						SpaceDiskShowActivity.class);
				intent.putExtra("mCircleTitleBundle", fileBean.getName());
				intent.putExtra("mCircleIdBundle", mCircleId);
				intent.putExtra("mCurrentParentId", fileBean.getRemoteId());
				mContext.startActivity(intent);
			}
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the header's top user area uses this listener; other ids fall through to
			// default and do nothing.
			switch (v.getId()) {
			case R.id.act_tweet_info_top_rl:
				// Without a network connection, a toast is shown instead of the personal card.
				if (ListenNetState.haveInternet() == true) {
					Intent personalCardIntent = new Intent(mContext,
							PersonalCardActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("friendId", mFromUserId);
					personalCardIntent.putExtras(bundle);
					mContext.startActivity(personalCardIntent);
				} else {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The first five fields serve forward rows and the rest serve the header layout; each getView
	 * call fills only one of the two groups.
	 */
	static class ViewHolder {

		public TextView nameTv;
		public EmoticonTextView infoTv;
		public TextView timeTv;
		public TextView fromTv;
		public ImageView headerImg;
		private ImageView mHeaderIv;
		private TextView mNameTv;
		private TextView mFromeTv;
		private TextView mFromeClientTv;
		private TextView mTime;
		private TextView mSignTv;
		private TextView mResaveTv;
		private TextView mPraiseInfoTv;
		private LinearLayout mFsLv;
		private LinearLayout mRootFsLv;
		private LinearLayout mResaveNumLL;
		private LinearLayout mPraiseInfoLL;
		private LinearLayout mOtherInfoLL;
		private LinearLayout mRootLl;
		private RelativeLayout mTopUserInfoRl;
		private View lineView;
		private ImageButton mCollectionFlagIb;
		private ProgressBar mLoadPb;
		private ProgressBar mrootLoadPb;

	}

	/**
	 * Maps a client type code to a label: 2 gives "Android版", 3 gives "iPhone版", and any other
	 * value, such as 0 or 1, gives "Web版".
	 */
	private String getClient(int type) {

		String client = "Web版";
		switch (type) {
		case 2:
			client = "Android版";
			break;
		case 3:
			client = "iPhone版";
			break;
		default:
			break;
		}

		return client;
	}

	/**
	 * Link span that sends login-page URLs through the token fetch and opens every other URL with
	 * an ACTION_VIEW intent.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(Context context, String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			if (mUrl.startsWith("http://") && mUrl.contains("/users/login")) {
				CommonUtils.log("i", "=======>", "33333333333333==" + mUrl);
				new GetTokenCodeAsyncTask().execute(mUrl);
				// Makes the widget's background fully transparent after the tap.
				widget.setBackgroundColor(Color.parseColor("#00000000"));
			} else {
				Uri uri = Uri.parse(mUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Fetches a token code for TweetInfoActivity.mClientId while a waiting dialog is shown, then
	 * opens the URL in WebViewAppActivity with that token.
	 */
	private class GetTokenCodeAsyncTask extends AsyncTask<String, String, String> {

		AppCenterApi appCenterApi = null;

		WaitingDialog dlg;

		String mUrlStr = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			appCenterApi = new AppCenterApi();

			dlg = new WaitingDialog(mContext, "正在打开");

			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {

			// The URL is kept in a field so onPostExecute can put it into the web intent.
			mUrlStr = params[0];
			String result = appCenterApi.getTokenCode(TweetInfoActivity.mClientId
					+ "");

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();

			// Only the exact result "success" counts as success. The token is then read back from
			// the same AppCenterApi instance and saved for this client id before the web page
			// opens, and any other result string is shown as a toast.
			if (result.equals("success")) {
				String tokenCode = appCenterApi.getTokenCode();

				CommonUtils commonUtils = new CommonUtils();
				commonUtils.saveAppTokenCode(TweetInfoActivity.mClientId + "",
						tokenCode);

				Intent webIntent = new Intent(mContext,
						WebViewAppActivity.class);

				webIntent.putExtra("app_url", mUrlStr + "");
				webIntent.putExtra("app_name", "");
				webIntent.putExtra("token_code", tokenCode + "");
				mContext.startActivity(webIntent);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	FileUtil fileUtil = new FileUtil();

	/**
	 * File types that FileUtil counts as previewable go through GetPreviewUrlAsyncTask with JSON
	 * built from just this file. Other files open PreviewFileActivity with JSON for all of
	 * TweetInfoActivity's attachments and disk type 2.
	 */
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType) {
		// 判断是否为预览类型
		if (fileUtil.isPreviewType(fileBean.getExtType())) {
			mFileTmpBean = fileBean;
			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(mFileTmpBean);
			FcommonJson fcommonJson = new FcommonJson();
			String dataJson = fcommonJson.generatePreViewInfoStr(list);
			new GetPreviewUrlAsyncTask().execute(fileBean.getRemoteId(),
					fileBean.getDisplayName(), dataJson);
		} else {
			FcommonJson fcommonJson = new FcommonJson();
			String dataJson = fcommonJson
					.generatePreViewInfoStr(TweetInfoActivity.mAllBoxs);
			Intent intent = new Intent(mContext, PreviewFileActivity.class);
			intent.putExtra("mFileSrcType", fileSrcType);
			intent.putExtra("fileReomteId", fileBean.getRemoteId());
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", 2);
			intent.putExtra("mCircleId", mCircleId);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Holds the last file sent for preview; skip2OpenFileAct sets it just before building the
	 * single-item list.
	 */
	private FileBean mFileTmpBean = null;

	// 打开文件预览页面的AsyncTask
	private class GetPreviewUrlAsyncTask extends
			AsyncTask<String, String, String> {

		PreviewApi previewApi = null;
		String fileId = "";
		String fileName = "";
		WaitingDialog dlg = null;
		String dataJson = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// The three parameters must come in the order file id, display name, then preview
			// JSON, as skip2OpenFileAct passes them.
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// The preview URL is read from the PreviewApi created in onPreExecute.
				String preview_url = previewApi.getPreviewUrl();
				Intent previewIntent = new Intent(mContext,
						PreviewFileWebViewActivity.class);
				previewIntent.putExtra("preview_url", preview_url);
				previewIntent.putExtra("file_id", fileId);
				previewIntent.putExtra("mDiskType", 2);
				previewIntent.putExtra("mCircleId", mCircleId);
				previewIntent.putExtra("mFileSrcType", 2);
				// 添加预览数据
				previewIntent.putExtra("preViewDataJson", dataJson);
				// The remaining extras mark the preview as not coming from a form, with an empty
				// extra id.
				previewIntent.putExtra("is_form", false);
				previewIntent.putExtra("extra_id", "");
				mContext.startActivity(previewIntent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask successed" + preview_url);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
	}
}
