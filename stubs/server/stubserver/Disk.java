// Stand-in for the app's backend, not the real one: the file model of my disk and of the spaces.
// Store lists: "folders" {id, name, note, user_id, circle_id (0 = my disk), parent_id (-1 = my-disk
// root, 0 = space root), time} and "files" {id, name (without extension), ext_type, size, md5, note,
// user_id, circle_id, folder_id, upload_type, upload_state (1 = complete), uploaded, time}; the bytes
// of a complete file are in blobs "file_<id>", of an upload in progress in "upload_<id>". Uploads
// come in pieces (get_super_file_blocks, upload_block, the same GET again to finish), downloads
// honour RANGE, "size=WxH" asks for a thumbnail. Shares ("shares"), sends to spaces, copies
// (resave) and common folders ("shortcuts") work on the same records.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

final class Disk {
	static final int MINE_ROOT = -1;
	static final int SPACE_ROOT = 0;
	static final long DISK_SIZE = 10L * 1024 * 1024 * 1024;

	static void register(Http h) {
		Store s = h.store;

		// my disk
		h.on("GET", "*/my_disk/*/list", true, r -> {
			int folder = parent(r.seg[2], 0);
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("total_size", DISK_SIZE);
			long used = 0;
			for (JSONObject f : mine(s, "files", r.user)) used += f.getLongValue("size");
			o.put("used_size", used);
			JSONArray folders = new JSONArray(), files = new JSONArray();
			for (JSONObject f : mine(s, "folders", r.user)) {
				if (f.getIntValue("parent_id") == folder) folders.add(myFolder(s, f));
			}
			for (JSONObject f : mine(s, "files", r.user)) {
				if (f.getIntValue("folder_id") == folder) files.add(myFile(s, f));
			}
			o.put("folders", folders);
			o.put("files", files);
			return o;
		});
		h.on("GET", "*/my_disk/*/search", true, r -> {
			String key = r.q("key") == null ? "" : r.q("key").toLowerCase();
			JSONArray folders = new JSONArray(), files = new JSONArray();
			for (JSONObject f : mine(s, "folders", r.user)) {
				if (f.getString("name").toLowerCase().contains(key)) folders.add(myFolder(s, f));
			}
			for (JSONObject f : mine(s, "files", r.user)) {
				if (fullName(f).toLowerCase().contains(key)) files.add(myFile(s, f));
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("folders", folders);
			o.put("files", files);
			return o;
		});
		h.on("POST", "*/folder", true, r -> {
			JSONObject f = newFolder(s, r.user, 0, r.json().getString("name"), parent(r.json().getString("parent_folder_id"), 0));
			JSONObject folder = new JSONObject(true);
			folder.put("folder_id", f.getString("id"));
			folder.put("name", f.getString("name"));
			folder.put("note", "");
			folder.put("parent_folder_id", String.valueOf(f.getIntValue("parent_id")));
			folder.put("created_timestamp", f.getString("time"));
			folder.put("update_timestamp", f.getString("time"));
			JSONObject o = Http.ok();
			o.put("folder", folder);
			return o;
		});
		h.on("PUT", "*/folder/#", true, r -> update(s, s.byId("folders", r.segInt(2)), r, 0, "该文件夹已不存在"));
		h.on("DELETE", "*/folder/#", true, r -> remove(s, s.byId("folders", r.segInt(2)), "该文件夹已不存在"));
		h.on("PUT", "*/file/#", true, r -> update(s, s.byId("files", r.segInt(2)), r, 0, "该文件已不存在"));
		h.on("DELETE", "*/file/#", true, r -> remove(s, s.byId("files", r.segInt(2)), "该文件已不存在"));

		// space folders
		h.on("GET", "*/circle/#/folder/*", true, r -> {
			JSONObject circle = s.byId("circles", r.segInt(2));
			if (circle == null || Circles.role(circle, r.user) == null) return Http.fail(403, "您没有该文件夹的查看权限");
			int folder = parent(r.seg[4], circle.getIntValue("id"));
			JSONArray folders = new JSONArray(), files = new JSONArray();
			for (JSONObject f : s.where("folders", "circle_id", circle.getIntValue("id"))) {
				if (f.getIntValue("parent_id") != folder) continue;
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("create_owner", ownerName(s, f));
				o.put("note", Accounts.str(f, "note"));
				o.put("time", f.getString("time"));
				o.put("permission_arr", codes(s, circle, r.user));
				folders.add(o);
			}
			for (JSONObject f : s.where("files", "circle_id", circle.getIntValue("id"))) {
				if (f.getIntValue("folder_id") != folder || f.getIntValue("upload_type") != 2 || f.getIntValue("upload_state") != 1) continue;
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("size", f.getLongValue("size"));
				o.put("ext_type", f.getString("ext_type"));
				o.put("note", Accounts.str(f, "note"));
				o.put("time", f.getString("time"));
				o.put("create_owner", ownerName(s, f));
				o.put("paas_name", "");
				o.put("permission_arr", codes(s, circle, r.user));
				files.add(o);
			}
			JSONObject o = Http.ok();
			o.put("parent_permissions", codes(s, circle, r.user));
			o.put("folders", folders);
			o.put("files", files);
			return o;
		});
		h.on("POST", "*/circle/#/folder", true, r -> {
			JSONObject circle = s.byId("circles", r.segInt(2));
			if (circle == null || Circles.role(circle, r.user) == null) return Http.fail(403, "您没有该文件夹的操作权限");
			JSONObject f = newFolder(s, r.user, circle.getIntValue("id"), r.json().getString("name"),
					parent(r.json().getString("parent_folder_id"), 1));
			JSONObject o = Http.ok();
			o.put("folder_id", f.getString("id"));
			o.put("folder_name", f.getString("name"));
			o.put("permission_arr", codes(s, circle, r.user));
			return o;
		});
		h.on("PUT", "*/circle/#/folder/#", true, r -> update(s, s.byId("folders", r.segInt(4)), r, 1, "该文件夹已不存在"));
		h.on("DELETE", "*/circle/#/folder/#", true, r -> remove(s, s.byId("folders", r.segInt(4)), "该文件夹已不存在"));
		h.on("PUT", "*/circle/#/file/#", true, r -> update(s, s.byId("files", r.segInt(4)), r, 1, "该文件已不存在"));
		h.on("DELETE", "*/circle/#/file/#", true, r -> remove(s, s.byId("files", r.segInt(4)), "该文件已不存在"));

		// uploads in pieces: start (or resume), one window per POST, then the same GET again to finish
		h.on("GET", "*/fcommon/*/get_super_file_blocks", true, r -> {
			long size = Long.parseLong(r.q("file_size"));
			String md5 = r.q("file_md5");
			JSONObject f = s.byId("files", r.segInt(2));
			if (f != null && f.getIntValue("upload_state") == 1
					&& (f.getLongValue("size") != size || md5 != null && !md5.equalsIgnoreCase(Accounts.str(f, "md5")))) {
				// an existing file written anew
				f.put("upload_state", 0);
				f.put("uploaded", 0L);
			}
			if (f == null) {
				int type = r.qInt("type", 1);
				int circle = r.qInt("circle_id", 0);
				f = new JSONObject(true);
				f.put("id", s.nextId());
				String name = r.q("file_name");
				int dot = name.lastIndexOf('.');
				f.put("name", dot > 0 ? name.substring(0, dot) : name);
				f.put("ext_type", dot > 0 ? name.substring(dot + 1).toLowerCase() : "");
				f.put("note", "");
				f.put("user_id", r.user.getIntValue("id"));
				f.put("circle_id", type == 1 ? 0 : circle);
				f.put("folder_id", parent(r.q("folder_id"), type == 1 ? 0 : 1));
				f.put("upload_type", type);
				f.put("upload_state", 0);
				f.put("uploaded", 0L);
				s.list("files").add(f);
			}
			f.put("size", size);
			if (md5 != null) f.put("md5", md5);
			f.put("time", now());
			String id = f.getString("id");
			if (!s.blobs.containsKey("upload_" + id) && f.getIntValue("upload_state") == 0) {
				s.blobs.put("upload_" + id, new byte[(int) size]);
			}
			if (size == 0) finish(s, f);
			JSONObject o = Http.ok();
			o.put("file_id", id);
			o.put("paas_id", "");
			o.put("is_uploaded", f.getIntValue("upload_state"));
			if (f.getIntValue("upload_state") == 0) {
				o.put("post_url", "http://" + r.headers.get("Host") + Http.BASE + r.seg[0] + "/fcommon/" + id + "/upload_block/");
				JSONObject block = new JSONObject(true);
				block.put("n", 0);
				block.put("start", 0L);
				block.put("end", size);
				block.put("uploaded", f.getLongValue("uploaded"));
				block.put("is_full", f.getLongValue("uploaded") >= size ? 1 : 0);
				JSONArray blocks = new JSONArray();
				blocks.add(block);
				o.put("blocks", blocks);
			}
			return o;
		});
		h.on("POST", "*/fcommon/#/upload_block/#", true, r -> {
			JSONObject f = s.byId("files", r.segInt(2));
			byte[] buf = f == null ? null : s.blobs.get("upload_" + f.getString("id"));
			String range = r.headers.get("Content-Ranges");
			if (buf == null || range == null) return Http.fail(404, "该文件已不存在");
			long a = Long.parseLong(range.replaceAll("bytes\\s*(\\d+)-.*", "$1"));
			System.arraycopy(r.body, 0, buf, (int) a, Math.min(r.body.length, buf.length - (int) a));
			long uploaded = Math.max(f.getLongValue("uploaded"), a + r.body.length);
			f.put("uploaded", uploaded);
			JSONObject o = Http.ok();
			o.put("uploaded", uploaded);
			o.put("is_full", uploaded >= buf.length ? 1 : 0);
			if (uploaded >= buf.length) finish(s, f);
			return o;
		});

		// downloads: the bytes of a RANGE, or a thumbnail for size=WxH
		h.on("GET", "*/fcommon/#/download", true, r -> {
			byte[] data = s.blobs.get("file_" + r.segInt(2));
			if (data == null) return Http.fail(404, "该文件已不存在");
			if (r.q("size") != null) return new Http.Bytes(thumbnail(data, r.q("size")));
			String range = r.headers.get("RANGE");
			int a = 0, b = data.length - 1;
			if (range != null && range.startsWith("bytes=")) {
				String[] ab = range.substring(6).split("-", -1);
				a = Integer.parseInt(ab[0].trim());
				if (ab.length > 1 && !ab[1].trim().isEmpty()) b = Math.min(b, Integer.parseInt(ab[1].trim()));
			}
			Http.Bytes out = new Http.Bytes(Arrays.copyOfRange(data, Math.min(a, data.length), Math.max(a, b + 1)));
			out.headers.put("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
			return out;
		});
		h.on("GET", "*/preview/#/url", true, r -> {
			if (s.blobs.get("file_" + r.segInt(2)) == null) return Http.fail(404, "该文件已不存在");
			JSONObject o = Http.ok();
			o.put("preview_url", "http://" + r.headers.get("Host") + Http.BASE + "preview/" + r.segInt(2));
			return o;
		});
		h.on("GET", "preview/#", false, r -> {
			byte[] data = s.blobs.get("file_" + r.segInt(1));
			return data == null ? Http.fail(404, "该文件已不存在") : new Http.Bytes(data);
		});

		// shares with colleagues, and what others shared with me
		h.on("POST", "*/fcommon/share", true, r -> {
			JSONObject b = r.json();
			List<Integer> users = ids(b.getString("to_users_id"));
			boolean share = "share".equals(b.getString("action"));
			for (String type : new String[]{"file", "folder"}) {
				for (int obj : ids(b.getString("share_" + type + "_ids"))) {
					for (int to : users) {
						JSONObject old = share(s, r.user.getIntValue("id"), to, type, obj);
						if (old != null) s.list("shares").remove(old);
						if (!share) continue;
						JSONObject sh = new JSONObject(true);
						sh.put("id", s.nextId());
						sh.put("user_id", r.user.getIntValue("id"));
						sh.put("to_user_id", to);
						sh.put("obj_type", type);
						sh.put("obj_id", obj);
						sh.put("time", now());
						s.list("shares").add(sh);
					}
				}
			}
			return Http.ok();
		});
		h.on("GET", "*/fcommon/#/get_shared_user", true, r -> {
			JSONArray users = new JSONArray();
			for (JSONObject sh : s.where("shares", "user_id", r.user.getIntValue("id"))) {
				if (sh.getString("obj_type").equals(r.q("type")) && sh.getIntValue("obj_id") == r.segInt(2)) {
					users.add(person(s, sh.getIntValue("to_user_id")));
				}
			}
			JSONObject o = Http.ok();
			o.put("users", users);
			return o;
		});
		h.on("GET", "*/received", true, r -> {
			JSONArray users = new JSONArray();
			List<Integer> seen = new ArrayList<>();
			for (JSONObject sh : s.where("shares", "to_user_id", r.user.getIntValue("id"))) {
				if (!seen.contains(sh.getIntValue("user_id"))) {
					seen.add(sh.getIntValue("user_id"));
					users.add(person(s, sh.getIntValue("user_id")));
				}
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("users", users);
			return o;
		});
		h.on("GET", "*/received/#/folder/*", true, r -> {
			int sharer = r.segInt(2), folder = parent(r.seg[4], 0);
			List<JSONObject> folders = new ArrayList<>(), files = new ArrayList<>();
			if (folder == MINE_ROOT) {
				for (JSONObject sh : s.where("shares", "to_user_id", r.user.getIntValue("id"))) {
					if (sh.getIntValue("user_id") != sharer) continue;
					JSONObject obj = s.byId(sh.getString("obj_type") + "s", sh.getIntValue("obj_id"));
					if (obj != null) (sh.getString("obj_type").equals("file") ? files : folders).add(obj);
				}
			} else {
				folders.addAll(s.where("folders", "parent_id", folder));
				files.addAll(s.where("files", "folder_id", folder));
				folders.removeIf(f -> f.getIntValue("circle_id") != 0);
				files.removeIf(f -> f.getIntValue("circle_id") != 0);
			}
			JSONArray fo = new JSONArray(), fi = new JSONArray();
			for (JSONObject f : folders) {
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("note", Accounts.str(f, "note"));
				fo.add(o);
			}
			for (JSONObject f : files) {
				if (f.getIntValue("upload_state") != 1) continue;
				JSONObject o = new JSONObject(true);
				o.put("id", f.getString("id"));
				o.put("name", f.getString("name"));
				o.put("ext_type", f.getString("ext_type"));
				o.put("size", f.getLongValue("size"));
				o.put("paas_id", "");
				o.put("note", Accounts.str(f, "note"));
				fi.add(o);
			}
			JSONObject o = Http.ok();
			o.put("has_next_page", false);
			o.put("folders", fo);
			o.put("files", fi);
			return o;
		});

		// send my-disk items to a space folder; copy (resave) an item into my disk
		h.on("POST", "*/fcommon/send", true, r -> {
			JSONObject b = r.json();
			JSONObject circle = s.byId("circles", b.getIntValue("circle_id"));
			if (circle == null || Circles.role(circle, r.user) == null) return Http.fail(403, "您没有该空间的上传权限");
			int to = parent(b.getString("to_parent_folder_id"), 1);
			for (int id : ids(b.getString("send_file_ids"))) {
				JSONObject f = s.byId("files", id);
				if (f != null) dynamic(s, r.user, copy(s, f, r.user, circle.getIntValue("id"), to), "发送了文件");
			}
			for (int id : ids(b.getString("send_folder_ids"))) {
				JSONObject f = s.byId("folders", id);
				if (f != null) dynamic(s, r.user, copy(s, f, r.user, circle.getIntValue("id"), to), "发送了文件夹");
			}
			return Http.ok();
		});
		h.on("POST", "*/fcommon/#/copy", true, r -> {
			String type = r.json().getString("type");
			JSONObject f = s.byId(type != null && type.endsWith("folder") ? "folders" : "files", r.segInt(2));
			if (f == null) return Http.fail(404, "该文件已不存在");
			copy(s, f, r.user, 0, parent(r.json().getString("to_parent_folder_id"), 0));
			return Http.ok();
		});

		// common folders
		h.on("GET", "*/fcommon/shortcut", true, r -> {
			JSONArray shortcuts = new JSONArray();
			for (int type = 0; type <= 1; type++) {
				JSONArray folders = new JSONArray();
				for (JSONObject sc : s.where("shortcuts", "user_id", r.user.getIntValue("id"))) {
					JSONObject f = s.byId("folders", sc.getIntValue("folder_id"));
					if (sc.getIntValue("type") != type || f == null) continue;
					JSONObject circle = s.byId("circles", f.getIntValue("circle_id"));
					JSONObject o = new JSONObject(true);
					o.put("disk_name", circle == null ? "我的云盘" : circle.getString("name"));
					o.put("id", f.getString("id"));
					o.put("name", f.getString("name"));
					o.put("parent_id", f.getString("parent_id"));
					o.put("circle_id", circle == null ? "" : f.getString("circle_id"));
					folders.add(o);
				}
				JSONObject group = new JSONObject(true);
				group.put("type", type);
				group.put("folders", folders);
				shortcuts.add(group);
			}
			JSONObject o = Http.ok();
			o.put("shortcuts", shortcuts);
			return o;
		});
		h.on("POST", "*/fcommon/#/*/shortcut", true, r -> {
			if (s.byId("folders", r.segInt(2)) == null) return Http.fail(404, "该文件夹已不存在");
			if (shortcut(s, r) != null) return Http.fail(400, "该文件夹已被设置为常用文件夹");
			JSONObject sc = new JSONObject(true);
			sc.put("id", s.nextId());
			sc.put("user_id", r.user.getIntValue("id"));
			sc.put("folder_id", r.segInt(2));
			sc.put("type", r.qInt("type", 0));
			s.list("shortcuts").add(sc);
			return Http.ok();
		});
		h.on("DELETE", "*/fcommon/#/*/shortcut", true, r -> {
			s.list("shortcuts").remove(shortcut(s, r));
			return Http.ok();
		});
	}

	/** a folder id of a request: the root (-1 my disk, 0 space) for "", "null", "-1", "0" */
	static int parent(String id, int circle) {
		int root = circle == 0 ? MINE_ROOT : SPACE_ROOT;
		try {
			int v = Integer.parseInt(id.trim());
			return v <= 0 ? root : v;
		} catch (Exception e) {
			return root;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String fullName(JSONObject file) {
		String ext = Accounts.str(file, "ext_type");
		return ext.isEmpty() ? file.getString("name") : file.getString("name") + "." + ext;
	}

	/** the user's own my-disk records of a list ("folders" or "files": those uploaded as type 1) */
	static List<JSONObject> mine(Store s, String list, JSONObject user) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : s.where(list, "user_id", user.getIntValue("id"))) {
			// files of other uploads (forms, discussions: types 4-6) are no part of my disk
			if (f.getIntValue("circle_id") == 0 && (!f.containsKey("upload_type") || f.getIntValue("upload_type") == 1)) out.add(f);
		}
		return out;
	}

	static boolean shared(Store s, String type, JSONObject obj) {
		for (JSONObject sh : s.where("shares", "obj_id", obj.getIntValue("id"))) {
			if (sh.getString("obj_type").equals(type)) return true;
		}
		return false;
	}

	static JSONObject myFolder(Store s, JSONObject f) {
		JSONObject o = new JSONObject(true);
		o.put("remote_id", f.getString("id"));
		o.put("name", f.getString("name"));
		o.put("note", Accounts.str(f, "note"));
		o.put("parent_remote_id", f.getString("parent_id"));
		o.put("is_share", shared(s, "folder", f));
		o.put("is_syn_disk", "0");
		o.put("created_timestamp", f.getString("time"));
		o.put("update_timestamp", f.getString("time"));
		return o;
	}

	static JSONObject myFile(Store s, JSONObject f) {
		JSONObject o = new JSONObject(true);
		o.put("remote_id", f.getString("id"));
		o.put("name", f.getString("name"));
		o.put("ext_type", f.getString("ext_type"));
		o.put("note", Accounts.str(f, "note"));
		o.put("size", f.getLongValue("size"));
		o.put("created_timestamp", f.getString("time"));
		o.put("update_timestamp", f.getString("time"));
		o.put("upload_state", f.getIntValue("upload_state"));
		o.put("is_share", shared(s, "file", f));
		o.put("paas_name", "");
		o.put("folder_remote_id", f.getString("folder_id"));
		return o;
	}

	static JSONArray codes(Store s, JSONObject circle, JSONObject user) {
		JSONArray codes = new JSONArray();
		for (String code : Circles.permissions(s, circle, user)) {
			JSONObject p = new JSONObject(true);
			p.put("code", code);
			codes.add(p);
		}
		return codes;
	}

	static String ownerName(Store s, JSONObject f) {
		JSONObject u = s.user(f.getIntValue("user_id"));
		return u == null ? "" : u.getString("name");
	}

	static JSONObject person(Store s, int id) {
		JSONObject u = s.user(id);
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("name", u == null ? "" : u.getString("name"));
		o.put("photo", u == null ? "" : Accounts.str(u, "photo"));
		return o;
	}

	static JSONObject newFolder(Store s, JSONObject user, int circle, String name, int parent) {
		JSONObject f = new JSONObject(true);
		f.put("id", s.nextId());
		f.put("name", name);
		f.put("note", "");
		f.put("user_id", user.getIntValue("id"));
		f.put("circle_id", circle);
		f.put("parent_id", parent);
		f.put("time", now());
		s.list("folders").add(f);
		return f;
	}

	/** rename or move ({name, parent_folder_id}) a folder or file */
	static JSONObject update(Store s, JSONObject f, Http.Req r, int space, String gone) {
		if (f == null) return Http.fail(404, gone);
		JSONObject b = r.json();
		if (b.getString("name") != null) f.put("name", b.getString("name"));
		if (b.containsKey("parent_folder_id")) {
			f.put(f.containsKey("parent_id") ? "parent_id" : "folder_id", parent(b.getString("parent_folder_id"), space));
		}
		f.put("time", now());
		return Http.ok();
	}

	/** deletes a file, or a folder with everything under it, with their bytes, shares and shortcuts */
	static JSONObject remove(Store s, JSONObject f, String gone) {
		if (f == null) return Http.fail(404, gone);
		boolean folder = f.containsKey("parent_id");
		if (folder) {
			for (JSONObject c : s.where("folders", "parent_id", f.getIntValue("id"))) remove(s, c, gone);
			for (JSONObject c : s.where("files", "folder_id", f.getIntValue("id"))) remove(s, c, gone);
			s.list("shortcuts").removeAll(s.where("shortcuts", "folder_id", f.getIntValue("id")));
		} else {
			s.blobs.remove("file_" + f.getString("id"));
			s.blobs.remove("upload_" + f.getString("id"));
		}
		for (JSONObject sh : s.where("shares", "obj_id", f.getIntValue("id"))) {
			if (sh.getString("obj_type").equals(folder ? "folder" : "file")) s.list("shares").remove(sh);
		}
		s.list(folder ? "folders" : "files").remove(f);
		return Http.ok();
	}

	/** an upload has all its bytes: the file is complete; into a space, it is noted in the activity stream */
	static void finish(Store s, JSONObject f) {
		byte[] data = s.blobs.remove("upload_" + f.getString("id"));
		s.blobs.put("file_" + f.getString("id"), data == null ? new byte[0] : data);
		f.put("upload_state", 1);
		f.put("uploaded", f.getLongValue("size"));
		f.put("time", now());
		if (f.getIntValue("circle_id") > 0 && f.getIntValue("upload_type") == 2) {
			dynamic(s, s.user(f.getIntValue("user_id")), f, "上传了文件");
		}
	}

	/** copies a file or a folder with its contents into a folder of my disk (circle 0) or of a space */
	static JSONObject copy(Store s, JSONObject f, JSONObject user, int circle, int to) {
		JSONObject c = (JSONObject) f.clone();
		c.put("id", s.nextId());
		c.put("user_id", user.getIntValue("id"));
		c.put("circle_id", circle);
		c.put("time", now());
		if (f.containsKey("parent_id")) {
			c.put("parent_id", to);
			s.list("folders").add(c);
			for (JSONObject x : s.where("folders", "parent_id", f.getIntValue("id"))) {
				if (x != c) copy(s, x, user, circle, c.getIntValue("id"));
			}
			for (JSONObject x : s.where("files", "folder_id", f.getIntValue("id"))) copy(s, x, user, circle, c.getIntValue("id"));
		} else {
			if (f.getIntValue("upload_state") != 1) return c;
			c.put("folder_id", to);
			c.put("upload_type", circle == 0 ? 1 : 2);
			s.list("files").add(c);
			s.blobs.put("file_" + c.getString("id"), s.blobs.get("file_" + f.getString("id")).clone());
		}
		return c;
	}

	/** an activity-stream record of an item put into a space */
	static void dynamic(Store s, JSONObject user, JSONObject obj, String action) {
		JSONObject circle = s.byId("circles", obj.getIntValue("circle_id"));
		boolean file = obj.containsKey("folder_id");
		JSONObject parent = s.byId("folders", obj.getIntValue(file ? "folder_id" : "parent_id"));
		String name = file ? fullName(obj) : obj.getString("name");
		JSONObject d = new JSONObject(true);
		d.put("id", s.nextId());
		d.put("company_id", user.getIntValue("company_id"));
		d.put("circle_id", obj.getIntValue("circle_id"));
		d.put("user_id", user.getIntValue("id"));
		d.put("content", action + " " + name);
		d.put("time", System.currentTimeMillis());
		d.put("disk_type", 2);
		d.put("obj_name", name);
		d.put("file_id", obj.getIntValue("id"));
		d.put("parent_folder_id", parent == null ? SPACE_ROOT : parent.getIntValue("id"));
		d.put("parent_folder_name", parent == null ? circle.getString("name") : parent.getString("name"));
		d.put("share_user_id", 0);
		s.list("dynamics").add(d);
	}

	static List<Integer> ids(String list) {
		List<Integer> out = new ArrayList<>();
		for (String id : list == null ? new String[0] : list.split(",")) {
			if (id.trim().matches("\\d+")) out.add(Integer.parseInt(id.trim()));
		}
		return out;
	}

	static JSONObject share(Store s, int from, int to, String type, int obj) {
		for (JSONObject sh : s.where("shares", "user_id", from)) {
			if (sh.getIntValue("to_user_id") == to && sh.getString("obj_type").equals(type) && sh.getIntValue("obj_id") == obj) return sh;
		}
		return null;
	}

	static JSONObject shortcut(Store s, Http.Req r) {
		for (JSONObject sc : s.where("shortcuts", "user_id", r.user.getIntValue("id"))) {
			if (sc.getIntValue("folder_id") == r.segInt(2)) return sc;
		}
		return null;
	}

	/** an image scaled into WxH, as PNG; what is no image stays as it is */
	static byte[] thumbnail(byte[] data, String size) {
		try {
			String[] wh = size.split("x");
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return data;
			int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
			double k = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
			int tw = Math.max(1, (int) (src.getWidth() * k)), th = Math.max(1, (int) (src.getHeight() * k));
			BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
			out.getGraphics().drawImage(src.getScaledInstance(tw, th, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(out, "png", b);
			return b.toByteArray();
		} catch (Exception e) {
			return data;
		}
	}
}
