/*
 * Builds request JSON strings for form workflow actions and parses server responses into form,
 * flow-app and record beans. Each serializer fills a JSONObject and joins the remote ids of
 * attachments, members or contacts into one comma-terminated string. Each parser first asks the
 * inherited parseResult which branch to take. On success it appends beans to the caller's list, or
 * fills the caller's FormBean, and returns "success". Otherwise it returns the parseMessage text,
 * or a fixed Chinese error text when the JSON cannot be read. Detail parsing nests parseForm, base
 * info, nodes and records, and these share the parseBoxs, parseMembers and parseContacts helpers.
 * Text fields are URL-decoded as UTF-8, with the raw value kept if decoding is unsupported.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FormAppBean;
import com.lanvolia.android.zhiku.model.FormBaseInfoBean;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.FormNodeBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so its methods depend only on their arguments and on the parseResult and
 * parseMessage helpers inherited from BaseJson.
 */
public class FormJson extends BaseJson {

	/**
	 * 认领/中转处理参数
	 * 
	 * @param type
	 * @param step
	 * @return
	 */
	public String authCheckJson(int type, int step) {
		// Stays null if building the object throws JSONException, so callers must handle a null
		// result.
		String json = null;

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("type", type);
			jObject.put("step", step);

			json = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 处理进展处理参数
	 * 
	 * @param type
	 * @param note
	 *            说明
	 * @param fileIds
	 *            文件
	 * @param fileIdsMine
	 * @return
	 */
	public String formHandleJson(int type, String note, String fileIds,
			String fileIdsMine) {
		String json = null;

		// In org.json, put with a null value removes the mapping, so a null note or id string
		// leaves that key out of the payload.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("type", type);
			jObject.put("note", note);
			jObject.put("file_ids", fileIds);
			jObject.put("file_ids_mine", fileIdsMine);

			json = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 表单修改提交JSON
	 * 
	 * @return
	 */
	public String formUpdateJson(int type, String formAppId, int step,
			List<FormBaseInfoBean> baseInfoList,
			List<FormNodeBean> dynamicNodeList,
			List<FormNodeBean> fixedNodeList,
			List<FormNodeBean> acceptNodeList) {
		// Returns null if any JSONException is thrown; otherwise it returns the whole payload with
		// "type", "form_app_id", "step" and a "form_info" object.
		String json = null;

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("type", type);
			jObject.put("form_app_id", formAppId);
			jObject.put("step", step);

			// Collects "base_info" and "nodes". The "base_info" key is only added when
			// baseInfoList has at least one entry.
			JSONObject jFormInfo = new JSONObject();
			if (baseInfoList != null && baseInfoList.size() > 0) {
				JSONArray jBaseInfoArr = new JSONArray();
				for (int i = 0; i < baseInfoList.size(); i++) {
					FormBaseInfoBean baseInfo = baseInfoList.get(i);
					JSONObject jBaseInfo = new JSONObject();
					// putOpt does nothing when the value is null, so a base item with a null id,
					// type or default value simply lacks that key.
					jBaseInfo.putOpt("id", baseInfo.getId());
					jBaseInfo.putOpt("type", baseInfo.getType());
					jBaseInfo.putOpt("default_value",
							baseInfo.getDefaultValue());

					List<BaseMyBoxBean> boxs = baseInfo.getAttachmentList();
					if (boxs != null && boxs.size() > 0) {
						// Ids are joined with a trailing comma. For example, attachments with
						// remote ids 12 and 34 give "12,34,". The key is absent when the list is
						// null or empty.
						String ids = "";
						for (int j = 0; j < boxs.size(); j++) {
							ids = ids + boxs.get(j).getRemoteId() + ",";
						}
						jBaseInfo.putOpt("file_ids", ids);
					}

					List<BaseMyBoxBean> boxsMine = baseInfo
							.getAttachmentMineList();
					if (boxsMine != null && boxsMine.size() > 0) {
						String ids = "";
						for (int j = 0; j < boxsMine.size(); j++) {
							ids = ids + boxsMine.get(j).getRemoteId() + ",";
						}
						jBaseInfo.putOpt("file_ids_mine", ids);
					}

					List<BaseMyBoxBean> boxsCircle = baseInfo
							.getAttachmentCircleList();
					if (boxsCircle != null && boxsCircle.size() > 0) {
						String ids = "";
						for (int j = 0; j < boxsCircle.size(); j++) {
							ids = ids + boxsCircle.get(j).getRemoteId() + ",";
						}
						jBaseInfo.putOpt("file_ids_circle", ids);
					}

					// Unlike the node lists below, member and contact ids here are not filtered,
					// so a remote id of 0 is sent as "0,".
					List<ContactsBean> users = baseInfo.getMemberList();
					if (users != null && users.size() > 0) {
						String ids = "";
						for (int j = 0; j < users.size(); j++) {
							ids = ids + users.get(j).getRemoteId() + ",";
						}
						jBaseInfo.putOpt("member_ids", ids);
					}

					List<ContactsBean> contacts = baseInfo.getContactsList();
					if (contacts != null && contacts.size() > 0) {
						String ids = "";
						for (int j = 0; j < contacts.size(); j++) {
							ids = ids + contacts.get(j).getRemoteId() + ",";
						}
						jBaseInfo.putOpt("contacts_ids", ids);
					}

					jBaseInfoArr.put(jBaseInfo);
				}
				jFormInfo.putOpt("base_info", jBaseInfoArr);
			}

			// A single array is shared by the dynamic, fixed and accept lists, so the nodes go out
			// in that order. For example, 2 dynamic, 1 fixed and 1 accept node give a four-element
			// "nodes" array.
			JSONArray jNodeArr = new JSONArray();
			if (dynamicNodeList != null && dynamicNodeList.size() > 0) {
				for (int i = 0; i < dynamicNodeList.size(); i++) {
					JSONObject jNode = new JSONObject();
					FormNodeBean node = dynamicNodeList.get(i);
					jNode.putOpt("type", node.getType());
					jNode.putOpt("is_countersign", node.isCounterSign());

					List<ContactsBean> users = node.getMemberList();
					if (users != null && users.size() > 0) {
						String ids = "";
						for (int j = 0; j < users.size(); j++) {
							// Members whose remote id is 0 are skipped. For example, ids 0 and 7
							// give "7,". If every id is 0, "member_ids" is still sent as an empty
							// string.
							if (users.get(j).getRemoteId() != 0) {
								ids = ids + users.get(j).getRemoteId() + ",";
							}
						}
						jNode.putOpt("member_ids", ids);
					}
					jNodeArr.put(jNode);
				}
				// Because the same array object is stored, the fixed and accept nodes appended
				// later also appear under this key.
				jFormInfo.putOpt("nodes", jNodeArr);
			}

			if (fixedNodeList != null && fixedNodeList.size() > 0) {
				for (int i = 0; i < fixedNodeList.size(); i++) {
					JSONObject jNode = new JSONObject();
					FormNodeBean node = fixedNodeList.get(i);
					jNode.putOpt("type", node.getType());
					jNode.putOpt("is_countersign", node.isCounterSign());

					List<ContactsBean> users = node.getMemberList();
					if (users != null && users.size() > 0) {
						String ids = "";
						for (int j = 0; j < users.size(); j++) {
							if (users.get(j).getRemoteId() != 0) {
								ids = ids + users.get(j).getRemoteId() + ",";
							}
						}
						jNode.putOpt("member_ids", ids);
					}
					jNodeArr.put(jNode);
				}
			}

			if (acceptNodeList != null && acceptNodeList.size() > 0) {
				for (int i = 0; i < acceptNodeList.size(); i++) {
					JSONObject jNode = new JSONObject();
					FormNodeBean node = acceptNodeList.get(i);
					jNode.putOpt("type", node.getType());
					jNode.putOpt("is_countersign", node.isCounterSign());

					List<ContactsBean> users = node.getMemberList();
					if (users != null && users.size() > 0) {
						String ids = "";
						for (int j = 0; j < users.size(); j++) {
							if (users.get(j).getRemoteId() != 0) {
								ids = ids + users.get(j).getRemoteId() + ",";
							}
						}
						jNode.putOpt("member_ids", ids);
					}
					jNodeArr.put(jNode);
				}
			}

			// Sets "nodes" unconditionally, so "form_info" always carries it. It may be an empty
			// array when all three node lists are null or empty.
			jFormInfo.putOpt("nodes", jNodeArr);

			jObject.put("form_info", jFormInfo);

			json = jObject.toString();
			// Logs the complete payload at info level through the project's logging helper.
			CommonUtils.log("i",
					"formUpdateHandleJson=====>1", jObject.toString() + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 表单修改时进展处理提交JSON
	 * 
	 * @param record
	 * @param formInfoJson
	 * @return
	 */
	public String formUpdateHandleJson(FormRecordBean record, String formInfoJson) {
		// Re-parses an existing JSON object text and adds "dispose_info" to it. Text that is not a
		// JSON object makes the method print the error and return null.
		try {
			JSONObject jObject = new JSONObject(formInfoJson);

			// With a null record, the input object comes back re-serialized with nothing added.
			if (record != null) {
				JSONObject jDispose = new JSONObject();
				// Appending "" turns a null note into the text "null" rather than dropping the
				// key.
				jDispose.putOpt("note", record.getNote() + "");
				List<BaseMyBoxBean> boxs = record.getAttachmentList();
				if (boxs != null && boxs.size() > 0) {
					String ids = "";
					for (int j = 0; j < boxs.size(); j++) {
						ids = ids + boxs.get(j).getRemoteId() + ",";
					}
					jDispose.putOpt("file_ids", ids);
				}

				List<BaseMyBoxBean> boxsMine = record.getAttachmentMineList();
				if (boxsMine != null && boxsMine.size() > 0) {
					String ids = "";
					for (int j = 0; j < boxsMine.size(); j++) {
						ids = ids + boxsMine.get(j).getRemoteId() + ",";
					}
					jDispose.putOpt("file_ids_mine", ids);
				}
				jObject.putOpt("dispose_info", jDispose);
			}
			CommonUtils.log("i",
					"formUpdateHandleJson=====>2", jObject.toString() + "");

			return jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 表单列表解析
	 * 
	 * @param formList
	 * @param jStr
	 * @return 结果信息和是否有下一页
	 */

	public Object[] parseForms(List<FormBean> formList, String jStr) {
		// Always returns a two-element array. Index 0 holds "success", the server message, or the
		// fixed parse-error text. Index 1 holds the Boolean next-page flag, which stays false
		// except on the success branch.
		Object[] results = null;
		Boolean hasNextPage = false;
		try {
			JSONObject jObject = new JSONObject(jStr);

			if (parseResult(jObject)) {
				// optBoolean yields false when the key is missing or is not a boolean.
				hasNextPage = jObject.optBoolean("has_next_page");

				JSONArray jsonArr = jObject.optJSONArray("forms");
				// A missing "forms" array gives a length of 0, so nothing is appended. Entries are
				// added to formList without clearing what it already holds.
				int len = jsonArr == null ? 0 : jsonArr.length();
				for (int i = 0; i < len; i++) {
					FormBean form = new FormBean();
					// optJSONObject returns null for an entry that is not an object. parseForm
					// then returns at once, so an unfilled FormBean is still added to the list.
					parseForm(form, jsonArr.optJSONObject(i));
					formList.add(form);
				}

				results = new Object[2];
				results[0] = "success";
				results[1] = hasNextPage;
			} else {
				results = new Object[2];
				results[0] = parseMessage(jObject);
				results[1] = hasNextPage;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			results = new Object[2];
			results[0] = "结果解析异常";
			results[1] = hasNextPage;
		}

		return results;
	}

	/**
	 * Copies the top-level form fields into the given bean. A null object leaves the bean
	 * untouched. Missing string keys become "" and missing numeric or boolean keys become 0 or
	 * false, following org.json's opt defaults.
	 */
	private void parseForm(FormBean form, JSONObject jObj) {
		if (jObj == null) {
			return;
		}
		form.setRemoteId(jObj.optString("remote_id"));
		try {
			// The catch only runs if the platform lacks UTF-8; in that case the undecoded text is
			// stored instead.
			form.setFormName(URLDecoder.decode(jObj.optString("name"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			form.setFormName(jObj.optString("name"));
			e.printStackTrace();
		}
		form.setFormNum(jObj.optString("form_num"));
		form.setOwnerId(jObj.optInt("user_id"));
		try {
			form.setOwnerName(URLDecoder.decode(jObj.optString("user_name"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			form.setOwnerName(jObj.optString("user_name"));
			e.printStackTrace();
		}
		form.setOwnerPhotoId(jObj.optString("user_photo"));
		form.setCreateTime(jObj.optString("create_timestamp"));
		form.setModifiedTime(jObj.optString("modified_timestamp"));
		form.setHasDiscussion(jObj.optBoolean("has_discussion"));
		form.setRead(jObj.optBoolean("is_read"));
		form.setEditable(jObj.optBoolean("is_editable"));
		form.setEditTmpNode(jObj.optBoolean("is_edit_tmp_node"));
		form.setUseProcess(jObj.optBoolean("is_use_process"));
		form.setReplyAllowNote(jObj.optBoolean("is_reply_allow_note"));
		form.setReplyAllowAttachment(jObj
				.optBoolean("is_reply_allow_attachment"));
		// The status read here is what parseFormDetail later passes to parseFormBaseInfo, so it
		// must be set before the base info is parsed.
		form.setStatus(jObj.optInt("status_type"));
		form.setStep(jObj.optInt("step"));
		try {
			form.setStatusInfo(URLDecoder.decode(jObj.optString("status_info"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			form.setStatusInfo(jObj.optString("status_info"));
			e.printStackTrace();
		}
		form.setFlowAppId(jObj.optString("flowapp_id"));
		try {
			form.setFlowAppName(URLDecoder.decode(jObj.optString("flowapp_name"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			form.setFlowAppName(jObj.optString("flowapp_name"));
			e.printStackTrace();
		}
		form.setAppClosed(jObj.optBoolean("is_app_closed"));
		try {
			form.setTipsInfo(URLDecoder.decode(jObj.optString("tips_info"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			form.setTipsInfo(jObj.optString("tips_info"));
			e.printStackTrace();
		}
		form.setDiscussionId(jObj.optString("discussion_id"));

	}

	/**
	 * 流程应用列表解析
	 * 
	 * @param formAppList
	 * @param jStr
	 * @return
	 */
	public String parseFormApps(List<FormAppBean> formAppList, String jStr) {
		// Appends one FormAppBean per "flowapps" entry and returns "success", the server message,
		// or the fixed parse-error text.
		String result = null;
		try {
			JSONObject jObject = new JSONObject(jStr);

			if (parseResult(jObject)) {
				JSONArray jsonArr = jObject.optJSONArray("flowapps");
				int len = jsonArr == null ? 0 : jsonArr.length();
				for (int i = 0; i < len; i++) {
					FormAppBean formApp = parseFormApp(jsonArr.optJSONObject(i));
					formAppList.add(formApp);
				}

				result = "success";
			} else {
				result = parseMessage(jObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "结果解析异常";
		}

		return result;
	}
	
	/**
	 * 处理记录列表解析
	 * 
	 * @param recordList
	 * @param jStr
	 * @return
	 */
	public String parseFormRecords(List<FormRecordBean> recordList, String jStr) {
		// Appends one FormRecordBean per "records" entry, using the same parser and the same
		// return values as the record list in parseFormDetail.
		String result = null;
		try {
			JSONObject jObject = new JSONObject(jStr);

			if (parseResult(jObject)) {
				JSONArray jsonArr = jObject.optJSONArray("records");
				int len = jsonArr == null ? 0 : jsonArr.length();
				for (int i = 0; i < len; i++) {
					FormRecordBean record = parseFormRecord(jsonArr
							.optJSONObject(i));
					recordList.add(record);
				}

				result = "success";
			} else {
				result = parseMessage(jObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "结果解析异常";
		}

		return result;

	}

	/**
	 * Always builds a new bean. Name and owner name are URL-decoded, while ids, photo and
	 * timestamps are copied as raw strings.
	 */
	private FormAppBean parseFormApp(JSONObject jObj) {
		FormAppBean formApp = new FormAppBean();
		formApp.setRemoteId(jObj.optString("remote_id"));
		try {
			formApp.setName(URLDecoder.decode(jObj.optString("name"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			formApp.setName(jObj.optString("name"));
			e.printStackTrace();
		}
		formApp.setPhotoId(jObj.optString("photo"));
		try {
			formApp.setOwnerName(URLDecoder.decode(jObj.optString("owner_name"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			formApp.setOwnerName(jObj.optString("owner_name"));
			e.printStackTrace();
		}
		formApp.setCreateTime(jObj.optString("create_timestamp"));
		formApp.setModifiedTime(jObj.optString("modified_timestamp"));
		return formApp;
	}

	/**
	 * 
	 * 表单详细信息解析
	 * 
	 * @param form
	 * @param jStr
	 * @return
	 */
	public String parseFormDetail(FormBean form, String jStr) {
		// Fills the caller's bean in place. On success, the base-info, node and record lists are
		// always set, possibly empty but never null. On failure, the returned message explains why
		// and the lists are left unset.
		String result = null;
		try {
			JSONObject jObject = new JSONObject(jStr);

			if (parseResult(jObject)) {
				JSONObject jFormInfo = jObject.optJSONObject("form_info");

				// Must run before the base-info loop, since form.getStatus() below reads the
				// status this call stores.
				parseForm(form, jFormInfo);

				// 解析基本信息
				List<FormBaseInfoBean> baseInfoList = new ArrayList<FormBaseInfoBean>();
				JSONArray jBaseInfoArr = jFormInfo.optJSONArray("base_info");
				if (jBaseInfoArr != null && jBaseInfoArr.length() > 0) {
					for (int i = 0; i < jBaseInfoArr.length(); i++) {
						JSONObject jBaseInfo = jBaseInfoArr.optJSONObject(i);
						FormBaseInfoBean baseInfo = parseFormBaseInfo(
								jBaseInfo, form.getStatus());
						baseInfoList.add(baseInfo);
					}
				}
				form.setBaseInfoList(baseInfoList);

				// 解析流程节点
				List<FormNodeBean> nodeList = new ArrayList<FormNodeBean>();
				JSONArray jNodeArr = jFormInfo.optJSONArray("nodes");
				if (jNodeArr != null && jNodeArr.length() > 0) {
					// Node order from the server is kept, so the list follows the order of the
					// "nodes" array.
					for (int i = 0; i < jNodeArr.length(); i++) {
						JSONObject jNode = jNodeArr.optJSONObject(i);
						FormNodeBean node = parseFormNodeInfo(jNode);
						nodeList.add(node);
					}
				}
				form.setNodeList(nodeList);

				// 解析处理记录
				List<FormRecordBean> recordList = new ArrayList<FormRecordBean>();
				JSONArray jRecordArr = jFormInfo.optJSONArray("records");
				if (jRecordArr != null && jRecordArr.length() > 0) {
					for (int i = 0; i < jRecordArr.length(); i++) {
						JSONObject jRecord = jRecordArr.optJSONObject(i);
						FormRecordBean record = parseFormRecord(jRecord);
						recordList.add(record);
					}
				}
				form.setRecordList(recordList);

				result = "success";
			} else {
				result = parseMessage(jObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "结果解析异常";
		}
		return result;
	}

	/**
	 * Copies the node type and flags. The member list is null when "members" is missing or empty.
	 */
	private FormNodeBean parseFormNodeInfo(JSONObject jObj) {
		FormNodeBean node = new FormNodeBean();
		node.setType(jObj.optInt("type"));
		node.setCounterSign(jObj.optBoolean("is_countersign"));
		node.setVisible(jObj.optBoolean("is_visible"));

		List<ContactsBean> users = parseMembers(jObj);
		node.setMemberList(users);
		return node;
	}

	/**
	 * Decodes the name, default value and description. The status argument decides only the
	 * rich-text edit flag.
	 */
	private FormBaseInfoBean parseFormBaseInfo(JSONObject jObj, int status) {
		FormBaseInfoBean baseInfo = new FormBaseInfoBean();
		baseInfo.setId(jObj.optString("id"));
		try {
			baseInfo.setName(URLDecoder.decode(jObj.optString("name"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			baseInfo.setName(jObj.optString("name"));
			e.printStackTrace();
		}
		try {
			baseInfo.setDefaultValue(URLDecoder.decode(
					jObj.optString("default_value"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			baseInfo.setDefaultValue(jObj.optString("default_value"));
			e.printStackTrace();
		}
		try {
			baseInfo.setDescription(URLDecoder.decode(
					jObj.optString("description"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			baseInfo.setDescription(jObj.optString("description"));
			e.printStackTrace();
		}

		// 富文本仅在默认值为空、类型为4且表单状态为0或5时可编辑
		if ((jObj.optString("default_value") == null || jObj
				.optString("default_value").equals(""))
				&& jObj.optInt("type") == 4
				&& (status == 0 || status == 5)) {
			// For example, type 4 with an empty default value gives true when status is 5, but
			// false when status is 1 or when the default value is non-empty.
			baseInfo.setAllowEditRichtext(true);
		} else {
			baseInfo.setAllowEditRichtext(false);
		}

		baseInfo.setType(jObj.optInt("type"));
		baseInfo.setItemType(jObj.optInt("item_type"));
		baseInfo.setRequired(jObj.optBoolean("is_required"));

		List<BaseMyBoxBean> boxs = parseBoxs(jObj);
		// Files of a base item are stored as the circle attachment list, whereas parseFormRecord
		// stores its files as the plain attachment list.
		baseInfo.setAttachmentCircleList(boxs);

		JSONArray jSelectItemArr = jObj.optJSONArray("select_items");
		// Select items are only set when the array is non-empty; otherwise the setter is never
		// called.
		if (jSelectItemArr != null && jSelectItemArr.length() > 0) {
			List<String> selectItems = new ArrayList<String>();
			for (int j = 0; j < jSelectItemArr.length(); j++) {
				JSONObject jItemObj = jSelectItemArr.optJSONObject(j);
				String item = null;
				try {
					// Each entry is expected to be an object with an "item" key, and its text is
					// URL-decoded like the other labels.
					item = URLDecoder.decode(jItemObj.optString("item"),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					item = jItemObj.optString("item");
					e.printStackTrace();
				}
				selectItems.add(item);
			}
			baseInfo.setSelectItems(selectItems);
		}

		List<ContactsBean> users = parseMembers(jObj);
		baseInfo.setMemberList(users);

		List<ContactsBean> contacts = parseContacts(jObj);
		baseInfo.setContactsList(contacts);

		return baseInfo;
	}

	/**
	 * Builds a record from the user, status, note and timestamp fields, plus its own base-info
	 * list and files.
	 */
	private FormRecordBean parseFormRecord(JSONObject jObj) {
		FormRecordBean record = new FormRecordBean();
		record.setUserId(jObj.optInt("user_id"));
		try {
			record.setUserName(URLDecoder.decode(jObj.optString("user_name"),
					"utf-8"));
		} catch (UnsupportedEncodingException e) {
			record.setUserName(jObj.optString("user_name"));
			e.printStackTrace();
		}
		try {
			record.setStatusInfo(URLDecoder.decode(
					jObj.optString("status_info"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			record.setStatusInfo(jObj.optString("status_info"));
			e.printStackTrace();
		}
		record.setStatus(jObj.optInt("status"));
		try {
			record.setNote(URLDecoder.decode(jObj.optString("note"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			record.setNote(jObj.optString("note"));
			e.printStackTrace();
		}
		record.setType(jObj.optInt("type"));
		record.setModifiedTime(jObj.optString("modified_timestamp"));

		List<FormBaseInfoBean> baseInfoList = new ArrayList<FormBaseInfoBean>();
		JSONArray jBaseInfoArr = jObj.optJSONArray("record_base_info");
		if (jBaseInfoArr != null && jBaseInfoArr.length() > 0) {
			for (int i = 0; i < jBaseInfoArr.length(); i++) {
				JSONObject jBaseInfo = jBaseInfoArr.optJSONObject(i);
				// Passing status 1 means no base item inside a record ever gets rich-text editing
				// allowed, whatever its type or value.
				FormBaseInfoBean baseInfo = parseFormBaseInfo(jBaseInfo, 1);
				baseInfoList.add(baseInfo);
			}
		}
		// Always set, as an empty list when "record_base_info" is missing or empty.
		record.setRecordBaseInfoList(baseInfoList);

		List<BaseMyBoxBean> boxs = parseBoxs(jObj);
		record.setAttachmentList(boxs);

		return record;
	}

	/**
	 * Returns null rather than an empty list when "files" is missing or empty, and callers store
	 * that null as is. File names are copied without URL decoding.
	 */
	private List<BaseMyBoxBean> parseBoxs(JSONObject jObj) {
		JSONArray jFileArr = jObj.optJSONArray("files");
		if (jFileArr != null && jFileArr.length() > 0) {
			List<BaseMyBoxBean> boxs = new ArrayList<BaseMyBoxBean>();
			for (int j = 0; j < jFileArr.length(); j++) {
				JSONObject jFileObj = jFileArr.optJSONObject(j);
				FileBean file = new FileBean();
				file.setRemoteId(jFileObj.optString("id"));
				file.setName(jFileObj.optString("name"));
				file.setSize(jFileObj.optLong("size"));
				file.setExtType(jFileObj.optString("ext_type"));
				file.setNote(jFileObj.optString("note"));
				file.setCreateTime(jFileObj.optString("create_timestamp"));
				boxs.add(file);
			}
			return boxs;
		}
		return null;
	}

	/**
	 * Reads "member_id" as an int, so a missing id becomes 0. formUpdateJson later drops such 0
	 * ids for nodes, but not for base items. Returns null when there are no members.
	 */
	private List<ContactsBean> parseMembers(JSONObject jObj) {
		JSONArray jMemberArr = jObj.optJSONArray("members");
		if (jMemberArr != null && jMemberArr.length() > 0) {
			List<ContactsBean> users = new ArrayList<ContactsBean>();
			for (int j = 0; j < jMemberArr.length(); j++) {
				JSONObject jItemObj = jMemberArr.optJSONObject(j);
				ContactsBean user = new ContactsBean();
				user.setRemoteId(jItemObj.optInt("member_id"));
				try {
					user.setName(URLDecoder.decode(
							jItemObj.optString("member_name"), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					user.setName(jItemObj.optString("member_name"));
					e.printStackTrace();
				}
				user.setPhotoId(jItemObj.optString("photo"));
				users.add(user);
			}
			return users;
		}
		return null;
	}

	/**
	 * Contacts are read from "con_id" and "con_name" only, with no photo. Returns null when the
	 * array is missing or empty.
	 */
	private List<ContactsBean> parseContacts(JSONObject jObj) {
		JSONArray jConArr = jObj.optJSONArray("contacts");
		if (jConArr != null && jConArr.length() > 0) {
			List<ContactsBean> contacts = new ArrayList<ContactsBean>();
			for (int j = 0; j < jConArr.length(); j++) {
				JSONObject jItemObj = jConArr.optJSONObject(j);
				ContactsBean contact = new ContactsBean();
				contact.setRemoteId(jItemObj.optInt("con_id"));
				try {
					contact.setName(URLDecoder.decode(
							jItemObj.optString("con_name"), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					contact.setName(jItemObj.optString("con_name"));
					e.printStackTrace();
				}
				contacts.add(contact);
			}
			return contacts;
		}
		return null;
	}
}
