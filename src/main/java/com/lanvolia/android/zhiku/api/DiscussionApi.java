/*
 * Wraps the discussion-group endpoints: listing groups, loading and posting chat messages,
 * inviting, leaving, listing members and renaming. Every URL is GENERAL_URL plus the inherited
 * mUserBean remote id plus "/discussion", followed by a group id or a query, and is sent through
 * mAndroidHttp. A 200 body goes to a DiscussionJson parser, which fills one of the three instance
 * lists and returns an Object array whose slots set the paging, closed and removed-from-group
 * flags. Each method returns a message string: a fixed Chinese error text when there is no
 * network, no response or a non-200 status, and otherwise the parser's message. The lists and
 * flags are overwritten by the next call that writes them, so callers read the getters right after
 * the request they belong to.
 */
package com.lanvolia.android.zhiku.api;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.json.DiscussionJson;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DiscussionApi extends BaseApi {
	/**
	 * "/discussion"专用标识
	 */
    private final String mController = "discussion";
    /**
     * Cleared by getDiscussion before each request, so it holds one page at a time rather than an
     * accumulated list.
     */
    private List<DiscussionBean> discussions = new ArrayList<DiscussionBean>();
    /**
     * Cleared by getDiscussionChat and sendDiscussionChat before their requests; a send refills it
     * from the reply.
     */
    private List<TalkBean> talks = new ArrayList<TalkBean>();
    /**
     * Filled only by getContacts(String, int), which clears it before checking the response.
     */
    private List<ContactsBean> contacts = new ArrayList<ContactsBean>();
    /**
     * 是否还有下一页数据标识
     */
    private boolean mHasNextPage = true;
    /**
     * 讨论是否结束标识
     */
    private boolean isClosedFlag = false;
    /**
     * 是否被踢出讨论组标识
     */
    private boolean isQuitFlag = false;
    /**
     * Holds the code from the last parsed 200 reply and stays unchanged across failures.
     */
    private int mResponseCode = 200;

    /**
     * 讨论列表
     *
     * @param lastId :最后成员id
     * @param ids ：讨论列表中id串
     * @param pageSize 每页获取多少条
     */
    public String getDiscussion(String lastId, String ids, int pageSize, int type) {
        String resultMsg = null;
        if (ListenNetState.haveInternet()) {
            String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController +
                    "?type=" + type + "&order_id=" + URLEncoder.encode(lastId) +
                    "&page_size=" +pageSize + "&ids="+URLEncoder.encode(ids);
            discussions.clear();
            String[] respone = mAndroidHttp.httpConnection("GET", url, null);
            if (respone != null) {
                if (respone[0].equals("200")) {
                    DiscussionJson dj = new DiscussionJson();
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    Object[] rs = dj.parseDiscussion(discussions, respone[1]);
                    mHasNextPage = (Boolean) rs[1];
                    resultMsg = (String) rs[0];
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 获取会话信息
     *
     * @param oId : 讨论组ID
     * @param lastId : 最后成员的id
     * @param userIds ：成员id串
     * @param disType ：讨论组类型
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String getDiscussionChat(String oId, String lastId,
                                    String userIds, int disType) {
        String resultMsg = null;
        if (ListenNetState.haveInternet()) {
            // For example, oId "7", lastId "0" and disType 2 give
            // ".../discussion/7?order_id=0&page_size=10&type=2".
            String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId +
                    "?order_id=" + lastId + "&page_size=" + 10 + "&type=" + disType;
            talks.clear();
            // Reset first, so a failed request reports not-removed instead of the previous group's
            // state.
            isQuitFlag = false;
            String[] respone = mAndroidHttp.httpConnection("GET", url, null);
            if (respone != null) {
                if (respone[0].equals("200")) {

                    DiscussionJson cj = new DiscussionJson();
                    mResponseCode = cj.parseResponseCode(respone[1]);
                    // Result slots are 0 for the message, 1 for discussion closed, 2 for has next
                    // page and 3 for removed from the group; disType tells the parser how to read
                    // the messages.
                    Object[] rs = cj.parseChat(talks, respone[1], disType);
                    isClosedFlag = (Boolean) rs[1];
                    mHasNextPage = (Boolean) rs[2];
                    isQuitFlag = (Boolean) rs[3];
                    resultMsg = (String) rs[0];
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 发送消息给讨论组
     *
     * @param oId : 讨论组ID
     * @param lastId ：最后成员的id
     * @param sendTag ：发送标识
     * @param disType ：讨论组类型
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String sendDiscussionChat(String oId,
                                     String content, String fileIds, String folderIds,String sourceFlieIds,
                                     String sourceFolderIds, String lastId, String userIds, String sendTag, int disType) {
        String resultMsg = null;
        if (ListenNetState.haveInternet()) {
            String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId +
                    "?order_id=" + lastId + "&page_size=" + 10;
            talks.clear();
            DiscussionJson dj = new DiscussionJson();
            // Builds the POST body from the message text, the file and folder id strings, the
            // member ids and the send tag.
            String params = dj.sendChat(content, fileIds, folderIds,sourceFlieIds, sourceFolderIds, userIds, sendTag);
            CommonUtils.log("i", "sendDiscussionChat=====>", "" + params);
            String[] respone = mAndroidHttp.httpConnection("POST", url, params);
            // Reset after the request and not read from the reply here; mHasNextPage is also left
            // unchanged, so only isClosed and getTalks reflect a send.
            isQuitFlag = false;
            if (respone != null) {
                if (respone[0].equals("200")) {
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    Object[] rs = dj.parseChat(talks, respone[1], disType);
                    isClosedFlag = (Boolean) rs[1];
                    resultMsg = (String) rs[0];
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 退出讨论组
     *
     * @param oId : 讨论组ID
     * @param oType ：讨论组类型
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String exitDiscussion(String oId, int oType) {
        String resultMsg = null;

        if (ListenNetState.haveInternet()) {
            String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId  +
                    "?type=" + oType;
            String[] respone = mAndroidHttp.httpConnection("DELETE", url, null);
            if (respone != null) {
                if (respone[0].equals("200")) {
                    DiscussionJson dj = new DiscussionJson();
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    // Leaving parses only the message and the code; no list or flag changes.
                    resultMsg = dj.parseResultMessage(respone[1]);
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 邀请成员
     *
     * @param oId : 讨论组ID
     * @param oType ：讨论组类型
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String inviteDiscussion(String oId, String userIds, int oType) {
        String resultMsg = null;

        if (ListenNetState.haveInternet()) {
            String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId  +
                    "/invite?type=" + oType;
            DiscussionJson dj = new DiscussionJson();
            // The body is built with the create-discussion builder with null for the name, so it
            // carries only the member ids.
            String params = dj.createDiscussion(null, userIds);
            String[] respone = mAndroidHttp.httpConnection("POST", url, params);
            if (respone != null) {
                if (respone[0].equals("200")) {
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    resultMsg = dj.parseResultMessage(respone[1]);
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 讨论联系人列表
     *
     * @param oId : 讨论组ID
     * @param oType ：讨论组类型
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String getContacts(String oId, int oType) {
        String resultMsg = null;
        String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId +
                "/members?type=" + oType;
        // The request is sent and contacts cleared before connectivity is checked; with no network
        // the list stays empty and the network message is returned.
        String[] respone = mAndroidHttp.httpConnection("GET", url, null);
        contacts.clear();
        if (ListenNetState.haveInternet()) {
            if (respone != null) {
                if (respone[0].equals("200")) {
                    DiscussionJson dj = new DiscussionJson();
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    resultMsg = dj.parseContacts(contacts, respone[1]);
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 修改讨论组名称
     *
     * @param oId
     *            讨论组ID
     * @param discusName
     *            讨论组名称
     * @return String 返回错误提示信息，未运行此方法说明不是错误提示
     */
    public String updateDisName(String oId, String discusName) {
        String resultMsg = null;

        String url = ConstData.GENERAL_URL + mUserBean.getRemoteId() + "/" + mController + "/" + oId;
        DiscussionJson dj = new DiscussionJson();
        String params = dj.updateName(discusName);
        // The PUT is issued before the connectivity check, and the check only decides which
        // message is returned.
        String[] respone = mAndroidHttp.httpConnection("PUT", url, params);
        if (ListenNetState.haveInternet()) {
            if (respone != null) {
                if (respone[0].equals("200")) {
                    mResponseCode = dj.parseResponseCode(respone[1]);
                    resultMsg = dj.parseResultMessage(respone[1]);
                } else {
                    resultMsg = "连接服务器失败,错误码为：" + respone[0];
                }
            } else {
                resultMsg = "连接服务器失败";
            }
        } else {
            resultMsg = "网络连接失败，请检查网络设置";
        }
        return resultMsg;
    }

    /**
     * 获得List类型讨论组类
     *
     * @return List类型讨论组<DiscussionBean>
     */
    public List<DiscussionBean> getDiscussions() {
        return discussions;
    }

    /**
     *
     * @return 本次获得的会话是否结束
     */
    public boolean isClosed() {
        // Set by both chat methods from slot 1 of the parser's result.
        return isClosedFlag;
    }

    /**
     * 被踢出标识
     *
     * @return 是否被踢出讨论组
     */
    public boolean isQuit() {
        return isQuitFlag;
    }

    /**
     * @return 讨论信息的消息集合
     */
    public List<TalkBean> getTalks() {
        // Refilled by both chat methods; after a send it holds the messages that came back in the
        // reply.
        return talks;
    }

    /**
     * @return 讨论组的联系人集合
     */
    public List<ContactsBean> getContacts() {
        return contacts;
    }

    /**
     * 是否还有下一页数据标识
     *
     * @return 是否还有分页（true-有下一页数据即有下一页，否则false）
     */
    public boolean isHasNextPage() {
        // Updated only by getDiscussion and getDiscussionChat.
        return mHasNextPage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
