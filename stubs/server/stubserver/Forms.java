// Stand-in for the app's backend, not the real one: form approval (api/FormApi, the flow app).
// Form types ("flowapps": fields, fixed flow nodes and receivers) come from seed.json, since the
// app has no screen that creates one. Forms are what the app sends: their field values, their flow
// nodes (custom nodes first, then fixed ones, then receivers) and where the form stands ("at": -1
// with its initiator, 0.. the flow node that has it, the number of flow nodes = with its receivers,
// -2 finished), with the flow record of every step. Each viewer sees the form in a status of its
// own (FormBean): 0 draft, 1 to approve, 2 in progress, 3 returned, 4 finished, 5 to receive, 6
// received.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class Forms {
	private static final int PAGE = 10;
	static final String[] STATUS = {"草稿", "待审批", "审批中", "已退回", "已结束", "待接收", "已接收"};
	/** record status by handle type (FormBean.HANDLE_TYPE_*): 1 sent, 2 agreed, 3 returned, 4 returned to the initiator, 5 ended, 6 received */
	private static final String[] RECORD = {"", "发送", "同意", "退回", "退回发起人", "结束", "已接收"};

	static String now() {
		return LocalDateTime.now(ZoneId.of("GMT+8")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static void register(Http h) {
		Store s = h.store;
		// type 0 what waits for the user, 1 what the user has done; paged by the last form id shown
		h.on("GET", "*/form", true, r -> {
			boolean waiting = r.qInt("type", 0) == 0;
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject f : newestFirst(s, r.user)) {
				int status = status(f, r.user);
				boolean waits = status == 0 || status == 1 || status == 5;
				if (involved(f, r.user) && waits == waiting) out.add(f);
			}
			return list(s, out, r.user, r.q("order_id"));
		});
		h.on("GET", "*/form/flowapplist", true, r -> {
			JSONArray apps = new JSONArray();
			for (JSONObject app : s.where("flowapps", "company_id", r.user.getIntValue("company_id"))) {
				JSONObject o = new JSONObject(true);
				o.put("remote_id", app.getString("id"));
				o.put("name", Accounts.enc(app.getString("name")));
				o.put("photo", Accounts.str(app, "photo"));
				JSONObject owner = s.user(app.getIntValue("owner_id"));
				o.put("owner_name", Accounts.enc(owner == null ? "" : owner.getString("name")));
				o.put("create_timestamp", app.getString("create_time"));
				o.put("modified_timestamp", app.getString("create_time"));
				apps.add(o);
			}
			JSONObject o = Http.ok();
			o.put("flowapps", apps);
			return o;
		});
		// the user's forms whose name, number, type or field values hold the key
		h.on("GET", "*/form/search", true, r -> {
			String key = r.q("key") == null ? "" : r.q("key");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject f : newestFirst(s, r.user)) {
				if (involved(f, r.user) && text(s, f).contains(key)) out.add(f);
			}
			return list(s, out, r.user, r.q("order_id"));
		});
		// a form type as the template of a new form
		h.on("GET", "*/form/#", true, r -> {
			JSONObject app = app(s, r.user, r.segInt(2));
			if (app == null) return Http.fail(404, "应用已不存在");
			JSONObject f = new JSONObject(true);
			f.put("id", -1);
			f.put("flowapp_id", app.getIntValue("id"));
			f.put("owner_id", r.user.getIntValue("id"));
			f.put("name", app.getString("name"));
			f.put("form_num", "");
			f.put("create_time", now());
			f.put("modified_time", now());
			f.put("at", -1);
			f.put("step", 0);
			f.put("values", new JSONArray());
			f.put("nodes", app.getJSONArray("nodes"));
			f.put("done", new JSONArray());
			f.put("read", new JSONArray());
			f.put("records", new JSONArray());
			JSONObject o = Http.ok();
			o.put("form_info", detail(s, f, r.user));
			return o;
		});
		h.on("GET", "*/form/#/detail", true, r -> {
			JSONObject f = form(s, r.user, r.segInt(2));
			if (f == null) return Http.fail(404, "表单不存在");
			JSONObject o = Http.ok();
			o.put("form_info", detail(s, f, r.user));
			JSONArray read = f.getJSONArray("read");
			if (!read.contains(r.user.getIntValue("id"))) read.add(r.user.getIntValue("id"));
			return o;
		});
		h.on("GET", "*/form/#/record", true, r -> {
			JSONObject f = form(s, r.user, r.segInt(2));
			if (f == null) return Http.fail(404, "表单不存在");
			JSONObject o = Http.ok();
			o.put("records", records(s, f));
			return o;
		});
		h.on("POST", "*/form/#/auth_check", true, r -> {
			JSONObject f = form(s, r.user, r.segInt(2));
			if (f == null) return Http.fail(404, "表单不存在");
			String refused = refuse(f, r.user, r.json().getIntValue("type"), r.json().getIntValue("step"));
			return refused == null ? Http.ok() : Http.fail(400, refused);
		});
		// -1: a new form; the body's type is the handle type (FormBean.HANDLE_TYPE_*)
		h.on("PUT", "*/form/#", true, r -> {
			JSONObject b = r.json();
			int type = b.getIntValue("type");
			JSONObject f;
			if (r.segInt(2) == -1) {
				JSONObject app = app(s, r.user, b.getIntValue("form_app_id"));
				if (app == null) return Http.fail(404, "应用已不存在");
				if (type != 0 && type != 1) return Http.fail(400, "表单不存在");
				f = create(s, app, r.user);
			} else {
				f = form(s, r.user, r.segInt(2));
				if (f == null) return Http.fail(404, "表单不存在");
				String refused = refuse(f, r.user, type, b.getIntValue("step"));
				if (refused != null) return Http.fail(400, refused);
			}
			handle(s, f, r.user, type, b);
			return Http.ok();
		});
		// revoke: the initiator withdraws a form that is back with them
		h.on("DELETE", "*/form/#", true, r -> {
			JSONObject f = form(s, r.user, r.segInt(2));
			if (f == null) return Http.fail(404, "表单不存在");
			if (status(f, r.user) != 0) return Http.fail(400, "表单已不是发送待审批状态");
			s.list("forms").remove(f);
			if (f.containsKey("discussion_id")) {
				s.list("discussions").remove(s.byId("discussions", f.getIntValue("discussion_id")));
				s.list("discussion_messages").removeIf(m -> ((JSONObject) m).getIntValue("discussion_id") == f.getIntValue("discussion_id"));
			}
			return Http.ok();
		});
	}

	private static JSONObject app(Store s, JSONObject user, int id) {
		JSONObject app = s.byId("flowapps", id);
		return app != null && app.getIntValue("company_id") == user.getIntValue("company_id") ? app : null;
	}

	private static JSONObject form(Store s, JSONObject user, int id) {
		JSONObject f = s.byId("forms", id);
		return f != null && f.getIntValue("company_id") == user.getIntValue("company_id") ? f : null;
	}

	private static List<JSONObject> newestFirst(Store s, JSONObject user) {
		List<JSONObject> out = s.where("forms", "company_id", user.getIntValue("company_id"));
		out.sort((a, b) -> b.getString("modified_time").compareTo(a.getString("modified_time")) != 0
				? b.getString("modified_time").compareTo(a.getString("modified_time"))
				: b.getIntValue("id") - a.getIntValue("id"));
		return out;
	}

	private static JSONObject create(Store s, JSONObject app, JSONObject user) {
		JSONObject f = new JSONObject(true);
		int id = s.nextId();
		f.put("id", id);
		f.put("company_id", user.getIntValue("company_id"));
		f.put("flowapp_id", app.getIntValue("id"));
		f.put("owner_id", user.getIntValue("id"));
		f.put("name", user.getString("name") + "的" + app.getString("name"));
		f.put("form_num", Store.today().replace("-", "") + id);
		f.put("create_time", now());
		f.put("at", -1);
		f.put("step", 0);
		f.put("values", new JSONArray());
		f.put("nodes", app.getJSONArray("nodes").clone());
		f.put("done", new JSONArray());
		f.put("read", new JSONArray());
		f.put("records", new JSONArray());
		s.list("forms").add(f);
		return f;
	}

	// --- the flow ---

	/** the flow nodes that have handlers (custom and fixed), in order */
	private static List<JSONObject> flow(JSONObject f) {
		List<JSONObject> out = new ArrayList<>();
		for (Object o : f.getJSONArray("nodes")) {
			JSONObject n = (JSONObject) o;
			if (n.getIntValue("type") <= 1 && !n.getJSONArray("member_ids").isEmpty()) out.add(n);
		}
		return out;
	}

	private static List<Integer> receivers(JSONObject f) {
		List<Integer> out = new ArrayList<>();
		for (Object o : f.getJSONArray("nodes")) {
			JSONObject n = (JSONObject) o;
			if (n.getIntValue("type") >= 2) {
				for (Object id : n.getJSONArray("member_ids")) if (!out.contains(id)) out.add((Integer) id);
			}
		}
		return out;
	}

	/** who has the form now: its initiator, the handlers of its node or its receivers, less those done */
	private static List<Integer> handlers(JSONObject f) {
		int at = f.getIntValue("at");
		List<JSONObject> flow = flow(f);
		List<Integer> out = new ArrayList<>();
		if (at == -1) {
			out.add(f.getIntValue("owner_id"));
		} else if (at >= 0 && at < flow.size()) {
			for (Object id : flow.get(at).getJSONArray("member_ids")) out.add((Integer) id);
		} else if (at == flow.size()) {
			out.addAll(receivers(f));
		}
		out.removeAll(f.getJSONArray("done"));
		return out;
	}

	static int status(JSONObject f, JSONObject user) {
		int uid = user.getIntValue("id");
		int at = f.getIntValue("at");
		int flowSize = flow(f).size();
		boolean handles = handlers(f).contains(uid);
		if (at == -1) return uid == f.getIntValue("owner_id") ? 0 : 3;
		if (at == -2) return receivers(f).contains(uid) ? 6 : 4;
		if (at == flowSize) return handles ? 5 : receivers(f).contains(uid) ? 6 : 4;
		return handles ? 1 : 2;
	}

	private static boolean involved(JSONObject f, JSONObject user) {
		int uid = user.getIntValue("id");
		if (f.getIntValue("owner_id") == uid || handlers(f).contains(uid)) return true;
		for (Object o : f.getJSONArray("records")) {
			if (((JSONObject) o).getIntValue("user_id") == uid) return true;
		}
		return false;
	}

	/** null when the user may do this now, else why not */
	private static String refuse(JSONObject f, JSONObject user, int type, int step) {
		int status = status(f, user);
		boolean allowed = (type == 0 || type == 1) ? status == 0 || status == 5 && type == 0
				: (type == 2 || type == 3 || type == 4) ? status == 1
				: (type == 5 || type == 6) && status == 5;
		if (step != f.getIntValue("step")) return "表单已经有其它成员进行了审批";
		return allowed ? null : "表单已不是发送待审批状态";
	}

	private static void handle(Store s, JSONObject f, JSONObject user, int type, JSONObject b) {
		int uid = user.getIntValue("id");
		JSONObject info = b.getJSONObject("form_info");
		int at = f.getIntValue("at");
		int flowSize = flow(f).size();
		if (at == -1 && info != null) {
			f.put("values", values(info.getJSONArray("base_info")));
			f.put("nodes", nodes(info.getJSONArray("nodes")));
		}
		JSONObject dispose = b.getJSONObject("dispose_info");
		String note = dispose == null || "null".equals(dispose.getString("note")) ? "" : dispose.getString("note");
		JSONArray files = dispose == null ? new JSONArray() : ids(dispose.getString("file_ids"));
		if (dispose != null) files.addAll(ids(dispose.getString("file_ids_mine")));
		f.put("modified_time", now());
		switch (type) {
		case 1: // save the draft
			return;
		case 0: // send (initiator), or pass on (receiver)
		case 6:
			if (at == -1) {
				record(f, user, 1, note, files);
				f.put("done", new JSONArray());
				f.put("at", -1);
				advance(s, f);
			} else {
				if (info != null) addReceivers(f, nodes(info.getJSONArray("nodes")));
				received(f, user, note, files);
			}
			discussion(s, f);
			break;
		case 2: // agree: the node passes when one handler agrees, or all of a countersigned node
			record(f, user, 2, note, files);
			f.getJSONArray("done").add(uid);
			if (!flow(f).get(at).getBooleanValue("is_countersign") || handlers(f).isEmpty()) advance(s, f);
			break;
		case 3: // return to the node before (the initiator before the first)
			record(f, user, 3, note, files);
			f.put("done", new JSONArray());
			f.put("at", at - 1);
			break;
		case 4: // return to the initiator
			record(f, user, 4, note, files);
			f.put("done", new JSONArray());
			f.put("at", -1);
			break;
		case 5: // end
			record(f, user, 5, note, files);
			f.put("at", -2);
			break;
		default:
			return;
		}
		// the step moves with the form: a countersigned node that still waits for others keeps it
		if (type != 2 || f.getIntValue("at") != at) f.put("step", f.getIntValue("step") + 1);
		if (at == flowSize && f.getIntValue("at") == flowSize && handlers(f).isEmpty()) f.put("at", -2);
	}

	/**
	 * The form's discussion (a discussion group of type 2 in Messages' "discussions", circle_id =
	 * the form): made when the form is first sent; its members are the initiator, the handlers and
	 * the receivers of its nodes.
	 */
	private static void discussion(Store s, JSONObject f) {
		JSONObject d = f.containsKey("discussion_id") ? s.byId("discussions", f.getIntValue("discussion_id")) : null;
		if (d == null) {
			d = new JSONObject(true);
			d.put("id", s.nextId());
			d.put("name", f.getString("name"));
			d.put("type", 2);
			d.put("owner_id", f.getIntValue("owner_id"));
			d.put("circle_id", f.getString("id"));
			d.put("company_id", f.getIntValue("company_id"));
			d.put("members", new JSONArray());
			d.put("read", new JSONObject());
			d.put("time", now());
			s.list("discussions").add(d);
			f.put("discussion_id", d.getIntValue("id"));
		}
		JSONArray members = d.getJSONArray("members");
		if (!members.contains(f.getIntValue("owner_id"))) members.add(f.getIntValue("owner_id"));
		for (Object o : f.getJSONArray("nodes")) {
			for (Object id : ((JSONObject) o).getJSONArray("member_ids")) if (!members.contains(id)) members.add(id);
		}
	}

	/** moves the form to its next node with handlers, then to its receivers, then ends it */
	private static void advance(Store s, JSONObject f) {
		f.put("done", new JSONArray());
		int next = f.getIntValue("at") + 1;
		int flowSize = flow(f).size();
		f.put("at", next < flowSize || !receivers(f).isEmpty() ? Math.min(next, flowSize) : -2);
	}

	private static void received(JSONObject f, JSONObject user, String note, JSONArray files) {
		record(f, user, 6, note, files);
		f.getJSONArray("done").add(user.getIntValue("id"));
	}

	private static void addReceivers(JSONObject f, JSONArray nodes) {
		List<Integer> known = receivers(f);
		for (Object o : nodes) {
			JSONObject n = (JSONObject) o;
			if (n.getIntValue("type") != 3) continue;
			JSONArray added = new JSONArray();
			for (Object id : n.getJSONArray("member_ids")) if (!known.contains(id)) added.add(id);
			if (!added.isEmpty()) {
				n.put("member_ids", added);
				f.getJSONArray("nodes").add(n);
			}
		}
	}

	private static void record(JSONObject f, JSONObject user, int status, String note, JSONArray files) {
		JSONObject rec = new JSONObject(true);
		rec.put("user_id", user.getIntValue("id"));
		rec.put("status", status);
		rec.put("type", status == 6 ? 1 : 0);
		rec.put("note", note);
		rec.put("file_ids", files);
		rec.put("time", now());
		if (status == 1) rec.put("values", f.getJSONArray("values").clone());
		f.getJSONArray("records").add(rec);
	}

	// --- what the app sends ---

	/** base_info[] of a request: {id, default_value, file_ids[], member_ids[], contacts_ids[]} */
	private static JSONArray values(JSONArray baseInfo) {
		JSONArray out = new JSONArray();
		for (int i = 0; baseInfo != null && i < baseInfo.size(); i++) {
			JSONObject in = baseInfo.getJSONObject(i);
			JSONObject v = new JSONObject(true);
			v.put("id", in.getString("id"));
			v.put("default_value", in.getString("default_value") == null ? "" : in.getString("default_value"));
			JSONArray files = ids(in.getString("file_ids"));
			files.addAll(ids(in.getString("file_ids_mine")));
			files.addAll(ids(in.getString("file_ids_circle")));
			v.put("file_ids", files);
			v.put("member_ids", ids(in.getString("member_ids")));
			v.put("contacts_ids", ids(in.getString("contacts_ids")));
			out.add(v);
		}
		return out;
	}

	private static JSONArray nodes(JSONArray in) {
		JSONArray out = new JSONArray();
		for (int i = 0; in != null && i < in.size(); i++) {
			JSONObject n = new JSONObject(true);
			n.put("type", in.getJSONObject(i).getIntValue("type"));
			n.put("is_countersign", in.getJSONObject(i).getBooleanValue("is_countersign"));
			n.put("member_ids", ids(in.getJSONObject(i).getString("member_ids")));
			out.add(n);
		}
		return out;
	}

	/** "12,34," → [12, 34] */
	private static JSONArray ids(String list) {
		JSONArray out = new JSONArray();
		if (list == null) return out;
		for (String id : list.split(",")) {
			if (id.trim().matches("-?\\d+") && Integer.parseInt(id.trim()) != 0) out.add(Integer.parseInt(id.trim()));
		}
		return out;
	}

	// --- replies ---

	private static JSONObject list(Store s, List<JSONObject> forms, JSONObject user, String order) {
		int from = 0;
		for (int i = 0; order != null && i < forms.size(); i++) {
			if (forms.get(i).getString("id").equals(order)) from = i + 1;
		}
		JSONArray page = new JSONArray();
		for (int i = from; i < forms.size() && i < from + PAGE; i++) page.add(summary(s, forms.get(i), user));
		JSONObject o = Http.ok();
		o.put("has_next_page", from + PAGE < forms.size());
		o.put("forms", page);
		return o;
	}

	private static JSONObject summary(Store s, JSONObject f, JSONObject user) {
		JSONObject app = s.byId("flowapps", f.getIntValue("flowapp_id"));
		JSONObject owner = s.user(f.getIntValue("owner_id"));
		int status = status(f, user);
		JSONObject o = new JSONObject(true);
		o.put("remote_id", f.getString("id"));
		o.put("name", Accounts.enc(f.getString("name")));
		o.put("form_num", f.getString("form_num"));
		o.put("user_id", owner.getIntValue("id"));
		o.put("user_name", Accounts.enc(owner.getString("name")));
		o.put("user_photo", Accounts.str(owner, "photo"));
		o.put("create_timestamp", f.getString("create_time"));
		o.put("modified_timestamp", f.getString("modified_time"));
		o.put("has_discussion", f.containsKey("discussion_id"));
		JSONArray read = f.getJSONArray("read");
		o.put("is_read", read != null && read.contains(user.getIntValue("id")));
		o.put("is_editable", status == 0 || status == 1 || status == 5);
		o.put("is_edit_tmp_node", app.getBooleanValue("edit_tmp_node"));
		o.put("is_use_process", app.getBooleanValue("use_process"));
		o.put("is_reply_allow_note", app.getBooleanValue("reply_allow_note"));
		o.put("is_reply_allow_attachment", app.getBooleanValue("reply_allow_attachment"));
		o.put("is_app_closed", false);
		o.put("status_type", status);
		o.put("step", f.getIntValue("step"));
		o.put("status_info", Accounts.enc(STATUS[status]));
		o.put("flowapp_id", app.getString("id"));
		o.put("flowapp_name", Accounts.enc(app.getString("name")));
		o.put("tips_info", Accounts.enc(Accounts.str(app, "tips")));
		o.put("discussion_id", f.containsKey("discussion_id") ? f.getString("discussion_id") : "");
		return o;
	}

	private static JSONObject detail(Store s, JSONObject f, JSONObject user) {
		JSONObject o = summary(s, f, user);
		o.put("base_info", baseInfo(s, f, f.getJSONArray("values")));
		JSONArray nodes = new JSONArray();
		for (Object n : f.getJSONArray("nodes")) {
			JSONObject node = (JSONObject) n;
			JSONObject out = new JSONObject(true);
			out.put("type", node.getIntValue("type"));
			out.put("is_countersign", node.getBooleanValue("is_countersign"));
			out.put("is_visible", true);
			out.put("members", members(s, node.getJSONArray("member_ids")));
			nodes.add(out);
		}
		o.put("nodes", nodes);
		o.put("records", records(s, f));
		return o;
	}

	/** the fields of the form's type with the form's values */
	private static JSONArray baseInfo(Store s, JSONObject f, JSONArray values) {
		JSONObject app = s.byId("flowapps", f.getIntValue("flowapp_id"));
		JSONArray out = new JSONArray();
		for (Object o : app.getJSONArray("fields")) {
			JSONObject field = (JSONObject) o;
			JSONObject v = null;
			for (int i = 0; values != null && i < values.size(); i++) {
				if (values.getJSONObject(i).getString("id").equals(field.getString("id"))) v = values.getJSONObject(i);
			}
			JSONObject item = new JSONObject(true);
			item.put("id", field.getString("id"));
			item.put("name", Accounts.enc(field.getString("name")));
			item.put("default_value", Accounts.enc(v == null ? Accounts.str(field, "default_value") : v.getString("default_value")));
			item.put("description", Accounts.enc(Accounts.str(field, "description")));
			item.put("type", field.getIntValue("type"));
			item.put("item_type", field.getIntValue("item_type"));
			item.put("is_required", field.getBooleanValue("is_required"));
			item.put("files", files(s, v == null ? null : v.getJSONArray("file_ids")));
			JSONArray select = new JSONArray();
			JSONArray options = field.getJSONArray("select_items");
			for (int i = 0; options != null && i < options.size(); i++) {
				JSONObject option = new JSONObject(true);
				option.put("item", Accounts.enc(options.getString(i)));
				select.add(option);
			}
			item.put("select_items", select);
			item.put("members", members(s, v == null ? null : v.getJSONArray("member_ids")));
			JSONArray contacts = new JSONArray();
			JSONArray depts = v == null ? null : v.getJSONArray("contacts_ids");
			for (int i = 0; depts != null && i < depts.size(); i++) {
				JSONObject d = s.department(depts.getIntValue(i));
				JSONObject c = new JSONObject(true);
				c.put("con_id", depts.getIntValue(i));
				c.put("con_name", Accounts.enc(d == null ? "" : d.getString("name")));
				contacts.add(c);
			}
			item.put("contacts", contacts);
			out.add(item);
		}
		return out;
	}

	private static JSONArray members(Store s, JSONArray ids) {
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject u = s.user(ids.getIntValue(i));
			if (u == null) continue;
			JSONObject m = new JSONObject(true);
			m.put("member_id", u.getIntValue("id"));
			m.put("member_name", Accounts.enc(u.getString("name")));
			m.put("photo", Accounts.str(u, "photo"));
			out.add(m);
		}
		return out;
	}

	/** the stored files of a list of file ids */
	private static JSONArray files(Store s, JSONArray ids) {
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject file = s.byId("files", ids.getIntValue(i));
			if (file == null) continue;
			JSONObject o = new JSONObject(true);
			o.put("id", file.getString("id"));
			o.put("name", Accounts.str(file, "name"));
			o.put("size", file.getLongValue("size"));
			o.put("ext_type", Accounts.str(file, "ext_type"));
			o.put("note", "");
			o.put("create_timestamp", Accounts.str(file, "time"));
			out.add(o);
		}
		return out;
	}

	private static JSONArray records(Store s, JSONObject f) {
		JSONArray out = new JSONArray();
		for (Object o : f.getJSONArray("records")) {
			JSONObject rec = (JSONObject) o;
			JSONObject u = s.user(rec.getIntValue("user_id"));
			JSONObject r = new JSONObject(true);
			r.put("user_id", rec.getIntValue("user_id"));
			r.put("user_name", Accounts.enc(u.getString("name")));
			r.put("status_info", Accounts.enc(RECORD[rec.getIntValue("status")]));
			r.put("status", rec.getIntValue("status"));
			r.put("note", Accounts.enc(rec.getString("note")));
			r.put("type", rec.getIntValue("type"));
			r.put("modified_timestamp", rec.getString("time"));
			r.put("record_base_info", rec.containsKey("values") ? baseInfo(s, f, rec.getJSONArray("values")) : new JSONArray());
			r.put("files", files(s, rec.getJSONArray("file_ids")));
			out.add(r);
		}
		return out;
	}

	/** what a search looks in */
	private static String text(Store s, JSONObject f) {
		StringBuilder sb = new StringBuilder(f.getString("name")).append(' ').append(f.getString("form_num"));
		sb.append(' ').append(s.byId("flowapps", f.getIntValue("flowapp_id")).getString("name"));
		for (Object v : f.getJSONArray("values")) sb.append(' ').append(((JSONObject) v).getString("default_value"));
		return sb.toString();
	}
}
