/*
 * Converts between model beans and JSON text: it builds request bodies for sharing, sending and
 * copying, parses server replies for users and shortcuts, and round-trips selections of remote
 * items, contacts, local files and permissions through JSON strings. Every generator has a
 * matching parser that reads the same top-level array key: "basemyboxbean", "chooseUsers",
 * "chooseFiles" or "root_permission". Preview generators nest a permission string built by
 * generateRootPermissionStr, and parsePreViewInfo decodes it with parseRootPermissionBeans. Only
 * praseShortcuts touches shared state, refilling the shortcut-id collection held by
 * AppContextData. JSON errors are printed and the partly built result is returned.
 */
package com.lanvolia.android.zhiku.json;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.ShortcutBean;
import com.lanvolia.android.zhiku.model.UserBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcommonJson extends BaseJson {
	
	
	/**
	 * 生成Json串（转发）
	 */
	public String shareJson(
			String action,
			String toUserIds,
			String fileIds,
			String folderIds,
			int shareType
			){
		// Gives null only if a put throws. A null id string leaves its key out, because org.json's
		// put removes a key when the value is null.
		JSONObject jsonObject = new JSONObject();
		String jsonString = null;
		try {
			jsonObject.put("action", action);
			jsonObject.put("share_file_ids", fileIds);
			jsonObject.put("share_folder_ids", folderIds);
			jsonObject.put("to_users_id", toUserIds);
			jsonObject.put("share_type", shareType);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * 生成Json串（发送）
	 */
	public String sendJson(
			String sendFileIds,
			String sendFolderIds,
			String toParentFolderId,
			String circleId,
			String content
			){
		// Builds a flat object whose keys are exactly the five arguments; missing values follow
		// the same null rule as shareJson.
		JSONObject jsonObject = new JSONObject();
		String jsonString = null;
		try {
			jsonObject.put("send_file_ids", sendFileIds);
			jsonObject.put("send_folder_ids", sendFolderIds);
			jsonObject.put("to_parent_folder_id", toParentFolderId);
			jsonObject.put("circle_id", circleId);
			jsonObject.put("content", content);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * 生成Json串（拷贝）
	 */
	public String copyJson(String type, String toParentFolderId){
		// Carries only the copy type and the destination folder id. The items to copy are not part
		// of this object.
		JSONObject jsonObject = new JSONObject();
		String jsonString = null;
		try {
			jsonObject.put("type", type);
			jsonObject.put("to_parent_folder_id", toParentFolderId);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * Appends parsed users to the caller's list without clearing it. Returns "success" when
	 * parseResult accepts the reply, otherwise the text from parseMessage.
	 */
	public String parseUsers(List<UserBean> users, String resultJson) {
		String result = null;
		try {
			JSONObject jsonAll = new JSONObject(resultJson);
			if(parseResult(jsonAll)) {
				// 把用户信息提取到列表中
				JSONArray jsonArray = jsonAll.getJSONArray("users");
				int len = jsonArray.length();
				for(int i = 0; i < len; i++) {
					users.add(parseUserInfo(jsonArray.getJSONObject(i)));
				}
				return "success";
			} else {
				// 返回特定状态
				result = parseMessage(jsonAll); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "结果解析异常";
		}
		return result;
	}

	/**
	 * Missing fields fall back to org.json defaults: an id of 0 and empty strings for name and
	 * photo.
	 */
	private UserBean parseUserInfo(JSONObject json) {
		UserBean userBean = new UserBean();
		
		userBean.setRemoteId(json.optInt("id"));
		userBean.setName(json.optString("name"));
		userBean.setPhotoId(json.optString("photo"));
		
		return userBean;
	}
	
	/**
	 * 提取一组我的收藏坐标
	 */
	public String praseShortcuts(String resultJson, List<ShortcutBean> list) {
		// Returns "success", the parseMessage text, or the parse-error message, the same pattern
		// as parseUsers. Parsed shortcuts are appended to the caller's list.
		String result = null;
		try {
			JSONObject json = new JSONObject(resultJson);
			if(parseResult(json)) {
				// The shared id collection is cleared only after the reply is accepted, so a
				// rejected or malformed reply leaves the previous ids in place. It is not restored
				// if parsing fails partway.
				AppContextData.getInstance().getShortcutIdsTempInstance().clear();

				JSONArray jsonArray = json.getJSONArray("shortcuts");
				int len = jsonArray.length();
				for(int i = 0; i < len; i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					int type = jo.optInt("type");
					JSONArray joArrFolder = jo.optJSONArray("folders");
					// Entries without a non-empty "folders" array add nothing. One entry's type is
					// copied onto every folder it lists.
					if(joArrFolder != null && joArrFolder.length() > 0) {
						for(int k = 0; k < joArrFolder.length(); k ++) {
							JSONObject joFolder = joArrFolder.optJSONObject(k);
							// optJSONObject returns null for an element that is not an object, so
							// such elements are skipped rather than failing the whole parse.
							if (joFolder == null || joFolder.equals(""))
								continue;
							
							ShortcutBean shortcut = new ShortcutBean();
							shortcut.setType(type);
							shortcut.setDiskName(joFolder.optString("disk_name"));
							
							FolderBean folder = new FolderBean();
							folder.setRemoteId(joFolder.optString("id"));
							folder.setName(joFolder.optString("name"));
							folder.setParentFolderRemoteId(joFolder.optString("parent_id"));
							folder.setCircleId(joFolder.optString("circle_id"));

							shortcut.setFolder(folder);
							list.add(shortcut);
							
							// Only folders under type 0 are recorded, as keys with null values.
							// Other types reach the list but not the shared collection.
							if (type == 0) {
								AppContextData.getInstance().getShortcutIdsTempInstance()
									.put(folder.getRemoteId(), null);
							}
						}
					}
				}
				return "success";
			} else {
				// 返回特定状态
				result = parseMessage(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "结果解析异常";
		}
		
		return result;
	}
	
	
	
	/**
	 * 生成选择文件或目录的Json
	 */
	public String generateChooseFileStr(Map<String, BaseMyBoxBean> dataSelected){
		// The array follows the map's iteration order. An empty map still yields
		// {"basemyboxbean":[]}, which parseFileBean reads back as an empty list.
		Iterator<Entry<String, BaseMyBoxBean>> it = dataSelected.entrySet().iterator();  
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 BaseMyBoxBean bean;
		 JSONObject jsObj;
		 try {
			 
			while (it.hasNext()) {
				Entry<String, BaseMyBoxBean> entry = it.next();
				String key = entry.getKey();
				bean = entry.getValue();
				jsObj=new JSONObject();
				// The map key, not the bean's own remote id, is written as "id".
				jsObj.put("id", key);
				jsObj.put("type", bean.getType());
				// A type of "file" is cast to FileBean so its extension can be written. Any other
				// type writes only the name.
				if(bean.getType().equals("file")){
					FileBean file=(FileBean)bean;
					jsObj.put("name",file.getName());
					jsObj.put("extType", file.getExtType());
				}else{
					jsObj.put("name",bean.getName());
				}
				jsonArr.put(jsObj);
			}
			// The array is attached only after the loop finishes. If a put throws partway, the
			// result is "{}" with no array.
			jsObjAll.put("basemyboxbean",jsonArr);
		} 
		 catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	public String generateChooseFileStr(List<BaseMyBoxBean> dataSelected){
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 // A null or empty list returns "{}" with no "basemyboxbean" key. parseFileBean treats
		 // that as an empty list.
		 if(dataSelected==null || dataSelected.size()<=0){
			 
		 }else{
			 BaseMyBoxBean bean;
			 JSONObject jsObj;
			 try {
				 
				for(int i=0;i<dataSelected.size();i++){
					bean = dataSelected.get(i);
					jsObj=new JSONObject();
					// Unlike the map overload, the id comes from each bean's getRemoteId.
					jsObj.put("id", bean.getRemoteId());
					jsObj.put("type", bean.getType());
					if(bean.getType().equals("file")){
						FileBean file=(FileBean)bean;
						jsObj.put("name",file.getName());
						jsObj.put("extType", file.getExtType());
					}else{
						jsObj.put("name",bean.getName());
					}
					jsonArr.put(jsObj);
				}
				jsObjAll.put("basemyboxbean",jsonArr);
			} 
			 catch (JSONException e) {
				e.printStackTrace();
				
			}
		 }
		return jsObjAll.toString();
	}
	
	/**
	 * 解析String 返回List<BaseMyBoxBean>
	 */
	public List<BaseMyBoxBean> parseFileBean(String jsonStr){
		// Reverses generateChooseFileStr. Malformed input prints the error and returns whatever
		// beans were added before the failure.
		List<BaseMyBoxBean>list=new ArrayList<BaseMyBoxBean>();
		try {
			JSONObject jo=new JSONObject(jsonStr);
			JSONArray jsonArray=jo.optJSONArray("basemyboxbean");
			int len=jsonArray==null?0:jsonArray.length();
			for(int i=0;i<len;i++){
				jo=jsonArray.optJSONObject(i);
				String id =jo.optString("id");
				String name=jo.optString("name");
				String type=jo.optString("type");
				// Any type other than "file" becomes a FolderBean, including a missing type, which
				// optString reads as "". For example, {"id":"7","name":"a"} becomes a folder named
				// "a".
				if(type.equals("file")){
					FileBean filebean=new FileBean();
					filebean.setRemoteId(id);
					filebean.setName(name);
					filebean.setExtType(jo.optString("extType"));
					list.add(filebean);
				}else{
					FolderBean folderBean=new FolderBean();
					folderBean.setRemoteId(id);
					folderBean.setName(name);
					list.add(folderBean);
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public List<FileBean> parseSdCardFileBean(String json){
		List<FileBean> list=new ArrayList<FileBean>();
		FileBean bean;
		try {
			// Missing "size" reads as 0. This reads the same fields as parseSdCardBoxBean and
			// differs in the list type it returns and in reading a missing array as empty.
			JSONArray jsonArray=new JSONObject(json).optJSONArray("chooseFiles");
			int len=jsonArray==null?0:jsonArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo=jsonArray.optJSONObject(i);
				String localPath=jo.optString("path");
				String ext=jo.optString("ext");
				String name=jo.optString("name");
				long size=jo.optLong("size");
				
				bean=new FileBean();
				bean.setLocalPath(localPath);
				bean.setName(name);
				bean.setExtType(ext);
				bean.setSize(size);
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Returns the same FileBeans as parseSdCardFileBean, typed as BaseMyBoxBean so they fit lists
	 * that also hold folders.
	 */
	public List<BaseMyBoxBean> parseSdCardBoxBean(String json){
		List<BaseMyBoxBean> list=new ArrayList<BaseMyBoxBean>();
		FileBean bean;
		try {
			JSONArray jsonArray=new JSONObject(json).optJSONArray("chooseFiles");
			int len=jsonArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo=jsonArray.optJSONObject(i);
				String localPath=jo.optString("path");
				String ext=jo.optString("ext");
				String name=jo.optString("name");
				long size=jo.optLong("size");
				
				bean=new FileBean();
				bean.setLocalPath(localPath);
				bean.setName(name);
				bean.setExtType(ext);
				bean.setSize(size);
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public String generateChooseUsersStr(Map<Integer, ContactsBean> dataSelected){
		// Reverses through parseContactsBean. The integer map key becomes "id", and the array
		// follows the map's iteration order.
		Iterator<Entry<Integer, ContactsBean>> it = dataSelected.entrySet().iterator();  
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 ContactsBean bean;
		 JSONObject jsObj;
		 try {
			 
			while (it.hasNext()) {
				Entry<Integer, ContactsBean> entry = it.next();
				int key = entry.getKey();
				bean = entry.getValue();
				
				jsObj=new JSONObject();
				jsObj.put("id", key);
				jsObj.put("name",bean.getName());
				// Concatenating with "" writes each value as a string, so a null reference becomes
				// the text "null".
				jsObj.put("account", bean.getConAccount()+"");
				jsObj.put("circleId", bean.getCircleId()+"");
				jsObj.put("photoId", bean.getPhotoId()+"");
				
				jsonArr.put(jsObj);
			}
			jsObjAll.put("chooseUsers",jsonArr);
		}
		 catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	/**
	 * Same output shape as generateChooseUsersStr, but the id is taken from each bean's
	 * getRemoteId and the order is the list order.
	 */
	public String generateChooseUsersListStr(List<ContactsBean> dataSelected){
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 ContactsBean bean;
		 JSONObject jsObj;
		 try {
			 
			for(int i=0;i<dataSelected.size();i++){
				bean = dataSelected.get(i);
				
				jsObj=new JSONObject();
				jsObj.put("id", bean.getRemoteId());
				jsObj.put("name",bean.getName());
				jsObj.put("account", bean.getConAccount()+"");
				jsObj.put("circleId", bean.getCircleId()+"");
				jsObj.put("photoId", bean.getPhotoId()+"");
				
				jsonArr.put(jsObj);
			}
			jsObjAll.put("chooseUsers",jsonArr);
		}
		 catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	
	public List<ContactsBean> parseContactsBean(String json){
		List<ContactsBean>list=new ArrayList<ContactsBean>();
		ContactsBean bean;
		try {
			// Reads "id" with optInt, so a missing or non-numeric id becomes 0. The three string
			// fields become "" when absent.
			JSONArray jsonArray=new JSONObject(json).optJSONArray("chooseUsers");
			int len=jsonArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo=jsonArray.optJSONObject(i);
				
				int id=jo.optInt("id");
				String name=jo.optString("name");
				String circleId=jo.optString("circleId");
				String photoId=jo.optString("photoId");
				String account=jo.optString("account");
				
				bean=new ContactsBean();
				bean.setRemoteId(id);
				bean.setName(name);
				bean.setCircleId(circleId);
				bean.setPhotoId(photoId);
				bean.setConAccount(account);
				list.add(bean);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * 构建根目录的查看权限字符串
	 */
	public String generateRootPermissionStr(List<PermissionBean> dataBeans){
		// Returns null for a null or empty list, not an empty object. Callers in this class check
		// the list before calling.
		String result=null;
		if(dataBeans!=null && dataBeans.size()>0){
			JSONObject jsObjAll=new JSONObject();
			JSONArray jsonArr=new JSONArray();
			PermissionBean bean;
			JSONObject jsObj;
			
			try {
				
				for(int i=0;i<dataBeans.size();i++){
					bean=dataBeans.get(i);
					// Null elements are skipped. A list holding only nulls yields
					// {"root_permission":[]}.
					if(bean!=null){
						jsObj=new JSONObject();
						jsObj.put("type", bean.getType());
						jsObj.put("code", bean.getCode());
						jsObj.put("name", bean.getName());
						
						jsonArr.put(jsObj);
					}
				}
				jsObjAll.put("root_permission",jsonArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result=jsObjAll.toString();
		}
		return result;
	}
	
	/**
	 * 解析根目录查看权限，解析成列表
	 */
	public List<PermissionBean> parseRootPermissionBeans(String json){
		// Null or empty input gives null rather than an empty list. A missing type, code or name
		// becomes "".
		List<PermissionBean> list=null;
		if(json!=null && !json.equals("")){
			list=new ArrayList<PermissionBean>();
			PermissionBean bean;
			
			try {
				JSONArray jsonArray=new JSONObject(json).optJSONArray("root_permission");
				int len=jsonArray.length();
				for(int i=0;i<len;i++){
					JSONObject jo=jsonArray.optJSONObject(i);
					String name=jo.optString("name");
					String code=jo.optString("code");
					String type=jo.optString("type");
					
					bean=new PermissionBean();
					bean.setType(type);
					bean.setCode(code);
					bean.setName(name);
					
					list.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	public String generateChooseSdcardFilesStr(Map<String, FileBean> dataSelected){
		// The map key is written as "path", so each file is identified by the key and not by its
		// bean's local path.
		Iterator<Entry<String, FileBean>> it = dataSelected.entrySet().iterator();  
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 FileBean bean;
		 JSONObject jsObj;
		 try {
			 
			while (it.hasNext()) {
				Entry<String, FileBean> entry = it.next();
				String key = entry.getKey();
				bean = entry.getValue();
				jsObj=new JSONObject();
				jsObj.put("path", key);
				jsObj.put("size", bean.getSize());
				jsObj.put("name", bean.getName());
				jsObj.put("ext", bean.getExtType());
				
				jsonArr.put(jsObj);
			}
			jsObjAll.put("chooseFiles",jsonArr);
		}
		 catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	
	public String generateChooseSdcardFilesStr(List<BaseMyBoxBean> dataSelected){
		
		 JSONObject jsObjAll=new JSONObject();
		 JSONArray jsonArr=new JSONArray();
		 if(dataSelected==null || dataSelected.size()<=0){
			 
		 }else{
			 FileBean bean;
			 JSONObject jsObj;
			 try {
				 
				for(int i=0;i<dataSelected.size();i++){
					// Every element is cast to FileBean, so the list must hold only file beans.
					bean = (FileBean) dataSelected.get(i);
					jsObj=new JSONObject();
					jsObj.put("path", bean.getLocalPath());
					jsObj.put("size", bean.getSize());
					jsObj.put("name", bean.getName());
					jsObj.put("ext", bean.getExtType());
					jsonArr.put(jsObj);
				}
				jsObjAll.put("chooseFiles",jsonArr);
			}
			 catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		return jsObjAll.toString();
	}
	/**
	 * Reads the same "chooseFiles" entries as parseSdCardFileBean. A missing array yields an empty
	 * list, and a missing size becomes 0.
	 */
	public List<FileBean> parseSdcardFileBeans(String json){
		List<FileBean> list=new ArrayList<FileBean>();
		FileBean bean;
		try {
			JSONObject JsonAll=new JSONObject(json);
			JSONArray jsonArray=JsonAll.optJSONArray("chooseFiles");
			int len=jsonArray==null?0:jsonArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo=jsonArray.optJSONObject(i);
				String name = jo.optString("name");
				String path = jo.optString("path");
				long size = jo.optLong("size");
				String ext = jo.optString("ext");
				
				bean=new FileBean();
				bean.setName(name);
				bean.setExtType(ext);
				bean.setLocalPath(path);
				bean.setSize(size);
				
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	/**
	 * 生成预览文件的Json
	 */
	public String generatePreViewInfoStr(List<BaseMyBoxBean> list){
		// Items whose remote id is null or "-1" are left out. Files carry more metadata than
		// folders, and each item gets a "permission" string that holds a nested root_permission
		// JSON document.
		JSONObject jsObjAll=new JSONObject();
		JSONArray jsonArr=new JSONArray();
		
		BaseMyBoxBean bean ;
		JSONObject jsObj;
		try{
			for(int i=0; i<list.size(); i++){
				bean = list.get(i);
				if(bean.getRemoteId()==null || bean.getRemoteId().equals("-1")){
					continue;
				}
				jsObj=new JSONObject();
				jsObj.put("type", bean.getType());
				jsObj.put("id", bean.getRemoteId());
				if(bean.getType().equals("file")){
					FileBean file = (FileBean)bean;
					jsObj.put("name", file.getName());
					jsObj.put("extType", file.getExtType());
					jsObj.put("size", file.getSize());
					jsObj.put("fileType",file.getFileType());
					jsObj.put("note", file.getNote());
					jsObj.put("ownerName", file.getOwnerName());
					jsObj.put("createTime", file.getCreateTime());
					jsObj.put("updateTime", file.getUpdateTime());
					jsObj.put("ownerId", file.getOwnerId());
					jsObj.put("paas_id", file.getPaasId());
					jsObj.put("parent_id", file.getParentFolderRemoteId());
					
					String filePermission;
					// The bean's own permissions are serialized to a string and stored as a string
					// value, not as a nested object.
					if(file.getPermissionBeanList()!=null && file.getPermissionBeanList().size()>0){
						filePermission=this.generateRootPermissionStr(file.getPermissionBeanList());
						jsObj.put("permission", filePermission);
					}else{
						// With no permissions of its own, a file gets three entries that carry
						// only a code: file_download, file_dump and file_prev. After
						// parsePreViewInfo, their type and name read as "".
						JSONObject jsObjAllPer=new JSONObject();
						JSONArray jsonArrPer=new JSONArray();
						try {
							JSONObject jsObjPer1=new JSONObject();
							jsObjPer1.put("code", "file_download");
							jsonArrPer.put(jsObjPer1);
							
							JSONObject jsObjPer2=new JSONObject();
							jsObjPer2.put("code", "file_dump");
							jsonArrPer.put(jsObjPer2);
							
							JSONObject jsObjPer3=new JSONObject();
							jsObjPer3.put("code", "file_prev");
							jsonArrPer.put(jsObjPer3);
							
							jsObjAllPer.put("root_permission",jsonArrPer);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsObj.put("permission",jsObjAllPer.toString());
					}
					
				}else{
					FolderBean folderBean=(FolderBean)bean;
					jsObj.put("name", folderBean.getName());
					jsObj.put("createTime", folderBean.getCreateTime());
					jsObj.put("updateTime", folderBean.getUpdateTime());
					jsObj.put("note", folderBean.getNote());
					jsObj.put("ownerName", folderBean.getOwnerName());
					jsObj.put("ownerId", folderBean.getOwnerId());
					jsObj.put("parent_id", folderBean.getParentFolderRemoteId());
					
					String filePermission;
					if(folderBean.getPermissionBeanList()!=null && folderBean.getPermissionBeanList().size()>0){
						filePermission=this.generateRootPermissionStr(folderBean.getPermissionBeanList());
						jsObj.put("permission", filePermission);
					}else{
						// A folder without permissions gets a single folder_dump code.
						JSONObject jsObjAllPer=new JSONObject();
						JSONArray jsonArrPer=new JSONArray();
						try {
							JSONObject jsObjPer4=new JSONObject();
							jsObjPer4.put("code", "folder_dump");
							jsonArrPer.put(jsObjPer4);
							jsObjAllPer.put("root_permission",jsonArrPer);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsObj.put("permission",jsObjAllPer.toString());
					}
				}
				jsonArr.put(jsObj);
			}
			jsObjAll.put("basemyboxbean",jsonArr);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	/**
	 * 生成预览文件的Json，所有者名称使用fromUserNmae
	 */
	public String generatePreViewInfoStrForInfo(List<BaseMyBoxBean> list, String fromUserNmae){
		// Produces the same shape as generatePreViewInfoStr, with two differences: every item's
		// ownerName is replaced by fromUserNmae, and each bean's own permission list is ignored.
		JSONObject jsObjAll=new JSONObject();
		JSONArray jsonArr=new JSONArray();
		
		BaseMyBoxBean bean ;
		JSONObject jsObj;
		try{
			for(int i=0; i<list.size(); i++){
				bean = list.get(i);
				if(bean.getRemoteId()==null || bean.getRemoteId().equals("-1")){
					continue;
				}
				jsObj=new JSONObject();
				jsObj.put("type", bean.getType());
				jsObj.put("id", bean.getRemoteId());
				if(bean.getType().equals("file")){
					FileBean file = (FileBean)bean;
					jsObj.put("name", file.getName());
					jsObj.put("extType", file.getExtType());
					jsObj.put("size", file.getSize());
					jsObj.put("fileType",file.getFileType());
					jsObj.put("note", file.getNote());
					jsObj.put("ownerName", fromUserNmae);
					jsObj.put("createTime", file.getCreateTime());
					jsObj.put("updateTime", file.getUpdateTime());
					jsObj.put("ownerId", file.getOwnerId());
					jsObj.put("paas_id", file.getPaasId());
					jsObj.put("parent_id", file.getParentFolderRemoteId());
					
					
					// Files always get the three default codes here, even if the bean has
					// permissions of its own.
					JSONObject jsObjAllPer=new JSONObject();
					JSONArray jsonArrPer=new JSONArray();
					try {
						JSONObject jsObjPer1=new JSONObject();
						jsObjPer1.put("code", "file_download");
						jsonArrPer.put(jsObjPer1);
						
						JSONObject jsObjPer2=new JSONObject();
						jsObjPer2.put("code", "file_dump");
						jsonArrPer.put(jsObjPer2);
						
						JSONObject jsObjPer3=new JSONObject();
						jsObjPer3.put("code", "file_prev");
						jsonArrPer.put(jsObjPer3);
						
						jsObjAllPer.put("root_permission",jsonArrPer);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsObj.put("permission",jsObjAllPer.toString());
					
				}else{
					// Folders get no "permission" key in this variant.
					FolderBean folderBean=(FolderBean)bean;
					jsObj.put("name", folderBean.getName());
					jsObj.put("createTime", folderBean.getCreateTime());
					jsObj.put("updateTime", folderBean.getUpdateTime());
					jsObj.put("note", folderBean.getNote());
					jsObj.put("ownerName", fromUserNmae);
					jsObj.put("ownerId", folderBean.getOwnerId());
					jsObj.put("parent_id", folderBean.getParentFolderRemoteId());
					
					
				}
				jsonArr.put(jsObj);
			}
			jsObjAll.put("basemyboxbean",jsonArr);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObjAll.toString();
	}
	
	/**
	 * Reads output from either preview generator back into FileBeans and FolderBeans, choosing by
	 * whether "type" equals "file".
	 */
	public List<BaseMyBoxBean> parsePreViewInfo(String json){
		List<BaseMyBoxBean> list=new ArrayList<BaseMyBoxBean>();
		
		try {
			JSONObject jsonAll=new JSONObject(json);
			JSONArray jsonArray = jsonAll.optJSONArray("basemyboxbean");
			int len=jsonArray.length();
			for(int i=0;i<len;i++){
				JSONObject jo=jsonArray.optJSONObject(i);
				String id = jo.optString("id");
				String type = jo.optString("type");
				
				if(type.equals("file")){
					String name = jo.optString("name");
					String extType = jo.optString("extType");
					long size = jo.optLong("size");
					// fileType and ownerId are read as ints, so missing values become 0. Size
					// becomes 0L when absent.
					int fileType = jo.optInt("fileType");
					String note = jo.optString("note");
					String ownerName = jo.optString("ownerName");
					String createTime=jo.optString("createTime");
					String updateTime=jo.optString("updateTime");
					String permission=jo.optString("permission");
					String paasId=jo.optString("paas_id");
					int ownerId=jo.optInt("ownerId");
					String parentId=jo.optString("parent_id");
					
					FileBean file=new FileBean();
					file.setRemoteId(id);
					file.setName(name);
					file.setExtType(extType);
					file.setSize(size);
					file.setFileType(fileType);
					file.setNote(note);
					file.setOwnerName(ownerName);
					file.setCreateTime(createTime);
					file.setUpdateTime(updateTime);
					file.setOwnerId(ownerId);
					file.setPaasId(paasId);
					file.setParentFolderRemoteId(parentId);
					// The nested string is parsed again. For example, the default file permission
					// string yields three PermissionBeans with codes file_download, file_dump and
					// file_prev.
					if(permission!=null && !permission.equals("")){
						List<PermissionBean> permissions=this.parseRootPermissionBeans(permission);
						file.setPermissionBeanList(permissions);
					}
					
					list.add(file);
				}else{
					String name = jo.optString("name");
					String createTime = jo.optString("createTime");
					String updateTime = jo.optString("updateTime");
					// objSize is read as a string and becomes "" when absent.
					String objSize = jo.optString("objSize");
					String note = jo.optString("note");
					String ownerName = jo.optString("ownerName");
					String permission = jo.optString("permission");
					int ownerId = jo.optInt("ownerId");
					String parentId = jo.optString("parent_id");
					
					FolderBean folder=new FolderBean();
					folder.setRemoteId(id);
					folder.setName(name);
					folder.setCreateTime(createTime);
					folder.setUpdateTime(updateTime);
					folder.setObjectSize(objSize);
					folder.setNote(note);
					folder.setOwnerName(ownerName);
					folder.setOwnerId(ownerId);
					folder.setParentFolderRemoteId(parentId);
					
					// A folder written by generatePreViewInfoStrForInfo has no permission, so
					// optString returns "" and the folder's permission list is not set.
					if(permission!=null && !permission.equals("")){
						List<PermissionBean> permissions=this.parseRootPermissionBeans(permission);
						folder.setPermissionBeanList(permissions);
					}
					list.add(folder);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

}
