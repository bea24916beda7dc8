// Stand-in for the app's backend, not the real one: external links ("out_chain") of a user's my-disk
// files and folders. Store list "chains" {id, user_id, title, file_ids, folder_ids, code, note,
// expire_type (1 permanent, 2 30 days), open, visits, time (ms), modified (ms)}. A link that is gone
// (deleted, or another user's) answers 408, which closes the app's link screens.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class Chains {
	static final long DAY = 24L * 3600 * 1000;

	static void register(Http h) {
		Store s = h.store;

		h.on("GET", "*/out_chain/list", true, r -> {
			List<JSONObject> mine = s.where("chains", "user_id", r.user.getIntValue("id"));
			JSONArray list = new JSONArray();
			for (int i = mine.size() - 1; i >= 0; i--) list.add(reply(mine.get(i), r));
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("chain_list", list);
			return o;
		});
		h.on("GET", "*/out_chain/#/detail", true, r -> {
			JSONObject c = chain(s, r);
			if (c == null) return Http.fail(408, "该外链已被删除");
			JSONObject o = Http.ok();
			o.put("chain_info", reply(c, r));
			return o;
		});
		h.on("GET", "*/out_chain/#/detail/box_info", true, r -> {
			JSONObject c = chain(s, r);
			if (c == null) return Http.fail(408, "该外链已被删除");
			JSONArray folders = new JSONArray(), files = new JSONArray();
			for (int id : Disk.ids(c.getString("folder_ids"))) {
				JSONObject f = s.byId("folders", id);
				JSONObject o = new JSONObject(true);
				o.put("id", f == null ? "-1" : f.getString("id"));
				o.put("name", f == null ? c.getString("title") : f.getString("name"));
				o.put("note", f == null ? "" : Accounts.str(f, "note"));
				o.put("created_timestamp", f == null ? "" : f.getString("time"));
				o.put("update_timestamp", f == null ? "" : f.getString("time"));
				folders.add(o);
			}
			for (int id : Disk.ids(c.getString("file_ids"))) {
				JSONObject f = s.byId("files", id);
				JSONObject o = new JSONObject(true);
				o.put("id", f == null ? "-1" : f.getString("id"));
				o.put("name", f == null ? c.getString("title") : f.getString("name"));
				o.put("size", f == null ? 0 : f.getLongValue("size"));
				o.put("ext_type", f == null ? "" : f.getString("ext_type"));
				o.put("note", f == null ? "" : Accounts.str(f, "note"));
				o.put("upload_state", f == null ? 0 : f.getIntValue("upload_state"));
				o.put("created_timestamp", f == null ? "" : f.getString("time"));
				o.put("update_timestamp", f == null ? "" : f.getString("time"));
				files.add(o);
			}
			JSONObject box = new JSONObject(true);
			box.put("folders", folders);
			box.put("files", files);
			JSONObject o = Http.ok();
			o.put("box_info", box);
			return o;
		});
		h.on("POST", "*/out_chain", true, r -> {
			JSONObject b = r.json();
			String fileIds = Accounts.str(b, "file_ids"), folderIds = Accounts.str(b, "folder_ids");
			for (int id : Disk.ids(fileIds)) {
				JSONObject f = s.byId("files", id);
				if (f == null || f.getIntValue("user_id") != r.user.getIntValue("id")) return Http.fail(404, "该文件已不存在");
			}
			for (int id : Disk.ids(folderIds)) {
				JSONObject f = s.byId("folders", id);
				if (f == null || f.getIntValue("user_id") != r.user.getIntValue("id")) return Http.fail(404, "该文件夹已不存在");
			}
			JSONObject c = new JSONObject(true);
			c.put("id", s.nextId());
			c.put("user_id", r.user.getIntValue("id"));
			c.put("title", Accounts.str(b, "chain_title"));
			c.put("file_ids", fileIds);
			c.put("folder_ids", folderIds);
			c.put("code", Accounts.str(b, "chain_code"));
			c.put("note", Accounts.str(b, "note"));
			c.put("expire_type", b.getIntValue("expire_type"));
			c.put("open", true);
			c.put("visits", 0);
			c.put("time", System.currentTimeMillis());
			c.put("modified", System.currentTimeMillis());
			s.list("chains").add(c);
			JSONObject o = Http.ok();
			o.put("remote_id", c.getString("id"));
			return o;
		});
		h.on("PUT", "*/out_chain/#", true, r -> {
			JSONObject c = chain(s, r);
			if (c == null) return Http.fail(408, "该外链已被删除");
			JSONObject b = r.json();
			if (b.getIntValue("type") == 0) {
				c.put("code", Accounts.str(b, "chain_code"));
			} else {
				c.put("open", !c.getBooleanValue("open"));
			}
			c.put("modified", System.currentTimeMillis());
			return Http.ok();
		});
		h.on("DELETE", "*/out_chain/#", true, r -> {
			JSONObject c = chain(s, r);
			if (c == null) return Http.fail(408, "该外链已被删除");
			s.list("chains").remove(c);
			return Http.ok();
		});
	}

	/** the user's own link of the path, or null */
	static JSONObject chain(Store s, Http.Req r) {
		JSONObject c = s.byId("chains", r.segInt(2));
		return c == null || c.getIntValue("user_id") != r.user.getIntValue("id") ? null : c;
	}

	static JSONObject reply(JSONObject c, Http.Req r) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long end = c.getLongValue("time") + 30 * DAY;
		boolean permanent = c.getIntValue("expire_type") == 1;
		String status;
		int statusType = 0;
		if (!c.getBooleanValue("open")) {
			status = "已关闭";
		} else if (!permanent && end < System.currentTimeMillis()) {
			status = "已过期";
		} else {
			status = permanent ? "永久有效" : day.format(new Date(end)) + "到期";
			statusType = 1;
		}
		JSONObject o = new JSONObject(true);
		o.put("remote_id", c.getString("id"));
		o.put("order_id", c.getString("id"));
		o.put("title", Accounts.enc(c.getString("title")));
		o.put("obj_num", Disk.ids(c.getString("file_ids")).size() + Disk.ids(c.getString("folder_ids")).size());
		o.put("visit_num", c.getIntValue("visits"));
		o.put("status_type", statusType);
		o.put("status", Accounts.enc(status));
		o.put("chain_url", "http://" + r.headers.get("Host") + "/s/" + c.getString("id"));
		o.put("chain_code", c.getString("code"));
		o.put("note", Accounts.enc(c.getString("note")));
		o.put("create_timestamp", minute.format(new Date(c.getLongValue("time"))));
		o.put("modify_timestamp", minute.format(new Date(c.getLongValue("modified"))));
		return o;
	}
}
