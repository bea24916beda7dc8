/*
 * Wraps the server's tweet endpoints, built from ConstData.GENERAL_URL, the user's remote id and
 * "/tweet", for posting, content checking, paged listing, detail, delete, option and praise
 * requests. Each request method first checks ListenNetState.haveInternet(), builds a URL, sends it
 * through mAndroidHttp, and when the status is "200" parses the body with a new TweetJson. It then
 * stores the server's own code in mResponseCode and returns a message string, or a fixed error
 * text otherwise. Parsed data is kept in shared fields that later calls clear or overwrite, so
 * each getter must be read after the request that fills it.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.TweetJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TweetApi extends BaseApi{

	// 声明工具类返回值变量
	private List<TweetBean> mTweets = new ArrayList<TweetBean>();
	/**
	 * Holds list authors from getTweets and praising users from praiseTweet; both clear it, so it
	 * reflects whichever of the two ran last.
	 */
	private List<UserBean> mUsers = new ArrayList<UserBean>();
	/**
	 * Filled only by getTweetInfo and read through getBoxs.
	 */
	private List<BaseMyBoxBean> mBoxs = new ArrayList<BaseMyBoxBean>();
	
	// 接口路径
	private final String mController = "/tweet"; 
	// service取出的json数据
	private String mResultJson = null;
	// 是否有下一页
	private boolean mHasNext = false;
	// 解析结果中的数量
	private int mResaveNum = 0;
	
	// 动态的类型
	public static final int TWEET_MSG = 0;
	/**
	 * These values go into the type query parameter of getTweets, where TWEET_RESTORE also raises
	 * the page size.
	 */
	public static final int TWEET_CIRCLE = 1;
	public static final int TWEET_COLLECTION = 2;
	public static final int TWEET_ATME = 3;
	public static final int TWEET_RESTORE = 4;
	
	/**
	 * A separate set of values that reuses 0 and 1 from the tweet types above, so the two sets
	 * must not be mixed up.
	 */
	public static final int TWEET_TOP = 0;
	public static final int TWEET_PUBLICE_NOTICE = 1;
	
	/**
	 * Set from the second value parsed by getTweetInfo and left unchanged when that request fails.
	 */
	public String mClientId = "";
	
	/**
	 * Starts at 200 and is only updated after an HTTP "200" reply, so a failed request leaves the
	 * previous request's value in place.
	 */
	private int mResponseCode = 200;

	public TweetApi(){
		super();
	}
	
	/**
	 * 发表动态
	 * @param type 动态的类型
	 * @param circleId 在哪个圈子发表
	 * @param rootId 根动态ID
	 * @param message 消息内容
	 * @param myBoxFileIds	微盘文件ID 多个以”,“隔开
	 * @param myBoxFolderIds 微盘文件夹ID 多个以”,“隔开
	 * @param fileIds 圈子文件ID
	 * @param folderIds 圈子文件夹ID
	 * @return 返回结果信息
	 */
	public String addTweet(int type, String circleId, String rootId, String message, 
			String myBoxFileIds, String myBoxFolderIds, String fileIds, String folderIds){
		// Starts empty, but every branch below assigns a message.
		String code = "";
		
		if(ListenNetState.haveInternet()){
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController;
			CommonUtils.log("i", "uuuuuuuuuuuuuuuu", urlString);
			TweetJson tweetJson = new TweetJson();
			String postParam = tweetJson.addTweetJson(type, circleId, rootId, message, 
					myBoxFileIds, myBoxFolderIds, fileIds, folderIds);
			
			// result[0] is compared as the status text and result[1] is handed to the parser as
			// the body; a null result is treated as no connection.
			String result[] = mAndroidHttp.httpConnection("POST", urlString, postParam);
			if(result != null){
				// Plain string equality, so any status other than exactly "200" is reported with
				// that status appended.
				if(result[0].equals("200")) {
					mResponseCode = tweetJson.parseResponseCode(result[1]);
					code = tweetJson.parseResultMessage(result[1]);
				}
				else
					code = "连接服务器失败,错误码为：" + result[0];
			}else
				code = "连接服务器失败";
		}else{
			code = "网络连接失败，请检查网络设置";
		}
		
		return code;
	}
	
	/**
	 * 内容过滤
	 * @param circleId 圈子ID
	 * @param message 检索的内容
	 * @return 返回结果信息
	 */
	public String checkTweet(String circleId, String message){
		String code = "";
		
		if(ListenNetState.haveInternet()){
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController + "/content";
			CommonUtils.log("i", "uuuuuuuuuuuuuuuu", urlString);
			TweetJson tweetJson = new TweetJson();
			// If a put fails, the exception is only printed and the partly filled object is still
			// posted.
			JSONObject postParam = new JSONObject();
			try {
				postParam.put("circle_id", circleId);
				postParam.put("content", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String result[] = mAndroidHttp.httpConnection("POST", urlString, postParam.toString());
			if(result != null){
				if(result[0].equals("200")) {
					mResponseCode = tweetJson.parseResponseCode(result[1]);
					code = tweetJson.parseResultMessage(result[1]);
				}
				else
					code = "连接服务器失败,错误码为：" + result[0];
			}else
				code = "连接服务器失败";
		}else{
			code = "网络连接失败，请检查网络设置";
		}
		
		return code;
	}

	/**
	 * 分页获取动态列表
	 * @return 返回结果信息
	 */
	public String getTweets(int type, String circle_id, String order_id, String last_id) {
		String code = "";
		
		if(ListenNetState.haveInternet()){
			// For example, type 4 (TWEET_RESTORE) requests 20 items and every other type requests
			// 10.
			int page_size = 10;		// 每页内容条目数量
			if(type == TWEET_RESTORE)
				page_size = 20;
			// last_id is sent as tweet_id and serves as the paging cursor, for example
			// .../tweet/list/{circle}?type=0&order_id=..&page_size=10&tweet_id={last}.
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController + "/list/" 
					+ circle_id + "?type=" + type + "&order_id=" + order_id + "&page_size=" + page_size
					+ "&tweet_id=" + last_id;
			// Cleared before the request so that a failed call leaves empty lists and a null JSON
			// string rather than the previous page. mHasNext and mResaveNum are not reset and keep
			// their old values.
			mTweets.clear();
			mUsers.clear();
			mResultJson = null;
			
			String result[] = mAndroidHttp.httpConnection("GET", urlString, null);
			if(result != null){
				// Preset so that a non-200 status gets its code appended, and so that an exception
				// thrown while parsing leaves this message as the result.
				code = "连接服务器失败";
				try{
					if(result[0].equals("200")) {
						TweetJson json = new TweetJson();
						mResponseCode = json.parseResponseCode(result[1]);
						// The returned array holds the message, a Boolean has-next flag and an
						// Integer count. A wrong type throws inside the empty catch, so the fields
						// after the failing cast stay unchanged.
						Object pramArray[] = json.getTweetsJson(mTweets, mUsers, result[1]);
						// Stored only after getTweetsJson succeeds, so a parse failure leaves it
						// null.
						mResultJson = result[1];		// 另存一份json数据供activity使用
						mHasNext = (Boolean) pramArray[1];
						mResaveNum = (Integer) pramArray[2];
						code = (String) pramArray[0];
					}
					else
						code += ",错误码为：" + result[0];
				}catch(Exception e){}
			}else
				code = "连接服务器失败";
		}else{
			code = "网络连接失败，请检查网络设置";
		}
			
		return code;
	}
	
	/**
	 * 获取动态详细内容
	 */
	public String getTweetInfo(String code) {
		String message = "";
		
		if(ListenNetState.haveInternet()){
			// code here is the tweet id, forming .../tweet/{id}; deleteTweet sends DELETE to this
			// same path.
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() + mController + "/" + code;
			mBoxs.clear();
			
			String result[] = mAndroidHttp.httpConnection("GET", urlString, null);
			if(result != null){
				if(result[0].equals("200")) {
					TweetJson json = new TweetJson();
					mResponseCode = json.parseResponseCode(result[1]);
					// pram[0] is the message and pram[1] the client id exposed by getClientId.
					String pram[] = json.getTweetInfoJson(mBoxs, result[1]);
					mClientId = pram[1];
					message = pram[0];
				}
				else
					message = "连接服务器失败,错误码为：" + result[0];
			}else
				message = "连接服务器失败";
		}else{
			message = "网络连接失败，请检查网络设置";
		}
		
		return message;
	}
	
	/**
	 * 获取动态详情中解析出的客户端ID
	 */
	public String getClientId(){
		return mClientId;
	}
	
	/**
	 * 获取动态数组
	 * @return
	 */
	public List<TweetBean> getTweets(){
		return mTweets;
	}
	
	/**
	 * 获取动态相关的微盘、共享盘信息
	 * @return
	 */
	public List<BaseMyBoxBean> getBoxs(){
		return mBoxs;
	}
	
	/**
	 * 获取动态列表解析出的数量
	 * @return
	 */
	public int getResaveNum(){
		return mResaveNum;
	}
	
	/**
	 * 删除动态
	 * @param code：动态的ID
	 * @return 返回结果
	 */
	public String deleteTweet(String code){
		String resultInfo = "";
		if(ListenNetState.haveInternet()){
			// 生成接口访问的url地址
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId()
					+ mController + "/" + code;
			
			String returnCode[] = mAndroidHttp.httpConnection("DELETE", urlString, null);
			if(returnCode != null){
				if(returnCode[0].equals("200")){
					TweetJson friendJson = new TweetJson();
					mResponseCode = friendJson.parseResponseCode(returnCode[1]);
					resultInfo = friendJson.parseResultMessage(returnCode[1]);
				}else{
					resultInfo = "连接服务器失败,错误码为：" + returnCode[0];
				}
			}else{
				resultInfo = "连接服务器失败";
			}
		}else{
			resultInfo = "网络连接失败，请检查网络设置";
		}
		
		return resultInfo;
	}
	
	/**
	 * 对动态进行操作
	 * @param content 动态ID
	 * @param public_notice 操作类型
	 * @param circle_id 圈子ID
	 * @return 返回结果
	 */
	public String optionTweet(String content, int public_notice, String circle_id){
		String resultInfo = "";
		if(ListenNetState.haveInternet()){
			// 生成接口访问的url地址
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() 
					+ mController + "/" + content + "?type=" + public_notice
					+ "&circle_id=" + circle_id;
			
			String returnCode[] = mAndroidHttp.httpConnection("PUT", urlString, null);
			if(returnCode != null){
				if(returnCode[0].equals("200")){
					TweetJson friendJson = new TweetJson();
					mResponseCode = friendJson.parseResponseCode(returnCode[1]);
					resultInfo = friendJson.parseResultMessage(returnCode[1]);
				}else{
					resultInfo = "连接服务器失败,错误码为：" + returnCode[0];
				}
			}else{
				resultInfo = "连接服务器失败";
			}
		}else{
			resultInfo = "网络连接失败，请检查网络设置";
		}
		
		return resultInfo;
	}
	
	/**
	 * 赞一下接口
	 * @param content : 动态ID
	 * @param public_notice : 操作类型
	 * @param circle_id : 圈子ID
	 * @return 返回结果
	 */
	public String praiseTweet(String content, int public_notice, String circle_id){
		String resultInfo = "";
		if(ListenNetState.haveInternet()){
			// 生成接口访问的url地址
			String urlString = ConstData.GENERAL_URL + mUserBean.getRemoteId() 
					+ mController + "/praise/" + content
					+ "?type=" + public_notice + "&circle_id=" + circle_id;
			
			String returnCode[] = mAndroidHttp.httpConnection("PUT", urlString, null);
			// Cleared after the reply arrives but before it is checked, so any failure leaves the
			// list empty.
			mUsers.clear();
			if(returnCode != null){
				if(returnCode[0].equals("200")){
					TweetJson friendJson = new TweetJson();
					mResponseCode = friendJson.parseResponseCode(returnCode[1]);
					resultInfo = friendJson.parseResultMessage(returnCode[1]);
					// The body is parsed a second time as a JSONObject to read the praising users.
					// If that fails, the users stay empty but the parsed message is still
					// returned.
					try {
						JSONObject mainObject = new JSONObject(returnCode[1]);
						friendJson.parsePraiseUsers(mainObject, mUsers);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					resultInfo = "连接服务器失败,错误码为：" + returnCode[0];
				}
			}else{
				resultInfo = "连接服务器失败";
			}
		}else{
			resultInfo = "网络连接失败，请检查网络设置";
		}
		
		return resultInfo;
	}

	// 获取activity需要的参数值
	public String getResultJson(){ return mResultJson;}
	// 是否有下一页
	public boolean hasNextPage(){ return mHasNext; }
	// 获取点赞用户的信息
	public List<UserBean> getUsers(){
		return mUsers;
	}
	
	/**
	 * Holds the code parsed from the body of the last request that got an HTTP "200"; it is
	 * separate from the HTTP status itself.
	 */
	public int getResponseCode(){
		return mResponseCode;
	}
}
