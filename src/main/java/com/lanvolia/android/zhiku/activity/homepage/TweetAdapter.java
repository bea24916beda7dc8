/*
 * Binds a list of TweetBean entries to list rows. Each row shows the author's avatar, name and
 * time, HTML content with mention spans, and praise and resave counts. Below that it shows either
 * the tweet's own attachment or a reposted source tweet with that tweet's attachment. getView
 * fills a ViewHolder-cached row and wires click listeners that open the detail screen through
 * skip2TweetInfoAct, a personal card, a folder view or a file preview. PraiseAsyncTask toggles
 * praise, updates mData and calls notifyDataSetChanged so the rows are bound again.
 * GetPreviewUrlAsyncTask opens the web preview for the file that the starting click stored in
 * mFileTmpBean. Avatars and image thumbnails come from static bitmap caches; when a bitmap is
 * missing, the row shows the default header or a type icon from setBackground.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.api.TweetApi;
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
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.utils.ShowTime;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;
import com.lanvolia.android.zhiku.zhikulock.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the caller's tweet list and re-renders a row from the current TweetBean every time it is
 * requested. All per-row state lives in view tags and in listeners that capture the bean and its
 * position.
 */
public class TweetAdapter extends BaseAdapter {
	/**
	 * Built once from the constructor's context and used for every row inflation in getView.
	 */
	private LayoutInflater mInflater = null;
    private Context  mContext;
	/**
	 * Never null after construction. When the caller passes a list, the same reference is held, so
	 * changes the caller makes show up after notifyDataSetChanged. PraiseAsyncTask also changes
	 * entries in place.
	 */
	private List<TweetBean> mData;
	/**
	 * Passed to the detail screen as title_type. When it equals 2, a deleted repost hides both the
	 * source block and the attachment block.
	 */
	private int titleType = 0;
	/**
	 * Formats the raw time strings of the tweet and of its source tweet for timeTv and rootTimeTv.
	 */
	private ShowTime mShowTime = new ShowTime();
	/**
	 * Reused by the non-previewable file path: cleared, then filled with exactly one FileBean
	 * before its preview JSON is generated.
	 */
	List<BaseMyBoxBean> mBoxTmp = new ArrayList<BaseMyBoxBean>();
	/**
	 * Only its isPreviewType check is used here, to choose between the web preview and the
	 * download screen.
	 */
	FileUtil fileUtil = new FileUtil();
	BitmapUtil bitmapUtil = new BitmapUtil();
	/**
	 * Holds the file whose preview is being opened. A click handler writes it just before starting
	 * GetPreviewUrlAsyncTask, and that task's onPostExecute reads its circle id, so the assignment
	 * must happen before execute.
	 */
	private FileBean mFileTmpBean = null;

	/**
	 * A null data argument is replaced by an empty list, so getCount and getView never have to
	 * check mData for null.
	 */
	public TweetAdapter(Context context, List<TweetBean> data, int titleType) {
		mInflater = LayoutInflater.from(context);
		if (data == null) {
			mData = new ArrayList<TweetBean>();
		} else {
			mData = data;
		}
		this.titleType = titleType;
		mContext = context;
	}

	@Override
	public int getCount() {
		// One row per list entry, including null entries, which getView then renders as no view.
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the TweetBean. Code that needs the bean reads it
		// from the rootLl or contentTv tag that getView sets.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A null entry in the list produces a null row view instead of a bound row.
		final TweetBean tweet = mData.get(position);
		if (tweet == null) {
			return null;
		}
		
		ViewHolder holder = null;
		// Finding the views only on inflation and storing them in the tag avoids repeated
		// findViewById calls. A recycled view brings its holder back, but it also keeps every
		// text, visibility and listener from the previous row, which is why each branch below sets
		// all of them again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.act_tweet_list_item, null);

			holder.headerIv = (ImageView) convertView
					.findViewById(R.id.act_tweet_list_item_header_iv);
			holder.userNameTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_share_uname_tv);
			// Fake bold is applied to the name's paint only once, when the row is inflated. The
			// holder reuses the same TextView afterwards, so the setting persists.
			TextPaint tp = holder.userNameTv.getPaint(); 
			tp.setFakeBoldText(true); 
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_time_tv);
			holder.contentTv = (EmoticonTextView) convertView
					.findViewById(R.id.act_tweet_list_item_content_tv);
			holder.rootLl = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_list_item_root);
			holder.accessoriesLl = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_list_item_accessories_ll);
			holder.accessoriesIv = (ImageView) convertView
					.findViewById(R.id.act_tweet_list_item_accessories_iv);
			holder.accessoriesCountTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_accessories_count_time_tv);
			holder.fromTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_from_department_from_tv);
			holder.fromClientTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_from_department_from_client_tv);
			holder.resaveNumIc = (ImageView) convertView
					.findViewById(R.id.act_tweet_list_item_resave_iv);
			holder.resaveNumTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_resave_tv);
			holder.praiseNumIc = (ImageView) convertView
					.findViewById(R.id.act_tweet_list_item_praise_iv);
			holder.praiseNumTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_praise_tv);

			holder.rootContent = (EmoticonTextView) convertView
					.findViewById(R.id.act_tweet_list_item_root_content_tv);
			holder.rootAccessoriesLl = (LinearLayout) convertView
					.findViewById(R.id.act_tweet_list_item_root_accessories_ll);
			holder.rootAccessoriesIv = (ImageView) convertView
					.findViewById(R.id.act_tweet_list_item_root_accessories_tv);
			holder.rootAccessoriesCountTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_root_accessories_count_time_tv);
			holder.rootTimeTv = (TextView) convertView
					.findViewById(R.id.act_tweet_list_item_root_time_tv);
			holder.favoriteFlagIv = (ImageButton) convertView.findViewById(R.id.act_tweet_lsit_item_collect_ib);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The row's own bean is stored here so the onClick listener can find it through
		// findViewById on the row.
		holder.rootLl.setTag(tweet);

		// Packs the author id and the friend flag into one "id,flag" string. The click listener
		// splits it on the comma; for example, "42,true" opens the card for friend id 42 with
		// isFriend set to true.
		holder.headerIv.setTag(tweet.getFromUserId()+","+tweet.isFromUserIsFriend());
		holder.headerIv.setOnClickListener(click);
		
		// The avatar cache key is "1_" followed by the author id. A cache miss, or a cached entry
		// without a bitmap, falls back to the shared default header bitmap.
		PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get("1" +"_"+ tweet.getFromUserId());
		Bitmap bitmapHeader;
		if (photo != null) {
			bitmapHeader = photo.getPhotoBitmap();
			if (bitmapHeader == null) {
				bitmapHeader = AppContextData.getInstance().getDefaultHeaderBitmapInstance();
			}
		} else {
			bitmapHeader = AppContextData.getInstance().getDefaultHeaderBitmapInstance();
		}
		holder.headerIv.setImageBitmap(bitmapHeader);
		holder.userNameTv.setText(tweet.getFromUserName());
		// The platform string from the tweet takes priority. Only when it is null does getClient
		// turn the numeric client type into a label.
		String clientStr = tweet.getFromPlatform();
		if (clientStr == null) {
			clientStr = getClient(tweet.getClientType());
		}
		holder.fromClientTv.setText("来自:" + clientStr);
		holder.fromClientTv.setVisibility(View.GONE);
		
		// The resave icon and count appear only for a positive count, shown as "(n)". A count of
		// zero hides both views, so a recycled row never keeps them visible.
		if (tweet.getRestoreNum() > 0) {
			holder.resaveNumIc.setVisibility(View.VISIBLE);
			holder.resaveNumTv.setVisibility(View.VISIBLE);
			holder.resaveNumTv.setText("("+tweet.getRestoreNum()+")");
		} else {
			holder.resaveNumIc.setVisibility(View.GONE);
			holder.resaveNumTv.setVisibility(View.GONE);
		}
		
		// Only the icon changes with the praised state; the count text is the same in both
		// branches. The "  | " divider is added only when the resave count is positive, because
		// only then is the resave count shown next to it.
		if (tweet.isPraised()) {
			holder.praiseNumIc.setBackgroundResource(R.drawable.tweet_praise_on_ic);
			holder.praiseNumIc.setVisibility(View.VISIBLE);
			holder.praiseNumTv.setVisibility(View.VISIBLE);
			if (tweet.getRestoreNum() > 0) {
				holder.praiseNumTv.setText("赞("+tweet.getPraiseNum()+")"+"  | ");
			} else {
				holder.praiseNumTv.setText("赞("+tweet.getPraiseNum()+")"+" ");
			}
		} else {
			holder.praiseNumIc.setBackgroundResource(R.drawable.tweet_praise_off_ic);
			holder.praiseNumIc.setVisibility(View.VISIBLE);
			holder.praiseNumTv.setVisibility(View.VISIBLE);
			if (tweet.getRestoreNum() > 0) {
				holder.praiseNumTv.setText("赞("+tweet.getPraiseNum()+")"+"  | ");
			} else {
				holder.praiseNumTv.setText("赞("+tweet.getPraiseNum()+")"+" ");
			}
		}
		
		holder.praiseNumTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The type sent to the server is 1 when the tweet is already praised, meaning
				// undo, and 0 otherwise. PraiseAsyncTask maps 0 to praised true and 1 to praised
				// false after a successful response.
				int type = 0;
				if (tweet.isPraised()) {
					type = 1;
				} else {
					type = 0;
				}
				// Parameters are passed as strings in a fixed order: tweet id, type, circle id,
				// row position. PraiseAsyncTask.doInBackground reads them back by index and parses
				// the last one as the mData index.
				new PraiseAsyncTask().execute(tweet.getRemoteId(), type+"", tweet.getCircleId(), position+"");
			}
		});
		
		holder.praiseNumTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int type = 0;
				if (tweet.isPraised()) {
					type = 1;
				} else {
					type = 0;
				}
				new PraiseAsyncTask().execute(tweet.getRemoteId(), type+"", tweet.getCircleId(), position+"");
			}
		});

		// The time label is formatted from the tweet's raw time string by ShowTime.
		holder.timeTv.setText(mShowTime.showTime(tweet.getTime()));
		
		//内容
		try {
			// Content is parsed as HTML. If parsing throws, the raw string is shown as plain text,
			// which later skips the span step because plain text is not a Spannable.
			holder.contentTv.setText(Html.fromHtml(tweet.getDisplayContent_150()));
		} catch (Exception e) {
			holder.contentTv.setText(tweet.getDisplayContent_150() + "");
		}
		
		// A LinkMovementMethod is needed for ClickableSpan instances in the text to receive
		// touches.
		holder.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
		holder.contentTv.setClickable(true);
		
		//通过textview的id获得其text内容为spannable
		Spannable spannable = null;
		// Span handling runs only when the TextView holds Spannable text, which is the case after
		// a successful Html.fromHtml.
		CharSequence text1 = holder.contentTv.getText();
		if (text1 instanceof Spannable) {
			 spannable = (Spannable) text1;  
			//通过style来构造一个和spannable一模一样的SpannableStringBuilder
			SpannableStringBuilder style = new SpannableStringBuilder(spannable);  
			//把原来的那些span都给清除掉（因为TextView会自动替换超链接文字的颜色）  
			style.clearSpans(); //应该最先清楚原来的spans，避免下面的setSpan操作被清除掉
			
			//获得tweet中的@信息
			List<UserBean> mAtUserList = tweet.getAtUserList();
			if (mAtUserList != null && mAtUserList.size() > 0) {
				int startPos = 0;
				int endPos = 0;
				
				// Mentions are matched in list order. The search for each name starts at the end
				// of the previous match, so repeated names map to successive occurrences. Example:
				// text "@Ann hi @Ann" with list [Ann, Ann]. The first search from 0 finds 0,
				// giving a span over 0 to 4 and endPos 4. The second search from 4 finds 8, giving
				// a span over 8 to 12. An empty name, or a name that is not found, is skipped and
				// leaves endPos unchanged.
				for (int i = 0; i < mAtUserList.size(); i++) {
					String userName = mAtUserList.get(i).getName();
					if (userName == null || userName.equals("")) {
						continue;
					}
					
					// The search runs on the TextView's current text, whose characters match the
					// style builder made from it, so the indexes are valid for setSpan.
					startPos = holder.contentTv.getText().toString().indexOf("@" + userName, endPos);
					CommonUtils.log("i", "====================>", userName + "");
					if (startPos >= 0) {
						endPos = startPos + 1 + userName.length();
					} else {
						continue;
					}
					
					ClickableSpan clickableSpan = new ClickableSpan() {
						
						@Override
						public void onClick(View widget) {
							if (!(widget instanceof TextView)) {
								return;
							}
						}
					};
					try {
						// Each span covers the "@" plus the name, which is 1 + name length
						// characters. Any exception from an out-of-range index is caught and
						// printed, so a bad mention never breaks the row.
						style.setSpan(clickableSpan, (startPos < 0 ? 0 : startPos), (startPos + 1 + userName.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//设置指定位置textview的单击事件
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// These settings apply only when the tweet has a non-empty mention list. A
				// recycled row from a tweet with mentions can therefore keep them until it is
				// bound to another tweet that has mentions.
				holder.contentTv.setLinkTextColor(Color.BLUE);//设置超链接的颜色
			
				holder.contentTv.setFocusable(false);
				holder.contentTv.setClickable(false);
			}
			
			// The rebuilt text keeps the HTML-rendered characters but carries only the mention
			// spans, because clearSpans removed the spans that HTML parsing created.
			holder.contentTv.setText(style);
		}
	
		// Clicking the content opens the detail screen for this tweet through onContentClick,
		// which reads the bean from this tag.
		holder.contentTv.setTag(tweet);
		holder.contentTv.setOnClickListener(onContentClick);
		
		// The favorite marker is shown or hidden on every bind, so a recycled row does not keep
		// the state of the previous tweet.
		if (tweet.isFavorite()) {
			holder.favoriteFlagIv.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteFlagIv.setVisibility(View.GONE);
		}
		
		// 所属部门
		holder.fromTv.setText(tweet.getCircleName());
		
		// A null source tweet means this is an original post, so its own attachment block is
		// shown. Otherwise the row shows the reposted source tweet and that tweet's attachment
		// instead.
		final TweetBean rootTweet = tweet.getSourceTweetBean();
		if (rootTweet == null) {// 表示内容未被转存
			holder.rootLl.setVisibility(View.GONE);

			// An attachment count of zero or less hides the attachment block entirely.
			int count = tweet.getAccCount();
			if (count <= 0) {
				holder.accessoriesLl.setVisibility(View.GONE);
			} else {// 已存或归档的文件
				holder.accessoriesLl.setVisibility(View.VISIBLE);
				// A file id and a folder id both equal to "-1" mean that no file or folder can be
				// resolved. The stored file name is then shown if one exists; otherwise the row
				// shows the text "attachment missing or no permission". In every other case the
				// label reads "(n attachments)".
				if (tweet.getResFileId().equals("-1")
						&& tweet.getResFolderId().equals("-1")) {
					//文件或文件夹被删除了
					if (tweet.getResFileName() != null
							&& !tweet.getResFileName().equals("")) {
						holder.accessoriesCountTv.setText(tweet.getResFileName() + "");
					} else {
						holder.accessoriesCountTv.setText("附件不存在或无权限");
					}
				} else {
					holder.accessoriesCountTv.setText("(" + count + "个附件)");
				}

				// Stays -1 unless a FileBean is built. getFileType returns 1 for images, and only
				// images try the thumbnail cache.
				int type = -1;
				String fileName = tweet.getResFileName();
				
				// 如果是文件
				if (tweet.getResFileId() != null
						&& !tweet.getResFileId().equals("-1")) {
					// A real file id builds a FileBean from the tweet's resource fields. The same
					// bean is used for the icon, for the preview JSON and for the download screen.
					final FileBean fileBean = new FileBean();
					String extType = tweet.getResFileExt();
					// With no extension, the deleted icon is shown and the click listener is
					// removed, so a recycled row cannot open the previous row's file.
					if(extType == null){
						holder.accessoriesIv.setImageResource(R.drawable.ftype_deleted);
						holder.accessoriesIv.setOnClickListener(null);
					}else{				
						fileBean.setRemoteId(tweet.getResFileId());
						fileBean.setName(fileName);
						fileBean.setExtType(extType);
						fileBean.setSize(tweet.getResFileSize());
						fileBean.setRemoteId(tweet.getResFileId());
						fileBean.setPaasId(tweet.getResFilePaasId());
						fileBean.setOwnerName(tweet.getFromUserName());
						fileBean.setNote(tweet.getNote() + "");
						fileBean.setCreateTime(tweet.getTime());
						type = fileBean.getFileType();
						if (type == 1 && !tweet.getResFileId().equals("-1")) {// 类型是图片
							// Thumbnail cache keys are "2_" followed by the file id. If no entry
							// exists, or the entry has no bitmap, the row falls back to the
							// extension icon from setBackground.
							PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("2" + "_" + tweet.getResFileId());
							if(photoBean != null){
								Bitmap bitmap = photoBean.getPhotoBitmap();
								if (bitmap != null) {
									holder.accessoriesIv.setImageBitmap(bitmap);
								} else {
									setBackground(fileBean, holder.accessoriesIv);
								}
							}else{
								setBackground(fileBean, holder.accessoriesIv);
							}
						} else {
							setBackground(fileBean, holder.accessoriesIv);
						}
						
						// When a tweet has more than one attachment, a click opens the detail
						// screen instead of a single file. For a single file, the click returns
						// early if the extension is null or the file id is "-1". Otherwise it
						// either fetches a preview through GetPreviewUrlAsyncTask or opens
						// PreviewFileActivity for download.
						holder.accessoriesIv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (tweet.getAccCount() > 1) {//多个文件
											skip2TweetInfoAct(tweet);
										} else {//单个文件
											if (tweet.getResFileExt() == null || tweet.getResFileId().equals("-1")) {
												return;
											}
											if (fileUtil.isPreviewType(fileBean
													.getExtType())) {// 是否可预览
												// The bean gets this tweet's circle id and goes into
												// a fresh one-element list for the preview JSON.
												// mFileTmpBean keeps it for
												// GetPreviewUrlAsyncTask.onPostExecute, which reads
												// the circle id from it.
												mFileTmpBean = fileBean;
												mFileTmpBean.setCircleId(tweet.getCircleId());
												List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
												list.add(mFileTmpBean);
												FcommonJson json = new FcommonJson();
												String dataJson = json.generatePreViewInfoStr(list);
												new GetPreviewUrlAsyncTask()
														.execute(
																fileBean.getRemoteId(),
																fileBean.getDisplayName(),
																dataJson);

											} else {// 不可预览，直接进下载界面
												// The shared mBoxTmp list is cleared first so the
												// JSON describes only this file and never files left
												// from earlier clicks.
												mBoxTmp.clear();
												mBoxTmp.add(fileBean);
												FcommonJson json = new FcommonJson();
												String dataJson = json.generatePreViewInfoStr(mBoxTmp);
												
												// Opens the download screen. The extras give the
												// source and disk type 2, the remote id, the preview
												// JSON and the tweet's circle id.
												Intent intent = new Intent(mContext, PreviewFileActivity.class);
												intent.putExtra("mFileSrcType", 2);
												intent.putExtra("fileReomteId", fileBean.getRemoteId());
												intent.putExtra("preViewDataJson", dataJson);
												intent.putExtra("mDiskType", 2);
												intent.putExtra("mCircleId", tweet.getCircleId());
												mContext.startActivity(intent);
											}
										}
									}
								});
					}
				} else if (tweet.getResFolderId() != null
						&& !tweet.getResFolderId().equals("-1")) {// 如果是文件夹。
					// A folder attachment shows the folder icon. A single folder opens
					// SpaceDiskShowActivity at that folder, with its name and circle id; several
					// attachments go to the detail screen instead.
					holder.accessoriesIv
							.setImageResource(R.drawable.ftype_folder);
					holder.accessoriesIv
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (tweet.getAccCount() > 1) {//多个文件
										skip2TweetInfoAct(tweet);
									}
									else {//单个文件
										Intent intent = new Intent(mContext, SpaceDiskShowActivity.class);
										intent.putExtra("mCircleTitleBundle", tweet.getResFolderName());
										intent.putExtra("mCircleIdBundle", tweet.getCircleId());
										intent.putExtra("mCurrentParentId", tweet.getResFolderId());
										mContext.startActivity(intent);
									}
								}
							});

				} else {//文件或文件夹不存在或无权限
					// Neither a file nor a folder resolves, so the row shows the deleted icon. The
					// empty listener replaces any listener left on a recycled view, so the click
					// does nothing.
					holder.accessoriesIv
					.setImageResource(R.drawable.ftype_deleted);
					holder.accessoriesIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}

			}
		} else {//内容被转存
			// A deleted tweet shown with titleType 2 hides both the source block and the
			// attachment block.
			if (tweet.isDelete() && titleType == 2) {
				holder.rootLl.setVisibility(View.GONE);
				holder.accessoriesLl.setVisibility(View.GONE);
			} else {
				// A repost never shows its own attachment block; only the source tweet's
				// attachments appear, inside rootLl.
				holder.rootLl.setVisibility(View.VISIBLE);
				holder.accessoriesLl.setVisibility(View.GONE);
				holder.rootTimeTv.setText(mShowTime.showTime(rootTweet.getTime()));//转存时间
				// A source tweet with remote id "-1" is shown as plain text without an author
				// prefix. Otherwise "name:" is put in front of the content and the whole string is
				// parsed as HTML. An empty or null author name gives no prefix.
				if (rootTweet.getRemoteId().equals("-1")) {
					holder.rootContent.setText(rootTweet.getDisplayContent_150());
				} else {
					String name = rootTweet.getFromUserName();
					if (name != null && !name.equals("")) {
						name = name + ":";
					} else {
						name = "";
					}
					
					try {
						holder.rootContent.setText(Html.fromHtml(name + rootTweet.getDisplayContent_150()));
					} catch (Exception e) {
						holder.rootContent.setText(name + rootTweet.getDisplayContent_150() + "");
					}
				}
				
				holder.rootContent.setClickable(true);
				holder.rootContent.setMovementMethod(LinkMovementMethod.getInstance());
				
				//通过textview的id获得其text内容为spannable
				Spannable rootContentSpannable = null;
				// This repeats the mention-span steps from the main content, but for the source
				// tweet's text and its own mention list. The same advancing endPos search applies.
				CharSequence text2 = holder.rootContent.getText();
				if (text2 instanceof Spannable) {
					rootContentSpannable = (Spannable) text2;  
					//通过style来构造一个和spannable一模一样的SpannableStringBuilder
					SpannableStringBuilder style = new SpannableStringBuilder(rootContentSpannable);  
					//把原来的那些span都给清除掉（因为TextView会自动替换超链接文字的颜色）  
					style.clearSpans(); //应该最先清楚原来的spans，避免下面的setSpan操作被清除掉
					
					//获得rootTweet中的@信息
					List<UserBean> mAtUserList = rootTweet.getAtUserList();
					if (mAtUserList != null && mAtUserList.size() > 0) {
						int startPos = 0;
						int endPos = 0;
						
						// Each name is searched for in the rootContent text, starting from the end
						// of the previous match. Names that are empty or not found are skipped.
						for (int i = 0; i < mAtUserList.size(); i++) {
							String userName = mAtUserList.get(i).getName();
							if (userName == null || userName.equals("")) {
								continue;
							}
							
							// Indexes come from the TextView's current text, which has the same
							// characters as the builder the spans are placed on.
							startPos = holder.rootContent.getText().toString().indexOf("@" + userName, endPos);
							CommonUtils.log("i", "====================>", userName + "");
							if (startPos >= 0) {
								endPos = startPos + 1 + userName.length();
							} else {
								continue;
							}
							
							ClickableSpan clickableSpan = new ClickableSpan() {
								
								@Override
								public void onClick(View widget) {
									if (!(widget instanceof TextView)) {
										return;
									}
								}
							};
							try {
								// The span covers "@" plus the name. A range error is caught and
								// printed, so a bad mention does not break the row.
								style.setSpan(clickableSpan, (startPos < 0 ? 0 : startPos), (startPos + 1 + userName.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//设置指定位置textview的单击事件
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						holder.rootContent.setLinkTextColor(Color.BLUE);//设置超链接的颜色
					
						holder.rootContent.setFocusable(false);
						holder.rootContent.setClickable(false);
					}
					
					// The source text keeps only the mention spans, because clearSpans removed the
					// spans created by HTML parsing.
					holder.rootContent.setText(style);
				}

				// The tag is the outer tweet, not the source tweet, so clicking the source text
				// opens the detail screen for the repost.
				holder.rootContent.setTag(tweet);
				holder.rootContent.setOnClickListener(onContentClick);

				// The attachment count and the resource fields come from the source tweet, not
				// from the outer tweet.
				int count = rootTweet.getAccCount();
				if (count <= 0) {
					holder.rootAccessoriesLl.setVisibility(View.GONE);
				} else {
					holder.rootAccessoriesLl.setVisibility(View.VISIBLE);
					// When both ids are "-1", the label shows the stored file name or the
					// missing-attachment text; otherwise it shows the attachment count.
					if (rootTweet.getResFileId().equals("-1")
							&& rootTweet.getResFolderId().equals("-1")) {
						//文件或文件夹被删除了
						if (rootTweet.getResFileName() != null
								&& !rootTweet.getResFileName().equals("")) {
							holder.rootAccessoriesCountTv.setText(rootTweet.getResFileName() + "");
						} else {
							holder.rootAccessoriesCountTv.setText("附件不存在或无权限");
						}
					} else {
						holder.rootAccessoriesCountTv.setText("(" + count
								+ "个附件)");
					}
					
					int type = -1;

					// 如果是某个文件
					if (!rootTweet.getResFileId().equals("-1")) {
						// The FileBean is built from the source tweet's fields. With a null
						// extension, only the deleted icon is set, but the click listener below is
						// still attached and returns early in that case.
						final FileBean fileBean = new FileBean();
						String extType = rootTweet.getResFileExt();
						if(extType == null){
							holder.rootAccessoriesIv.setImageResource(R.drawable.ftype_deleted);
						}else{					
					
							fileBean.setRemoteId(rootTweet.getResFileId());							
							fileBean.setExtType(extType);
							fileBean.setPaasId(rootTweet.getResFilePaasId());															
							fileBean.setOwnerName(rootTweet.getFromUserName());							
							fileBean.setNote(rootTweet.getNote() + "");
							fileBean.setCreateTime(rootTweet.getTime());				
							fileBean.setSize(rootTweet.getResFileSize());							
							fileBean.setName(rootTweet.getResFileName());
							
							type = fileBean.getFileType();							
							if (type == 1) {// 类型是图片
								// Uses the same "2_" plus file id key into the thumbnail cache,
								// falling back to the extension icon.
								PhotoBean photoBean = DownLoadThumbnailTask.mFileBitmap.get("2" + "_" + rootTweet.getResFileId());
								if(photoBean != null){
									Bitmap bitmap = photoBean
											.getPhotoBitmap();
									if (bitmap != null) {
										holder.rootAccessoriesIv.setImageBitmap(bitmap);
									} else {
										setBackground(fileBean, holder.rootAccessoriesIv);
									}
								}else{
									setBackground(fileBean, holder.rootAccessoriesIv);
								}

							} else {
								setBackground(fileBean, holder.rootAccessoriesIv);
							}
						}

						// More than one attachment opens the detail screen for the outer tweet. A
						// single file returns early for a null extension or a "-1" id. Otherwise
						// it previews or downloads as in the own-attachment path, but uses the
						// source tweet's circle id.
						holder.rootAccessoriesIv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (rootTweet.getAccCount() > 1) {//多个文件
											skip2TweetInfoAct(tweet);
										}
										else if (rootTweet.getResFileExt() == null || rootTweet.getResFileId().equals("-1")) {
											return;
										}
										else {//单个文件
											if (fileUtil.isPreviewType(fileBean.getExtType())) {// 是否可预览
												// The source tweet's circle id is stored on the bean
												// before GetPreviewUrlAsyncTask starts, because its
												// onPostExecute reads that id from mFileTmpBean.
												mFileTmpBean = fileBean;
												mFileTmpBean.setCircleId(rootTweet.getCircleId());
												List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
												list.add(mFileTmpBean);
												FcommonJson json = new FcommonJson();
												String dataJson = json.generatePreViewInfoStr(list);
												new GetPreviewUrlAsyncTask()
														.execute(fileBean.getRemoteId(),
																fileBean.getDisplayName(),
																dataJson);
											} else {// 不可预览，直接进下载界面
												// The shared list is cleared so the generated JSON
												// holds only this one file.
												mBoxTmp.clear();
												mBoxTmp.add(fileBean);
												FcommonJson json = new FcommonJson();
												String dataJson = json.generatePreViewInfoStr(mBoxTmp);
												
												Intent intent = new Intent(mContext, PreviewFileActivity.class);
												intent.putExtra("mFileSrcType", 2);
												intent.putExtra("fileReomteId", fileBean.getRemoteId());
												intent.putExtra("preViewDataJson", dataJson);
												intent.putExtra("mDiskType", 2);
												intent.putExtra("mCircleId", rootTweet.getCircleId());
												mContext.startActivity(intent);
											}
										}
									}
								});
					}
					// 如果是文件夹。
					else if (!rootTweet.getResFolderId().equals("-1")) {
						// A source folder opens SpaceDiskShowActivity with the source tweet's
						// folder name, circle id and folder id, unless there are several
						// attachments.
						holder.rootAccessoriesIv
								.setImageResource(R.drawable.ftype_folder);
						holder.rootAccessoriesIv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (rootTweet.getAccCount() > 1) {//多个文件
											skip2TweetInfoAct(tweet);
										}
										else {										
											Intent intent = new Intent(mContext, SpaceDiskShowActivity.class);
											intent.putExtra("mCircleTitleBundle", rootTweet.getResFolderName());
											intent.putExtra("mCircleIdBundle", rootTweet.getCircleId());
											intent.putExtra("mCurrentParentId", rootTweet.getResFolderId());
											mContext.startActivity(intent);
										}
									}
								});
					} 
					//文件或文件夹不存在或无权限
					else{
						// The deleted icon is shown together with a listener that does nothing,
						// which overwrites any listener left on a recycled view.
						holder.rootAccessoriesIv
						.setImageResource(R.drawable.ftype_deleted);
						holder.rootAccessoriesIv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
											
									}
								});
						
					}

				}
			}
		}
		
		return convertView;
	}

	/**
	 * Holds the views found at inflation so that getView can rebind a recycled row without
	 * searching the layout again. Views named root belong to the reposted source block, and views
	 * named accessories belong to the tweet's own attachment.
	 */
	private static class ViewHolder {
		public ImageView headerIv;

		public TextView userNameTv;
		public TextView timeTv;
		public EmoticonTextView contentTv;

		public LinearLayout rootLl;
		public EmoticonTextView rootContent;
		public LinearLayout rootAccessoriesLl;
		public ImageButton favoriteFlagIv;

		public LinearLayout accessoriesLl;
		public ImageView accessoriesIv;
		public TextView accessoriesCountTv;

		public ImageView rootAccessoriesIv;
		public TextView rootAccessoriesCountTv;
		public TextView rootTimeTv;

		public TextView fromTv;
		public TextView fromClientTv;
		public ImageView resaveNumIc;
		public TextView resaveNumTv;
		
		public ImageView praiseNumIc;
		public TextView praiseNumTv;
	}
	
	
	/**
	 * Packs the tweet, and its source tweet if it has one, into a Bundle for TweetInfoActivity. A
	 * null bean does nothing. With a source tweet, tweet_fs_count is overwritten by the source
	 * count; for example, an own count of 0 and a source count of 3 sends 3. Mention lists are
	 * serialized to JSON by JsonParse.
	 */
	private void skip2TweetInfoAct(TweetBean tweetBean) {
		if (tweetBean != null) {
			JsonParse jsonParse = new JsonParse();
			Bundle bundle = new Bundle();
			bundle.putInt("tweet_owner_id", tweetBean.getFromUserId());
			bundle.putString("tweet_owner_name", tweetBean.getFromUserName());
			bundle.putString("tweet_owner_account", tweetBean.getFromUserAccount());
			bundle.putBoolean("is_friend", tweetBean.isFromUserIsFriend());
			bundle.putInt("from_client", tweetBean.getClientType());
			bundle.putString("sign", tweetBean.getFromUserSign());
			bundle.putString("tweet_id", tweetBean.getRemoteId());
			bundle.putString("content", tweetBean.getContent());

			bundle.putString("circle_name", tweetBean.getCircleName());
			bundle.putString("circle_id", tweetBean.getCircleId());
			bundle.putString("time", tweetBean.getTime());
			bundle.putInt("tweet_fs_count", tweetBean.getAccCount());
	
			TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
			if (rootTweetBean != null) {
				bundle.putString("root_time", rootTweetBean.getTime() + "");
				bundle.putInt("tweet_fs_count", rootTweetBean.getAccCount());
			
				bundle.putString("root_content", rootTweetBean.getContent());
				bundle.putString("root_tweet_owner_account", rootTweetBean.getFromUserAccount());
				bundle.putString("root_tweet_owner_name", rootTweetBean.getFromUserName());
				String atUserRootStr = jsonParse.generateAtUserJson(rootTweetBean.getAtUserList());
				bundle.putString("at_user_list_root", atUserRootStr);
				bundle.putBoolean("root_is_delete", rootTweetBean.isDelete());
				bundle.putString("get_fs_tweet_id", rootTweetBean.getRemoteId());
			}
			
			// These extras are added after the source-tweet block, so they always describe the
			// outer tweet. The type extra is fixed at 0.
			bundle.putInt("title_type", titleType);
			bundle.putInt("resave_num", tweetBean.getRestoreNum());
			bundle.putInt("praise_num", tweetBean.getPraiseNum());
			bundle.putInt("type", 0);
			bundle.putBoolean("is_favorite", tweetBean.isFavorite());
			bundle.putBoolean("is_delete", tweetBean.isDelete());
			String atUserStr = jsonParse.generateAtUserJson(tweetBean.getAtUserList());
			bundle.putString("at_user_list", atUserStr);

			Intent intent = new Intent(mContext, TweetInfoActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Chooses a file-type icon from getFileType and a case-insensitive match on the extension. A
	 * null or empty extension gives the deleted icon, and an extension that matches nothing gives
	 * ftype_undefine. For example, "DOCX" with a type outside 1 to 3 reaches the last branch and
	 * gets ftype_doc.
	 */
	public static void setBackground(FileBean fileBean, ImageView iv) {
		String extType = fileBean.getExtType();
		if(extType == null || extType.equals("")){
			iv.setImageResource(R.drawable.ftype_deleted);
		}else{
			int fileType = fileBean.getFileType();
			// Drops any thumbnail bitmap left from a recycled row before the resource icon is set.
			iv.setImageBitmap(null);
			if (fileType == 1) {// 图片格式
				if (extType.equalsIgnoreCase("bmp")) {
					iv.setImageResource(R.drawable.ftype_bmp);
				} else if (extType.equalsIgnoreCase("gif")) {
					iv.setImageResource(R.drawable.ftype_gif);
				} else if (extType.equalsIgnoreCase("jpg")
						|| extType.equalsIgnoreCase("jpeg")) {
					iv.setImageResource(R.drawable.ftype_jpg);
				} else if (extType.equalsIgnoreCase("png")) {
					iv.setImageResource(R.drawable.ftype_png);
				} else if (extType.equalsIgnoreCase("swf")
						|| extType.equalsIgnoreCase("f4v")
						|| extType.equalsIgnoreCase("flv")
						|| extType.equalsIgnoreCase("hlv")) {
					iv.setImageResource(R.drawable.ftype_swf);
				} else if (extType.equalsIgnoreCase("flac")) {
					iv.setImageResource(R.drawable.ftype_music);
				} else {
					iv.setImageResource(R.drawable.ftype_undefine);
				}
			} else if (fileType == 2) {// 音乐格式.
				if (extType.equalsIgnoreCase("mp3")
						|| extType.equalsIgnoreCase("wma")
						|| extType.equalsIgnoreCase("amr")
						|| extType.equalsIgnoreCase("wave")
						|| extType.equalsIgnoreCase("mid")
						|| extType.equalsIgnoreCase("ram")
						|| extType.equalsIgnoreCase("aac")
						|| extType.equalsIgnoreCase("ac3")
						|| extType.equalsIgnoreCase("ape")
						|| extType.equalsIgnoreCase("cda")
						|| extType.equalsIgnoreCase("dts")
						|| extType.equalsIgnoreCase("flac")
						|| extType.equalsIgnoreCase("m1a")
						|| extType.equalsIgnoreCase("m2a")
						|| extType.equalsIgnoreCase("m4a")
						|| extType.equalsIgnoreCase("mka")
						|| extType.equalsIgnoreCase("mp2")
						|| extType.equalsIgnoreCase("mpa")
						|| extType.equalsIgnoreCase("ra")
						|| extType.equalsIgnoreCase("tta")
						|| extType.equalsIgnoreCase("wav")
						|| extType.equalsIgnoreCase("wma")
						|| extType.equalsIgnoreCase("wv")
						|| extType.equalsIgnoreCase("mid")
						|| extType.equalsIgnoreCase("midi")
						|| extType.equalsIgnoreCase("ogg")
						|| extType.equalsIgnoreCase("oga")) {
					iv.setImageResource(R.drawable.ftype_music);
				} else if (extType.equalsIgnoreCase("swf")
						|| extType.equalsIgnoreCase("f4v")
						|| extType.equalsIgnoreCase("flv")
						|| extType.equalsIgnoreCase("hlv")) {
					iv.setImageResource(R.drawable.ftype_swf);
				} else if (extType.equalsIgnoreCase("flac")) {
					iv.setImageResource(R.drawable.ftype_music);
				} else {
					iv.setImageResource(R.drawable.ftype_undefine);
				}
			} else if (fileType == 3) {// 视频格式
				if (extType.equalsIgnoreCase("avi")
						|| extType.equalsIgnoreCase("mpg")
						|| extType.equalsIgnoreCase("mov")
						|| extType.equalsIgnoreCase("asf")
						|| extType.equalsIgnoreCase("wmv")
						|| extType.equalsIgnoreCase("dat")
						|| extType.equalsIgnoreCase("3gp")
						|| extType.equalsIgnoreCase("3gpp")
						|| extType.equalsIgnoreCase("mkv")
						|| extType.equalsIgnoreCase("rmvb")
						|| extType.equalsIgnoreCase("mp4")
						|| extType.equalsIgnoreCase("wm")
						|| extType.equalsIgnoreCase("wmp")
						|| extType.equalsIgnoreCase("ram")
						|| extType.equalsIgnoreCase("rm")
						|| extType.equalsIgnoreCase("rp")
						|| extType.equalsIgnoreCase("rpm")
						|| extType.equalsIgnoreCase("rt")
						|| extType.equalsIgnoreCase("smil")
						|| extType.equalsIgnoreCase("scm")
						|| extType.equalsIgnoreCase("m1v")
						|| extType.equalsIgnoreCase("m2v")
						|| extType.equalsIgnoreCase("m2p")
						|| extType.equalsIgnoreCase("m2ts")
						|| extType.equalsIgnoreCase("mp2v")
						|| extType.equalsIgnoreCase("mpe")
						|| extType.equalsIgnoreCase("mpeg")
						|| extType.equalsIgnoreCase("mpeg1")
						|| extType.equalsIgnoreCase("mpeg2")
						|| extType.equalsIgnoreCase("mpv2")
						|| extType.equalsIgnoreCase("pss")
						|| extType.equalsIgnoreCase("pva")
						|| extType.equalsIgnoreCase("tp")
						|| extType.equalsIgnoreCase("tpr")
						|| extType.equalsIgnoreCase("ts")
						|| extType.equalsIgnoreCase("m4b")
						|| extType.equalsIgnoreCase("m4p")
						|| extType.equalsIgnoreCase("m4v")
						|| extType.equalsIgnoreCase("mpeg4")
						|| extType.equalsIgnoreCase("3g2")
						|| extType.equalsIgnoreCase("amv")
						|| extType.equalsIgnoreCase("csf")
						|| extType.equalsIgnoreCase("divx")
						|| extType.equalsIgnoreCase("evo")
						|| extType.equalsIgnoreCase("mod")
						|| extType.equalsIgnoreCase("pmp")
						|| extType.equalsIgnoreCase("vp6")
						|| extType.equalsIgnoreCase("bik")
						|| extType.equalsIgnoreCase("mts")
						|| extType.equalsIgnoreCase("xv")
						|| extType.equalsIgnoreCase("xlmv")
						|| extType.equalsIgnoreCase("ogm")
						|| extType.equalsIgnoreCase("ogv")
						|| extType.equalsIgnoreCase("ogx")) {
					iv.setImageResource(R.drawable.ftype_movie);
				} else if (extType.equalsIgnoreCase("swf")
						|| extType.equalsIgnoreCase("f4v")
						|| extType.equalsIgnoreCase("flv")
						|| extType.equalsIgnoreCase("hlv")) {
					iv.setImageResource(R.drawable.ftype_swf);
				} else {
					iv.setImageResource(R.drawable.ftype_undefine);
				}
			} else {
				// This branch handles types other than 1, 2 and 3: applications, documents,
				// archives and text files, each matched by extension.
				if (extType.equalsIgnoreCase("apk")) {
					iv.setImageResource(R.drawable.ftype_apk);
				} else if (extType.equalsIgnoreCase("swf")
						|| extType.equalsIgnoreCase("f4v")
						|| extType.equalsIgnoreCase("flv")
						|| extType.equalsIgnoreCase("hlv")) {
					iv.setImageResource(R.drawable.ftype_swf);
				} else if (extType.equalsIgnoreCase("flac")) {
					iv.setImageResource(R.drawable.ftype_music);
				} else if (extType.equalsIgnoreCase("msi")) {
					iv.setImageResource(R.drawable.ftype_msi);
				} else if (extType.equalsIgnoreCase("doc")
						|| extType.equalsIgnoreCase("docx")) {
					iv.setImageResource(R.drawable.ftype_doc);
				} else if (extType.equalsIgnoreCase("exe")) {
					iv.setImageResource(R.drawable.ftype_exe);
				} else if (extType.equalsIgnoreCase("ipa")) {
					iv.setImageResource(R.drawable.ftype_ipa);
				} else if (extType.equalsIgnoreCase("iso")) {
					iv.setImageResource(R.drawable.ftype_iso);
				} else if (extType.equalsIgnoreCase("pdf")) {
					iv.setImageResource(R.drawable.ftype_pdf);
				} else if (extType.equalsIgnoreCase("ppt")
						|| extType.equalsIgnoreCase("pptx")) {
					iv.setImageResource(R.drawable.ftype_ppt);
				} else if (extType.equalsIgnoreCase("xls")
						|| extType.equalsIgnoreCase("xlsx")) {
					iv.setImageResource(R.drawable.ftype_xlsx);
				} else if (extType.equalsIgnoreCase("rar")
						|| extType.equalsIgnoreCase("zip")
						|| extType.equalsIgnoreCase("TAR")
						|| extType.equalsIgnoreCase("GZ")
						|| extType.equalsIgnoreCase("UUE")
						|| extType.equalsIgnoreCase("BZ2")
						|| extType.equalsIgnoreCase("JAR")) {
					iv.setImageResource(R.drawable.ftype_rar);
				} else if (extType.equalsIgnoreCase("txt")
						|| extType.equalsIgnoreCase("rtf")
						|| extType.equalsIgnoreCase("xml")
						|| extType.equalsIgnoreCase("sql")
						|| extType.equalsIgnoreCase("log")
						|| extType.equalsIgnoreCase("ini")) {
					iv.setImageResource(R.drawable.ftype_txt);
				} else {
					iv.setImageResource(R.drawable.ftype_undefine);
				}
			}
		}

	}
	
	/**
	 * Maps a client code to a label: 2 is Android and 3 is iPhone. Any other value, such as 5,
	 * keeps the default "Web".
	 */
	private static String getClient(int client) {
		String clientStr = "Web版";
		switch (client) {
		case 2:
			clientStr = "Android版";
			break;
		case 3:
			clientStr = "iPhone版";
			break;
		}
		return clientStr;
	}
	
	/**
	 * Expects v to be a whole row, because it finds rootLl inside v and reads the TweetBean that
	 * getView stored there. It then builds the same Bundle as skip2TweetInfoAct and starts
	 * TweetInfoActivity.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			LinearLayout rootLl = (LinearLayout) v.findViewById(R.id.act_tweet_list_item_root);
			TweetBean tweetBean = (TweetBean) rootLl.getTag();
			
			Bundle bundle = new Bundle();
			bundle.putInt("tweet_owner_id", tweetBean.getFromUserId());
			bundle.putString("tweet_owner_name", tweetBean.getFromUserName());
			bundle.putString("tweet_owner_account", tweetBean.getFromUserAccount());
			bundle.putBoolean("is_friend", tweetBean.isFromUserIsFriend());
			bundle.putInt("from_client", tweetBean.getClientType());
			bundle.putString("sign", tweetBean.getFromUserSign());
			bundle.putString("tweet_id", tweetBean.getRemoteId());
			bundle.putString("content", tweetBean.getContent());

			bundle.putString("circle_name", tweetBean.getCircleName());
			bundle.putString("circle_id", tweetBean.getCircleId());
			bundle.putString("time", tweetBean.getTime());
			bundle.putInt("tweet_fs_count", tweetBean.getAccCount());
	
			JsonParse jsonParse = new JsonParse();
			TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
			if (rootTweetBean != null) {
				bundle.putString("root_time", rootTweetBean.getTime() + "");
				// As in skip2TweetInfoAct, a source tweet's attachment count replaces the outer
				// tweet's tweet_fs_count.
				bundle.putInt("tweet_fs_count", rootTweetBean.getAccCount());
				bundle.putString("root_content", rootTweetBean.getContent());
				bundle.putString("root_tweet_owner_account", rootTweetBean.getFromUserAccount());
				bundle.putString("root_tweet_owner_name", rootTweetBean.getFromUserName());
				String atUserRootStr = jsonParse.generateAtUserJson(rootTweetBean.getAtUserList());
				bundle.putString("at_user_list_root", atUserRootStr);
				bundle.putBoolean("root_is_delete", rootTweetBean.isDelete());
				bundle.putString("get_fs_tweet_id", rootTweetBean.getRemoteId());
			}
			
			bundle.putInt("title_type", titleType);
			bundle.putInt("resave_num", tweetBean.getRestoreNum());
			bundle.putInt("praise_num", tweetBean.getPraiseNum());
			bundle.putInt("type", 0);
			bundle.putBoolean("is_favorite", tweetBean.isFavorite());
			bundle.putBoolean("is_delete", tweetBean.isDelete());
			String atUserStr = jsonParse.generateAtUserJson(tweetBean.getAtUserList());
			bundle.putString("at_user_list", atUserStr);

			Intent intent = new Intent(mContext, TweetInfoActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Wraps a bitmap in a BitmapDrawable built without a Resources argument.
	 */
	private Drawable bitmapToDrawable(Bitmap bitmap){ 
	         BitmapDrawable bd = new BitmapDrawable(bitmap); 
	         return (Drawable)bd; 
	}
	
	private Drawable getDrawable(Context context, int resId) {
    	return context.getResources().getDrawable(resId);
    }
	
    /**
     * Reads the TweetBean from the clicked view's tag, set on contentTv or rootContent in getView,
     * and opens its detail screen.
     */
    private View.OnClickListener onContentClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TweetBean tweetBean = (TweetBean) v.getTag();	
			skip2TweetInfoAct(tweetBean);
		}
	};

    /**
     * Opens the author's personal card only when ListenNetState reports a connection; otherwise it
     * shows a toast saying the network connection failed. The tag must be the "id,flag" string
     * built in getView, because index 0 is parsed as an int and index 1 as a boolean.
     */
    private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(ListenNetState.haveInternet()){
				String[] idfs = ((String)v.getTag()).split(",");
				Intent intent = new Intent(mContext, PersonalCardActivity.class);
			    Bundle bundle = new Bundle();
			    bundle.putInt("friendId", Integer.parseInt(idfs[0]));
			    bundle.putBoolean("isFriend", Boolean.parseBoolean(idfs[1]));
			    intent.putExtras(bundle);
			    mContext.startActivity(intent);
			}else{
				Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 获取预览文件url地址
	 *
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * The fields are set in onPreExecute and doInBackground and read in onPostExecute on the
		 * UI thread. The three parameters are the file id, the display name and the preview JSON,
		 * in that order.
		 */
		PreviewApi previewApi = null;
		String fileId = "";
		String fileName = "";
		String dataJson = "";
		WaitingDialog dlg = null;

		/**
		 * Shows a waiting dialog with the text "Loading" on the UI thread. onPostExecute closes it
		 * before doing anything else.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		/**
		 * Stores the three parameters by index for use in onPostExecute and always reports
		 * "success".
		 */
		@Override
		protected String doInBackground(String... params) {
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		/**
		 * On "success", builds the intent for PreviewFileWebViewActivity. The URL comes from
		 * previewApi.getPreviewUrl(), and the circle id comes from mFileTmpBean, which the click
		 * handler set before starting this task. Any other result is shown as a toast.
		 */
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
					String url = previewApi.getPreviewUrl();
					Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
					intent.putExtra("preview_url", url);
					intent.putExtra("file_id", fileId);
					intent.putExtra("mDiskType", 2);
					intent.putExtra("mCircleId", mFileTmpBean.getCircleId());
					intent.putExtra("mFileSrcType", 2); 
					intent.putExtra("preViewDataJson", dataJson);
					intent.putExtra("is_form", false);
					intent.putExtra("extra_id", "");
					mContext.startActivity(intent);
					CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed" + url);
			} else {
				
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
			}

			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Sends a praise or un-praise request off the UI thread. After a successful response it
	 * updates mData and redraws the list, so that each row shows the server's count.
	 */
	private class PraiseAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = new TweetApi();

		/**
		 * Filled in doInBackground from the string parameters and read in onPostExecute. pos is
		 * the row position captured when the listener was bound, and it must still point to the
		 * same tweet in mData when the response arrives.
		 */
		int pos = 0;
		int type = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String tweetId = params[0];
			type = Integer.valueOf(params[1]).intValue();
			String circleId = params[2];
			pos = Integer.valueOf(params[3]).intValue();
			
			// Runs the network call on the worker thread. The returned string decides the outcome:
			// "success" or an error value that is passed on to the error handler.
			return tweetApi.praiseTweet(tweetId, type,circleId);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();

			// The praised flag follows the request type, with 0 setting true and 1 setting false.
			// The praise count becomes the size of the user list from the response; for example,
			// three returned users give "Praise(3)" after notifyDataSetChanged rebinds the row.
			if (result.equals("success")) {
				List<UserBean> praiseUsers = tweetApi.getUsers();
		
				if (type == 0) {
					mData.get(pos).setPraised(true);
				} else{
					mData.get(pos).setPraised(false);
				}
				
				mData.get(pos).setPraiseNum(praiseUsers.size());
				
				notifyDataSetChanged();
				
			} else {
				
				// Failures go to the main tab activity's shared handler, together with the API
				// response code, instead of being handled here.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, tweetApi.getResponseCode());// 处理错误返回

			}

			super.onPostExecute(result);
		}
	}
}
