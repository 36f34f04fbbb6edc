# Stand-in for the survey server that the app talks to (the /EXEAPP_* endpoints), for tests and
# local runs. Python 3 standard library only.
#
#   python3 server.py PORT FILES_DIR [DATA_JSON]
#
# Binds 127.0.0.1:PORT (0 picks a free port; the first stdout line names it). Its data comes from
# data.json beside this file (or DATA_JSON) and is kept in memory only; the file is never written.
# Uploaded files are stored under FILES_DIR/<PROJECTID>/{task,notify,appeal}/<id>/<resource id> and
# served at /resource/<PROJECTID>/...; files placed in FILES_DIR/APK are served at /APK/<file>.
# Files that the data names (question and guide images) ship in resource/ beside this file and are
# served at /resource/ too, where FILES_DIR has none of that name.
# SMS codes are printed on stdout as "SMS <phone> <code>".
# Every reply: HTTP 200, header RETCODE 9000 (done) or 9001 (refused, wrong AUTH, unknown id),
# body one line of JSON.

import base64, hashlib, itertools, json, mimetypes, os, random, re, sys, threading, time, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

OK, NO = 9000, 9001
DEFAULT_CHECK, DEFAULT_TOKEN = "1111", "11111111"
DATA, USERS, PROJECTS, FILES = {}, {}, {}, ""
SHIPPED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resource")
SESSIONS = {}   # (user, CHECK) -> TOKEN issued by GETTOKEN/GETCHECKUSER (None until then)
SMS = {}        # phone -> code sent
VERIFIED = {}   # phone -> user whose code was checked (allows EXEAPP_REGISTER)
LOCK = threading.Lock()
SEQ = itertools.count(1)


def md5(text): return hashlib.md5(text.encode("utf-8")).hexdigest().upper()
def now(fmt="%Y-%m-%d %H:%M:%S"): return time.strftime(fmt)
def no(msg): return NO, {"MSG": msg}
def b64(text): return base64.b64encode(text.encode("utf-8")).decode()
# the client puts base64 into URLs unencoded, so its '+' arrives here as ' '
def unb64(text): return base64.b64decode(text.replace(" ", "+")).decode("utf-8")
def halves(check): return (check[:2], check[2:]) if len(check) > 2 else ("", "")


def wrap(pwd, check):
    """The password wrapped twice between the halves of CHECK, Base64 each time."""
    left, right = halves(check)
    return b64(left + b64(left + pwd + right) + right)


def unwrap(text, check):
    left, right = halves(check)
    for _ in range(2):
        text = unb64(text)
        text = text[len(left):len(text) - len(right)]
    return text


def older(version, latest):
    a, b = ([int(x) for x in re.findall(r"\d+", v)] for v in (version, latest))
    n = max(len(a), len(b))
    return bool(a) and a + [0] * (n - len(a)) < b + [0] * (n - len(b))


def new_session(user):
    check = "%04d" % random.randint(0, 9999)
    SESSIONS[(user, check)] = None
    return check


def authed(q):
    user, check, token = q.get("USER", ""), q.get("CHECK", ""), q.get("TOKEN", "")
    issued = SESSIONS.get((user, check))
    return (user in USERS and issued is not None and token.isdigit() and int(token) >= issued
            and q.get("AUTH", "").upper() == md5(check + user + token + USERS[user]["PASSWORD"]))


# ---- lookups in a project ----
def roles_of(p, user): return [r for r in p["ROLES"] if user in r["USERS"]]
def my_role(p, user, role): return next((r for r in roles_of(p, user) if r["ROLE"] == role), None)
def sample(p, sid): return next((s for s in p["SAMPLES"] if s["SAMPLEID"] == sid), None)
def task(p, wid, item): return next((t for t in p["TASKS"] if t["WORKID"] == wid and t["QUESTIONITEM"] == item), None)
def members(p): return {u for r in p["ROLES"] for u in r["USERS"]}
def res_urls(folder, fid, paths): return ["/%s/%s/%s" % (folder, fid, os.path.basename(str(x))) for x in paths]
def body_json(body): return json.loads(body.decode("utf-8") or "{}")


def task_view(p, t):
    s = sample(p, t["SAMPLEID"])
    return dict(t, SAMPLENAME=s["SAMPLENAME"])


def visible(n, user): return "*" in n["RECEIVERS"] or user in n["RECEIVERS"] or n["SENDER"] == user


def notice_view(n, user):
    v = {k: x for k, x in n.items() if k not in ("READBY", "REPLIES")}
    v.update(READSTATUS="1" if user in n["READBY"] else "0", REPLYCOUNT=str(len(n["REPLIES"])),
             SENDERNAME=USERS.get(n["SENDER"], {}).get("NAME", n["SENDER"]))
    return v


def notice_groups(p, user):
    mine = [n for n in p["NOTICES"] if n["NOTICETYPE"] != "0" and user in n["RECEIVERS"]]
    groups = [("公告", [n for n in p["NOTICES"] if n["NOTICETYPE"] == "0" and visible(n, user)]),
              ("已读", [n for n in mine if user in n["READBY"]]),
              ("未读", [n for n in mine if user not in n["READBY"]]),   # the user's own unread: decides NOTICEUNREAD
              ("已发送", [n for n in p["NOTICES"] if n["SENDER"] == user])]
    return [{"TYPEID": str(i), "TYPENAME": name, "NOTICELIST": [notice_view(n, user) for n in ns]}
            for i, (name, ns) in enumerate(groups)]


def find_notice(p, q, user):
    return next((n for n in p["NOTICES"] if n["NOTICEID"] == q.get("NOTICEID") and visible(n, user)), None)


def receivers(p, body):
    names = body.get("RECEIVERS", body.get("RECEIVER", []))
    if isinstance(names, str):
        names = [x for x in names.split(",") if x]
    return names if names and set(names) <= members(p) else None


def add_notice(p, user, nid, ntype, body, resource):
    p["NOTICES"].append(dict({k: v for k, v in body.items() if k not in ("C", "RESOURCEID", "RECEIVER")},
                             NOTICEID=nid, NOTICETYPE=ntype, TITLE=body.get("TITLE", ""), CONTENT=body.get("CONTENT", ""),
                             SENDER=user, SENDTIME=now(), RECEIVERS=receivers(p, body), READBY=[], RESOURCE=resource, REPLIES=[]))
    return OK, {"NOTICEID": nid}


def report_samples(p):
    return [{k: s[k] for k in ("SAMPLEID", "SAMPLENAME", "EXTERDLIST")} for s in p["SAMPLES"]]


# ---- endpoints: each takes (query, body, user, project) and returns (RETCODE, reply) ----
def get_check(q, body, user, p):
    user = q.get("USER", "")
    if user not in USERS or q.get("AUTH", "").upper() != md5(DEFAULT_CHECK + user + DEFAULT_TOKEN + USERS[user]["PASSWORD"]):
        return no("wrong user or password")
    return OK, {"CHECK": new_session(user)}


def get_token(q, body, user, p):
    user, check = q.get("USER", ""), q.get("CHECK", "")
    if (user, check) not in SESSIONS or q.get("AUTH", "").upper() != md5(check + user + DEFAULT_TOKEN + USERS[user]["PASSWORD"]):
        return no("wrong CHECK or AUTH")
    token = random.randint(10000000, 49999999)
    SESSIONS[(user, check)] = token
    return OK, {"TOKEN": str(token)}


def get_check_user(q, body, user, p):
    u = USERS.get(q.get("USER", ""))
    if u is None:
        return no("unknown user")
    if not u["TELEPHONE"]:
        return OK, {"ISBINDING": "0"}
    check = new_session(q["USER"])
    SESSIONS[(q["USER"], check)] = token = random.randint(10000000, 49999999)
    return OK, {"ISBINDING": "1", "CHECK": check, "TOKEN": str(token), "PASSWORD": wrap(u["PASSWORD"], check)}


def login(q, body, user, p):
    if older(q.get("VERSION", ""), DATA["VERSION"]):
        return NO, {"VERSION": DATA["VERSION"], "MSG": "a newer version is out"}
    u = USERS[user]
    last, u["LASTVISITTIME"] = u.get("LASTVISITTIME", ""), now()
    projects = [dict(pr["INFO"], NowDate=now("%Y-%m-%d")) for pr in PROJECTS.values() if roles_of(pr, user)]
    return OK, {"USER": user, "NAME": u["NAME"], "LASTVISITTIME": last, "PROJECTLIST": projects}


def logout(q, body, user, p):
    SESSIONS.pop((user, q["CHECK"]), None)
    return OK, {}


def modify_pwd(q, body, user, p):
    pwd = unwrap(body_json(body).get("PASSWORD", ""), q["CHECK"])
    if not pwd:
        return no("empty password")
    USERS[user]["PASSWORD"] = pwd
    return OK, {}


def is_binding(q, body, user, p): return OK, {"ISBINDING": "1" if USERS[user]["TELEPHONE"] else "0"}


def get_message_code(q, body, user, p):
    phone = q.get("PHONENO", "")
    if not phone.isdigit():
        return no("bad phone number")
    SMS[phone] = "%06d" % random.randint(0, 999999)
    print("SMS %s %s" % (phone, SMS[phone]), flush=True)
    return OK, {}


def check_message_code(q, body, user, p):
    phone = q.get("PHONENO", "")
    if not phone or SMS.get(phone) != q.get("MESSAGECODE"):
        return no("wrong code")
    if any(u["TELEPHONE"] == phone for name, u in USERS.items() if name != user):
        return no("phone bound to another user")
    del SMS[phone]
    USERS[user]["TELEPHONE"], VERIFIED[phone] = phone, user
    return OK, {"TELEPHONE": phone}


def register(q, body, user, p):
    phone = q.get("TELPHONE", "")
    pwd = unwrap(q.get("PASSWORD", ""), q["CHECK"])
    if VERIFIED.get(phone) != user or USERS[user]["TELEPHONE"] != phone or not pwd:
        return no("phone not verified")
    del VERIFIED[phone]
    USERS[user]["PASSWORD"] = pwd
    return OK, {}


def set_project(q, body, user, p):
    return OK, {"ROLELIST": [{k: r[k] for k in ("ROLE", "ROLECLASS", "ROLEREMARK")} for r in roles_of(p, user)]}


def set_role(q, body, user, p):
    role = my_role(p, user, q.get("ROLE"))
    if role is None:
        return no("not your role")
    return OK, {"NOTICECONTACTS": [{"USER": c, "NAME": USERS[c]["NAME"], "ROLEREMARK": roles_of(p, c)[0]["ROLEREMARK"]}
                                   for c in role["CONTACTS"]]}


def get_task_list(q, body, user, p):
    if my_role(p, user, q.get("ROLE")) is None:
        return no("not your role")
    tasks = [t for t in p["TASKS"] if t["ROLE"] == q["ROLE"]]
    reply = {}
    for key, kind, status in (("UNSOLVED", "task", "0"), ("SOLVED", "task", "1"),
                              ("UNSOLVED_NOTICE", "notice", "0"), ("SOLVED_NOTICE", "notice", "1")):
        reply[key] = []   # one group per sample: {SAMPLEID, SAMPLENAME, LIST: [task, ...]}
        for s in p["SAMPLES"]:
            ts = [task_view(p, t) for t in tasks if t["SAMPLEID"] == s["SAMPLEID"] and t["KIND"] == kind and t["STATUS"] == status]
            if ts:
                reply[key].append({"SAMPLEID": s["SAMPLEID"], "SAMPLENAME": s["SAMPLENAME"], "LIST": ts})
    reply["TASKUNREAD"] = str(sum(t["STATUS"] == "0" and t["READSTATUS"] == "0" for t in tasks))
    reply["NOTICEUNREAD"] = "1" if notice_groups(p, user)[2]["NOTICELIST"] else "0"
    return OK, reply


def get_task_detail(q, body, user, p):
    t = task(p, q.get("WORKID"), q.get("QUESTIONITEM"))
    if t is None:
        return no("unknown task")
    t["READSTATUS"] = "1"
    s = sample(p, t["SAMPLEID"])
    return OK, dict(task_view(p, t), ADDRESS=s["ADDRESS"], TELEPHONE=s["TELEPHONE"], MANAGER=s["MANAGER"],
                    QUESTIONTITLE=p["QUESTIONS"].get(t["QUESTIONITEM"], {}).get("TITLE", ""))


def get_question_html(q, body, user, p):
    s, qn = sample(p, q.get("SAMPLEID")), p["QUESTIONS"].get(q.get("QUESTIONITEM"))
    if s is None or qn is None:
        return no("unknown sample or question")
    return OK, dict(qn, SAMPLEID=s["SAMPLEID"], SAMPLENAME=s["SAMPLENAME"], QUESTIONITEM=q["QUESTIONITEM"])


def get_appeal_html(q, body, user, p):
    s = sample(p, q.get("SAMPLEID"))
    if s is None:
        return no("unknown sample")
    return OK, {"SAMPLEID": s["SAMPLEID"], "SAMPLENAME": s["SAMPLENAME"], "HTML": p["APPEALHTML"]}


def get_task_status(q, body, user, p):
    t = task(p, q.get("ACTIONID"), q.get("QUESTIONITEM"))
    if t is None:
        return no("unknown task")
    return OK, {k: t[k] for k in ("WORKID", "QUESTIONITEM", "SAMPLEID", "STATUS", "STATE")}


def add_resource(q, body, user, p):
    """Multipart upload, part "file" named by the resource id. Type 0: task (WORKID),
    1: notice (NOTICEID; SENDSIGN=1 for a notice still being sent), 2: appeal (SAMPLEID)."""
    kind = q.get("Type")
    if kind == "0":
        folder, fid, known = "task", q.get("WORKID"), any(t["WORKID"] == q.get("WORKID") for t in p["TASKS"])
    elif kind == "1":
        folder, fid, known = "notify", q.get("NOTICEID"), q.get("SENDSIGN") == "1" or find_notice(p, q, user) is not None
    elif kind == "2":
        folder, fid, known = "appeal", q.get("SAMPLEID"), sample(p, q.get("SAMPLEID")) is not None
    else:
        return no("unknown Type")
    filename, content = body.get("file", (None, None)) if isinstance(body, dict) else (None, None)
    name = filename or q.get("RESOURCEID", "")
    if not known or content is None:
        return no("unknown id or no file")
    if not all(x and x not in (".", "..") and "/" not in x and "\\" not in x for x in (fid, name)):
        return no("bad name")
    path = os.path.join(FILES, q["PROJECTID"], folder, fid)
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, name), "wb") as f:
        f.write(content)
    return OK, {"RESOURCEID": name, "URL": "/%s/%s/%s" % (folder, fid, name)}


def create_task(q, body, user, p):
    t = task(p, q.get("WORKID"), q.get("QUESTIONITEM"))
    if t is None:
        return no("unknown task")
    content = body_json(body)
    t.update(STATUS="1", READSTATUS="1", STATE=q.get("STATE") or t["STATE"], SUBMITUSER=user, SUBMITTIME=now(),
             CONTENT={k: v for k, v in content.items() if k not in ("C", "RESOURCE")},
             RESOURCE=res_urls("task", t["WORKID"], content.get("RESOURCE", [])))
    return OK, {"WORKID": t["WORKID"], "QUESTIONITEM": t["QUESTIONITEM"], "STATUS": "1"}


def reset_task(q, body, user, p):
    t = task(p, q.get("WORKID"), q.get("QUESTIONITEM"))
    if t is None or t["SAMPLEID"] != q.get("SAMPLEID"):
        return no("unknown task")
    t.update(STATUS="0", STATE="0")
    for k in ("CONTENT", "RESOURCE", "SUBMITUSER", "SUBMITTIME"):
        t.pop(k, None)
    return OK, {"WORKID": t["WORKID"], "QUESTIONITEM": t["QUESTIONITEM"], "STATUS": "0"}


def appeal_view(p, a): return dict(a, SAMPLENAME=sample(p, a["SAMPLEID"])["SAMPLENAME"])


def get_appeal_list(q, body, user, p):
    status = q.get("APPEALSTATUS", "")
    return OK, {"APPEALLIST": [appeal_view(p, a) for a in p["APPEALS"]
                               if status not in ("0", "1") or a["APPEALSTATUS"] == status]}


def appeal_submit(q, body, user, p):
    sid = q.get("SAMPLEID")
    if sample(p, sid) is None:
        return no("unknown sample")
    content = body_json(body)
    a = dict({k: v for k, v in content.items() if k not in ("C", "RESOURCE")}, APPEALID="A%03d" % (100 + next(SEQ)),
             SAMPLEID=sid, USER=user, ADDTIME=now(), APPEALSTATUS="0", CONTENT=content.get("CONTENT", ""), REPLY="",
             RESOURCE=res_urls("appeal", sid, content.get("RESOURCE", [])))
    p["APPEALS"].append(a)
    return OK, {"APPEALID": a["APPEALID"], "SAMPLEID": sid}


def get_appeal_detail(q, body, user, p):
    a = next((a for a in reversed(p["APPEALS"]) if a["SAMPLEID"] == q.get("SAMPLEID")), None)
    return (OK, appeal_view(p, a)) if a else no("no appeal for this sample")


def get_notice_list(q, body, user, p): return OK, {"NOTICETYPELIST": notice_groups(p, user)}


def get_notice_detail(q, body, user, p):
    n = find_notice(p, q, user)
    return (OK, notice_view(n, user)) if n else no("unknown notice")


def set_read_status(q, body, user, p):
    n = find_notice(p, q, user)
    if n is None:
        return no("unknown notice")
    if user not in n["READBY"]:
        n["READBY"].append(user)
    return OK, {"NOTICEID": n["NOTICEID"], "READSTATUS": "1"}


def notice_reply(q, body, user, p):
    n = find_notice(p, q, user)
    if n is None:
        return no("unknown notice")
    content = body_json(body)
    r = {"REPLYID": "RP%03d" % (100 + next(SEQ)), "USER": user, "NAME": USERS[user]["NAME"], "CONTENT": content.get("CONTENT", ""),
         "REPLYTIME": now(), "RESOURCE": res_urls("notify", n["NOTICEID"], content.get("RESOURCE", []))}
    n["REPLIES"].append(r)
    return OK, {"REPLYID": r["REPLYID"], "NOTICEID": n["NOTICEID"]}


def get_reply_msg(q, body, user, p):
    n = find_notice(p, q, user)
    return (OK, {"NOTICEID": n["NOTICEID"], "REPLYLIST": n["REPLIES"]}) if n else no("unknown notice")


def send_notice(q, body, user, p):
    nid, content = q.get("NOTICEID", ""), body_json(body)
    if not nid or any(n["NOTICEID"] == nid for n in p["NOTICES"]) or receivers(p, content) is None:
        return no("bad NOTICEID or receivers")
    return add_notice(p, user, nid, "1", content, res_urls("notify", nid, content.get("RESOURCEID", [])))


def send_cus_notice(q, body, user, p):
    content = body_json(body)
    if receivers(p, content) is None:
        return no("bad receivers")
    return add_notice(p, user, "CN%03d" % (100 + next(SEQ)), "2", content, [])


def get_report_list(q, body, user, p):
    return OK, {"REPORTLIST": p["REPORTLIST"], "SAMPLELIST": report_samples(p), "EXTERDLIST": p["EXTERDLIST"]}


def get_samples_and_exterds(q, body, user, p):
    return OK, {"SAMPLELIST": report_samples(p), "EXTERDLIST": p["EXTERDLIST"]}


def get_sample_list(q, body, user, p):
    return OK, {"SAMPLELIST": [{"SAMPLEID": s["SAMPLEID"], "SAMPLENAME": s["SAMPLENAME"]} for s in p["SAMPLES"]]}


def get_report_detail(q, body, user, p):
    r = next((r for r in p["REPORTLIST"] if r["REPORTID"] == q.get("REPORTID") and r["REPORTTYPE"] == q.get("REPORTTYPE")), None)
    return (OK, dict(p["REPORTDETAILS"][r["REPORTID"]], REPORTID=r["REPORTID"], REPORTTYPE=r["REPORTTYPE"])) if r else no("unknown report")


def get_operat_list(q, body, user, p):
    return OK, {"OPERATLIST": [{k: o[k] for k in ("OPERATID", "TITLE", "ADDTIME")} for o in p["OPERATS"]]}


def get_operat_detail(q, body, user, p):
    o = next((o for o in p["OPERATS"] if o["OPERATID"] == q.get("OPERATID")), None)
    return (OK, o) if o else no("unknown operation guide")


def get_sample(q, body, user, p):
    s, item = sample(p, q.get("SAMPLEID")), q.get("QUESTIONITEM", "")
    if s is None:
        return no("unknown sample")
    return OK, dict(s, TASKLIST=[task_view(p, t) for t in p["TASKS"]
                                 if t["SAMPLEID"] == s["SAMPLEID"] and item in ("", t["QUESTIONITEM"])])


# name -> (function, mode): "open" checks for itself, "session" needs a valid AUTH,
# "project" also needs PROJECTID to be a project the user has a role in.
HANDLERS = {
    "EXEAPP_GETCHECK": (get_check, "open"), "EXEAPP_GETTOKEN": (get_token, "open"),
    "EXEAPP_GETCHECKUSER": (get_check_user, "open"),
    "EXEAPP_LOGIN": (login, "session"), "EXEAPP_LOGOUT": (logout, "session"),
    "EXEAPP_IPF_MODIFYUSERPWD": (modify_pwd, "session"), "EXEAPP_ISBINDINGTELEPHONE": (is_binding, "session"),
    "EXEAPP_GETMESSAGECODE": (get_message_code, "session"), "EXEAPP_CHECKMESSAGECODE": (check_message_code, "session"),
    "EXEAPP_REGISTER": (register, "session"),
    "EXEAPP_SETPROJECT": (set_project, "project"), "EXEAPP_SETROLE": (set_role, "project"),
    "EXEAPP_GETTASKLIST": (get_task_list, "project"), "EXEAPP_GETTASKDETAIL": (get_task_detail, "project"),
    "EXEAPP_GETQUESTIONHTML": (get_question_html, "project"), "EXEAPP_GETAPPEALQUESTIONHTML": (get_appeal_html, "project"),
    "EXEAPP_GETTASKSTATUS": (get_task_status, "project"), "EXEAPP_ADDRESOURCE": (add_resource, "project"),
    "EXEAPP_CREATETASK": (create_task, "project"), "EXEAPP_RESETTASK": (reset_task, "project"),
    "EXEAPP_GETAPPEALLIST": (get_appeal_list, "project"), "EXEAPP_APPEALSUBMIT": (appeal_submit, "project"),
    "EXEAPP_GETAPPEALDETAIL": (get_appeal_detail, "project"),
    "EXEAPP_GETNOTICELIST": (get_notice_list, "project"), "EXEAPP_GETNOTICEDETAIL": (get_notice_detail, "project"),
    "EXEAPP_NOTICESETREADSTATUS": (set_read_status, "project"), "EXEAPP_NOTICEREPLY": (notice_reply, "project"),
    "EXEAPP_GETREPLYMSG": (get_reply_msg, "project"), "EXEAPP_SENDNOTICE": (send_notice, "project"),
    "EXEAPP_SENDCUSNOTICE": (send_cus_notice, "project"),
    "EXEAPP_GETREPORTLIST": (get_report_list, "project"), "EXEAPP_GETSAMPLESANDEXTERDS": (get_samples_and_exterds, "project"),
    "EXEAPP_GETSAMPLELIST": (get_sample_list, "project"), "EXEAPP_GETREPORTDETAIL": (get_report_detail, "project"),
    "EXEAPP_GETOPERATLIST": (get_operat_list, "project"), "EXEAPP_GETOPERATLDETAIL": (get_operat_detail, "project"),
    "EXEAPP_GETSAMPLE": (get_sample, "project"),
}


def dispatch(name, q, body):
    fn, mode = HANDLERS[name]
    if mode == "open":
        return fn(q, body, None, None)
    if not authed(q):
        return no("wrong AUTH")
    p = PROJECTS.get(q.get("PROJECTID", ""))
    if mode == "project" and (p is None or not roles_of(p, q["USER"])):
        return no("unknown project")
    return fn(q, body, q["USER"], p)


def parse_multipart(ctype, data):
    """{part name: (filename or None, bytes)} of a multipart/form-data body."""
    boundary = b"--" + ctype.split("boundary=", 1)[1].split(";")[0].strip().strip('"').encode()
    parts = {}
    for chunk in data.split(boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, content = chunk.partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name, filename = re.search(r'[; ]name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        if name:
            parts[name.group(1)] = (filename and filename.group(1), content[:-2] if content.endswith(b"\r\n") else content)
    return parts


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(b"")

    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size)
                self.rfile.readline()
                if not size:
                    break
                body += chunk
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        self.answer(parse_multipart(ctype, body) if ctype.startswith("multipart/form-data") else body)

    def answer(self, body):
        url = urlsplit(self.path)
        path, q = unquote(url.path), dict(parse_qsl(url.query, keep_blank_values=True))
        if path.startswith("/resource/"):
            rel = path[len("/resource/"):]
            return self.send_file(FILES if os.path.isfile(os.path.join(FILES, rel)) else SHIPPED, rel)
        if path.startswith("/APK/"):
            return self.send_file(os.path.join(FILES, "APK"), path[len("/APK/"):])
        name = path.strip("/")
        if name == "SETSAMPLE":   # the client's reachability probe
            return self.reply(OK, {})
        if name not in HANDLERS:
            return self.reply(NO, {"MSG": "unknown endpoint"}, 404)
        try:
            with LOCK:
                code, obj = dispatch(name, q, body)
        except Exception as e:
            traceback.print_exc()
            code, obj = no("bad request: %s" % e)
        self.reply(code, obj)

    def reply(self, code, obj, status=200, data=None, ctype="application/json; charset=utf-8"):
        data = data if data is not None else json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("RETCODE", str(code))
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, root, rel):
        root = os.path.realpath(root)
        full = os.path.realpath(os.path.join(root, rel))
        if not full.startswith(root + os.sep) or not os.path.isfile(full):
            return self.reply(NO, {"MSG": "no such file"}, 404)
        with open(full, "rb") as f:
            self.reply(OK, None, data=f.read(), ctype=mimetypes.guess_type(full)[0] or "application/octet-stream")


def main():
    global DATA, USERS, PROJECTS, FILES
    if len(sys.argv) < 3:
        sys.exit("usage: python3 server.py PORT FILES_DIR [DATA_JSON]")
    here = os.path.dirname(os.path.abspath(__file__))
    with open(sys.argv[3] if len(sys.argv) > 3 else os.path.join(here, "data.json"), encoding="utf-8") as f:
        DATA = json.load(f)
    USERS, PROJECTS, FILES = DATA["users"], DATA["projects"], os.path.abspath(sys.argv[2])
    os.makedirs(os.path.join(FILES, "APK"), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("survey server stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
