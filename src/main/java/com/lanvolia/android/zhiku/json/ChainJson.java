/*
 * Builds request bodies for creating and updating a shared chain, and parses replies listing
 * chains, one chain's details, and one box's folders and files. Parsers check parseResult first
 * and report PARSE_SUCCESS, the server's message, or PARSE_EXCEPTION in the first slot of any
 * returned array. Chain entries are filled by parseChain. Box contents pass through parseBoxInfo,
 * which hands each element to parseFolderBean or parseFileBean and appends the result to the
 * caller's list.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ChainBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChainJson extends BaseJson {
	/**
	 * 
	 * @param title
	 * @param fileIds
	 * @param folderIds
	 * @param extractCode
	 * @param note
	 * @param expireType
	 * @return
	 */
	public String chainGenerateJson(String title, String fileIds,
			String folderIds, String extractCode, String note, int expireType) {
		// Null is returned only if a put throws. With org.json, putting a null value removes the
		// key, so a null argument such as fileIds leaves that field out of the body.
		String chainGenerateJson = null;
		JSONObject json = new JSONObject();
		try {
			json.put("chain_title", title);
			json.put("file_ids", fileIds);
			json.put("folder_ids", folderIds);
			json.put("expire_type", expireType);
			json.put("chain_code", extractCode);
			json.put("note", note);
			chainGenerateJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chainGenerateJson;
	}

	/**
	 * Produces a body with the numeric type and the extraction code, or null if put throws.
	 */
	public String chainUpdateJson(String extractCode, int type) {
		String chainJson = null;
		JSONObject json = new JSONObject();
		try {
			// 更新类型
			json.put("type", type);
			// 提取码
			json.put("chain_code", extractCode);
			chainJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chainJson;
	}

	/**
	 * 解析挂接列表
	 * 
	 * @param chainList
	 * @param chainsStr
	 * @return
	 */
	public Object[] parseChains(List<ChainBean> chainList, String chainsStr) {
		// 错误消息/成功、是否有下一页
		Object[] data;
		// 解析是否有下一页
		Boolean isNextPage = false;
		JSONObject chain_array;
		try {

			chain_array = new JSONObject(chainsStr);
			if (parseResult(chain_array)) {
				// has_next_page is read before chain_list. So when chain_list is missing, the
				// PARSE_EXCEPTION result still carries the server's paging flag, unlike the other
				// list parsers.
				isNextPage = chain_array.optBoolean("has_next_page");
				// getJSONArray and getJSONObject throw on a missing list or a non-object element.
				// Chains parsed before that point remain in chainList.
				JSONArray chain_array2 = chain_array.getJSONArray("chain_list");
				int len = chain_array2.length();
				JSONObject noteObject = null;
				// 解析挂接列表
				for (int i = 0; i < len; i++) {
					noteObject = chain_array2.getJSONObject(i);
					ChainBean chainBean = parseChain(noteObject);
					chainList.add(chainBean);
				}
				data = new Object[] { PARSE_SUCCESS, isNextPage };
			} else {
				data = new Object[] { parseMessage(chain_array), isNextPage };
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new Object[] { PARSE_EXCEPTION, isNextPage };
		}
		return data;
	}

	/**
	 * 解析共享内容详情
	 * @param detailsStr
	 * @return
	 */
	public Object[] parseChainDetail(String detailsStr) {
		Object[] data;
		JSONObject array;
		try {
			array = new JSONObject(detailsStr);
			if (parseResult(array)) {
				ChainBean chainBean = parseChain(array
						.optJSONObject("chain_info"));
				// On success the second slot holds the parsed ChainBean; otherwise it is null.
				// Callers check the first slot before casting the second.
				data = new Object[] { PARSE_SUCCESS, chainBean };
			} else {
				data = new Object[] { parseMessage(array), null };
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new Object[] { PARSE_EXCEPTION, null };
		}
		return data;
	}

	/**
	 * 解析单个箱子详情
	 * 
	 * @param boxStr
	 * @param boxList
	 * @return
	 */
	public String parseBoxDetail(String boxStr, List<BaseMyBoxBean> boxList) {
		String msg = "";
		JSONObject box_array;
		try {
			box_array = new JSONObject(boxStr);
			if (parseResult(box_array)) {
				JSONObject chain_json = box_array.optJSONObject("box_info");
				// Folders and files are appended to boxList without clearing it, so anything
				// already in the list stays ahead of them.
				parseBoxInfo(chain_json, boxList);
				msg = PARSE_SUCCESS;
			} else {
				msg = parseMessage(box_array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg = PARSE_EXCEPTION;
		}
		return msg;
	}

	/**
	 * 解析单个挂接
	 * 
	 * @param chainJson
	 * @return
	 */
	private ChainBean parseChain(JSONObject chainJson) {
		ChainBean chainBean = new ChainBean();
		// 解析远程id
		chainBean.setRemoteId(chainJson.optString("remote_id"));
		// 解析订单ID
		chainBean.setOrderId(chainJson.optString("order_id"));
		// Title, status and note are URL-decoded as UTF-8, so "+" becomes a space and %XX escapes
		// become characters. A malformed escape throws, and the raw text is stored instead.
		try {
			// 解析标题
			chainBean.setTitle(URLDecoder.decode(chainJson.optString("title")
					.toString(), "utf-8"));
		} catch (Exception e) {
			chainBean.setTitle(chainJson.optString("title").toString());
			e.printStackTrace();
		}
		// 文件个数
		chainBean.setObjNum(chainJson.optInt("obj_num"));
		// 挂接可视次数
		chainBean.setViewNum((chainJson.optInt("visit_num")));
		// 解析状态类型
		chainBean.setStatusType(chainJson.optInt("status_type"));
		try {
			// 解析挂接所处的状态
			chainBean.setStatus(URLDecoder.decode(chainJson.optString("status")
					.toString(), "utf-8"));
		} catch (Exception e) {
			chainBean.setStatus(chainJson.optString("status").toString());
			e.printStackTrace();
		}
		// 解析挂接URL
		chainBean.setChainUrl(chainJson.optString("chain_url"));
		// 解析提取码
		chainBean.setChainCode(chainJson.optString("chain_code"));
		// 解析备注
		try {
			chainBean
					.setNote(URLDecoder.decode(chainJson.optString("note"), "utf-8"));
		} catch (Exception e) {
			chainBean.setNote(chainJson.optString("note"));
			e.printStackTrace();
		}
		// 解析创建时间
		chainBean
				.setCreateTime(chainJson.optString("create_timestamp"));
		// 解析修改时间
		chainBean
				.setModifyTime(chainJson.optString("modify_timestamp"));
		return chainBean;
	}

	/**
	 * 解析箱子详情
	 * 
	 * @param chainJson
	 * @param boxList
	 */
	private void parseBoxInfo(JSONObject chainJson, List<BaseMyBoxBean> boxList) {
		// 解析挂接知库列表
		JSONArray folderArray = chainJson.optJSONArray("folders");
		// Folders are added before files, so every FolderBean in boxList precedes the FileBeans
		// from this box. A missing folders or files array simply adds nothing.
		if (folderArray != null) {
			int len = folderArray.length();
			JSONObject folderObject = null;
			FolderBean folder = null;
			for (int i = 0; i < len; i++) {
				folderObject = folderArray.optJSONObject(i);
				folder = parseFolderBean(folderObject);
				boxList.add(folder);
			}
		}

		// 解析挂接文件列表
		JSONArray fileArray = chainJson.optJSONArray("files");
		if (fileArray != null) {
			int len = fileArray.length();
			JSONObject fileObject = null;
			FileBean file = null;
			for (int i = 0; i < len; i++) {
				fileObject = fileArray.optJSONObject(i);
				file = parseFileBean(fileObject);
				boxList.add(file);
			}
		}
		return;
	}

	/**
	 * 解析单个知库对象
	 * 
	 * @param jsonObject
	 * @return
	 */
	private FolderBean parseFolderBean(JSONObject jsonObject) {
		// Timestamps come from created_timestamp and update_timestamp, exactly as named in the box
		// reply.
		FolderBean folderBean = new FolderBean();
		// 解析知库ID
		folderBean.setRemoteId(jsonObject.optString("id"));
		// 解析知库名称
		folderBean.setName(jsonObject.optString("name"));
		// 解析知库备注
		folderBean.setNote(jsonObject.optString("note"));
		// 解析创建时间
		folderBean
				.setCreateTime(jsonObject.optString("created_timestamp"));
		// 解析更新时间
		folderBean
				.setUpdateTime(jsonObject.optString("update_timestamp"));
		return folderBean;
	}

	/**
	 * 解析单个文件对象
	 * 
	 * @param jsonObject
	 * @return
	 */
	private FileBean parseFileBean(JSONObject jsonObject) {
		// Text fields default to "", and size and upload_state default to 0 when the keys are
		// absent.
		FileBean fileBean = new FileBean();
		// 解析文件ID
		fileBean.setRemoteId(jsonObject.optString("id"));
		// 解析文件名称
		fileBean.setName(jsonObject.optString("name"));
		// 解析文件大小
		fileBean.setSize(jsonObject.optLong("size"));
		// 解析文件类型
		fileBean.setExtType(jsonObject.optString("ext_type"));
		// 解析备注
		fileBean.setNote(jsonObject.optString("note"));
		// 解析上传状态
		fileBean.setUploadState(jsonObject.optInt("upload_state"));
		// 解析创建时间
		fileBean.setCreateTime(jsonObject.optString("created_timestamp"));
		// 解析修改时间
		fileBean.setUpdateTime(jsonObject.optString("update_timestamp"));
		return fileBean;
	}
}
