#!/usr/bin/env python3
"""Stand-in for the app's backend server, which cannot be had.

A small replacement that answers the requests the app makes: the account URLs of TwigmeAPI, the
Constants URLs (API_VERSION v17) and the URLs that its own replies hand out. Its data (the
businesses, users, tags with their cards, forms and their submissions, a project with tasks,
calendar events, tracked locations, push tokens, uploaded images, chat messages, card orders,
products, check-ins, key hand-overs, geofences)
starts from seed.json beside this file and lives in memory; every answer is computed from the
request and that data.

Envelope: {"error": false, ...} or {"error": true, "errorCode": n, "message": "..."}, HTTP 200;
an unknown URL gets HTTP 404 with errorCode 0. Authenticated requests carry X-Login-Token.
Card and action keys are the Gson names of the app's models (CardModel, InputWidgetDataSource).
Every URL in a reply is absolute and points back to this server (built from the Host header).

It also stands in for two Google web services that LTTrackLocationActivity calls at the addresses of
the app's settings: Roads snapToRoads (/v1/snapToRoads) and Distance Matrix
(/maps/api/distancematrix/json), answered in their own shapes, computed from the request.

Start:  python3 stubs/server/server.py [--port 8585] [--host 127.0.0.1] [--seed FILE]
"""
import argparse, base64, hashlib, html, json, math, os, re, secrets, struct, sys, threading, time, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, quote_plus, unquote, urlsplit

V = "/v17"
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
# errorCode values (Constants)
EMAIL_USER_NOT_ACTIVE, USER_INVALID, INVALID_LOGIN_TOKEN, USER_INACTIVE_PHONE, INVALID_PASSWORD = 1, 2, 3, 4, 8
# Status tabs of task lists, as the app's own tabs send them in the "page" parameter.
TASK_TABS = [("Active", ["Escalated", "Delayed", "Active"]), ("On hold", ["On hold"]),
             ("Upcoming", ["Assigned"]), ("Completed", ["Completed", "Locked"]), ("Skipped", ["Skipped"])]
# Element types that the app's form designer edits; other forms are not offered for editing.
DESIGNED = {"SECTION", "TEXT_VIEW", "EDIT_TEXT", "CHECK_BOX", "RADIO_GROUP", "SPINNER", "RATING_BAR", "DATE_PICKER",
            "TIME_PICKER", "AUTO_COMPLETE", "TEMP_ADMIN_LIST", "UPLOAD_FILE_IMAGE", "GPS", "PROGRESS_BAR"}
PROJECT_TABS = [("Active", "activeTask", ["Escalated", "Delayed", "Active", "On hold"]),
                ("Upcoming", "upcomingTask", ["Assigned"]), ("Completed", "completedTask", ["Completed", "Locked"])]


class Fail(Exception):
    def __init__(self, code, message, status=200):
        super().__init__(message)
        self.code, self.message, self.status = code, message, status


def stamp(dt):
    return dt.strftime("%Y-%m-%d %H:%M:%S")

def utcnow():
    return datetime.now(timezone.utc)

def dumps(obj):
    return json.dumps(obj, separators=(",", ":"))

def log(text):
    print(time.strftime("%H:%M:%S"), text, flush=True)


# ---------------------------------------------------------------- data

class Store:
    def __init__(self, seed):
        self.lock = threading.RLock()
        self.business = seed["business"]
        self.users = {u["usertagid"]: dict(u) for u in seed["users"]}
        for u in self.users.values():
            u.setdefault("favourites", [])
            u.setdefault("following", [])
        self.tags = {t["tagId"]: t for t in seed["tags"]}
        self.seed_cards = {c["id"]: (t, c) for t in seed["tags"] for c in t.get("cards", [])}
        self.forms = seed["forms"]
        for form in self.forms.values():
            form.setdefault("submissions", [])
        self.projects = seed["projects"]
        today = utcnow().replace(hour=0, minute=0, second=0, microsecond=0)
        self.events = []
        for e in seed["events"]:  # seeded relative to today, kept in UTC
            hh, mm = (int(x) for x in e["start"].split(":"))
            start = today + timedelta(days=e["inDays"], hours=hh, minutes=mm)
            ev = {k: v for k, v in e.items() if k not in ("inDays", "start", "hours")}
            ev.update(start=start, end=start + timedelta(hours=e["hours"]))
            self.events.append(ev)
        now = time.time()
        # entity -> device id -> points
        self.tracks = {dev: {dev: [{"ts": int(now - p["agoSec"]), "lat": p["lat"], "lon": p["lon"],
                                    "bear": p["bear"]} for p in pts]} for dev, pts in seed["tracks"].items()}
        self.tokens = {}   # login token -> usertagid
        self.otps = {}     # mobile -> {"code", "type", "until"}
        self.links = {}    # mailed link token -> {"user", "kind"}
        self.push = {}     # usertagid or device id -> push token
        self.images = {}   # image id -> (content type, bytes)
        self.ids = {}      # (kind, key) -> card id of a generated card
        self.messages = {}  # usertagid -> chat messages received
        self.orders = {}   # (usertagid, page key) -> card ids in the order the user chose
        self.by_id = {cid: ("card", cid) for cid in self.seed_cards}
        self.more_businesses = seed.get("otherBusinesses", [])  # each with its own tags and appTheme
        self.comments = {cid: [dict(cm, at=stamp(utcnow() - timedelta(minutes=cm.pop("agoMin", 0))))
                               for cm in c.get("comments", [])]
                         for cid, (_, c) in self.seed_cards.items() if "comments" in c}
        self.read = {}     # usertagid -> keys of updates opened

    def card_id(self, kind, key):
        """Stable integer id of a generated card (seed cards keep their own)."""
        k = (kind, str(key))
        if k not in self.ids:
            self.ids[k] = 10000 + len(self.ids)
            self.by_id[self.ids[k]] = k
        return self.ids[k]

    def find_user(self, name):
        name = (name or "").strip().lower()
        for u in self.users.values():
            if name and not u.get("guest") and name in (u["email"].lower(), u["phone"], u["usertagid"].lower()):
                return u
        return None

    def tasks(self):
        return [(p, t) for p in self.projects for t in p["tasks"]]


STORE = None


# ---------------------------------------------------------------- request helpers

class Req:
    def __init__(self, method, path, query, raw, headers, base):
        self.method, self.path, self.raw, self.headers, self.base = method, path, raw, headers, base
        self.query = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        try:
            self.body, self.is_json = (json.loads(raw.decode("utf-8")) if raw.strip() else {}), True
        except (ValueError, UnicodeDecodeError):
            self.body, self.is_json = {}, False
        if not isinstance(self.body, (dict, list)):
            self.body = {}
        self.user = None

    def get(self, name, default=None):
        """A field of the JSON body, else of the query string."""
        if isinstance(self.body, dict) and self.body.get(name) is not None:
            return self.body[name]
        return self.query.get(name, default)

    def qjson(self, name):
        """A query parameter holding a JSON object (filter, page, users), or None."""
        try:
            value = json.loads(self.query.get(name) or "null")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def url(self, path):
        return self.base + path


def ok(**kw):
    return dict(error=False, **kw)

def img(req, name):
    return req.url("/img/%s.png" % quote(name))

def flatten(obj, out=None):
    """Scalar values of a submitted body by key; {"id"/"name": k, "value": v} pairs and JSON text count too."""
    out = {} if out is None else out
    if isinstance(obj, dict):
        key = obj.get("id") or obj.get("ID") or obj.get("name") or obj.get("ElementID")
        if key is not None and "value" in obj and not isinstance(obj["value"], (dict, list)):
            out[str(key)] = obj["value"]
        for k, v in obj.items():
            if isinstance(v, str) and v[:1] in "[{":
                try:
                    v = json.loads(v)
                except ValueError:
                    pass
            if isinstance(v, (dict, list)):
                flatten(v, out)
            elif k not in ("id", "ID", "name", "value", "ElementID"):
                out[k] = v
    elif isinstance(obj, list):
        for item in obj:
            flatten(item, out)
    return out


# ---------------------------------------------------------------- cards and actions

def card(**kw):
    """A CardModel; keys left None are not sent."""
    return {k: v for k, v in kw.items() if v is not None}

def action(action_type, title, url=None, method="GET", data=None, icon=None, **kw):
    """An InputWidgetDataSource; its "data" is JSON text."""
    out = dict(actionType=action_type, title=title, icon=icon, actionUrl=url, method=method,
               data=data if data is None or isinstance(data, str) else dumps(data), **kw)
    return {k: v for k, v in out.items() if v is not None}

def search_action(req):
    return action("SEARCH", "Search", icon="ic_action_search", searchData={
        "search_hint": "Search tags and cards", "search_url": req.url(V + "/tag/search"), "search_method": "POST",
        "search_json_data": "{}", "auto_complete_url": req.url(V + "/tag/autocomplete"),
        "auto_complete_method": "POST", "auto_complete_json_data": "{}"})

def search_and_filter(req, cards=(), query="", chosen=()):
    """A SearchFilterSortModel: search box, filter by card type, sort by title."""
    types = sorted({c["cardType"] for c in cards} | set(chosen))
    return {"showSearch": True,
            "searchModel": {"url": req.url(V + "/tag/search"), "method": "POST", "jsondata": "{}",
                            "hint": "Search", "defaultText": query, "inAppSearch": False},
            "filterModel": [{"key": "cardType", "label": "Type", "filterElements": [
                {"elementId": i + 1, "elementLabel": t, "type": "CheckBox", "value": t, "select": t in chosen}
                for i, t in enumerate(types)]}],
            "sortModel": [{"label": "Title A-Z", "value": "title_asc"}, {"label": "Title Z-A", "value": "title_desc"}]}

def dashboard_url(req):
    return req.url("%s/org/%s/dashboard" % (V, STORE.business["legacyId"]))

def card_url(req, cid):
    return req.url("%s/get/card/%s/%d" % (V, STORE.business["legacyId"], cid))

def tag_card(req, tag):
    fav = tag["tagId"] in req.user["favourites"]
    return card(cardType="basecard", cardId=STORE.card_id("tag", tag["tagId"]), tagId=tag["tagId"],
                title=tag["title"], subTitle=tag["subtitle"], imageUrls=[img(req, tag["image"])],
                imageThumbsUrls=[img(req, tag["image"])], latLong="%s,%s" % (tag["lat"], tag["lng"]),
                ctUrl=req.url(V + "/zvice/basecard"), ctMethod="POST", ctJsonData=dumps({"tagIds": [tag["tagId"]]}),
                actions=[action("TOGGLE", "Favourite", req.url(V + "/ztag/favourite/" + tag["tagId"]), "PUT",
                                {"currentvalue": fav}, icon="ic_action_star_half", toggleTitle="Unfavourite",
                                toggleIcon="ic_action_favorite_true",
                                nextIcon="ic_action_star_half" if fav else "ic_action_favorite_true"),
                         action("FETCH", "Details", req.url(V + "/zvice/detailscard/" + tag["tagId"]),
                                icon="ic_action_info")] + tag_extra_actions(req, tag))

def may_move(user, tag):
    return user["usertagid"] in (tag.get("owner"), tag.get("registeredBy"))

def tag_extra_actions(req, tag):
    """SET_LOCATION for the tag's owner or registrant; MESSAGE to an owner who is someone else."""
    out = []
    if may_move(req.user, tag):
        out.append(action("SET_LOCATION", "Set location", req.url(V + "/ztag/location/" + tag["tagId"]), "POST",
                          {"locationData": "%s,%s" % (tag["lat"], tag["lng"])}, icon="ic_action_pin_drop"))
    owner = STORE.users.get(tag.get("owner"))
    if owner and owner is not req.user:
        out.append(action("MESSAGE", "Message owner", data={"emailto": owner["email"] or owner["phone"],
                                                           "nameto": owner["displayname"]},
                          icon="ic_action_contact_phone"))
    return out

def seed_card(req, tag, c):
    out = card(cardType=c["type"], cardId=c["id"], tagId=tag["tagId"], title=c["title"], subTitle=c.get("subtitle"),
               content=c.get("content"), showContent="true" if c.get("content") else None)
    if c.get("images"):
        urls = [img(req, name) for name in c["images"]]
        out.update(imageUrls=urls, imageThumbsUrls=urls, imageCaptions=c.get("captions"))
    elif c.get("image"):
        out.update(imageUrls=[img(req, c["image"])])
    if c.get("link") == "calendar":
        out.update(ctUrl=req.url(V + "/calendar/" + tag["tagId"]), ctMethod="GET", ctJsonData="")
    if c["id"] in STORE.comments:
        out.setdefault("actions", []).append(comments_action(req, c))
    if c.get("track"):  # ltcard: its url is the track url that LTTrackLocationActivity polls, its stop the geofence
        track = req.url(V + "/track/" + c["track"])
        body = dumps({"geoFences": c["stop"]}) if c.get("stop") else "{}"
        out.update(url=track, method="GET", jsonData=body, locTracCheckLastNPoints=c.get("checkLastNPoints"),
                   data=dumps({"track_url": track, "track_url_method": "GET", "track_url_jsondata": body}))
    if c.get("plot"):  # the recorded points of a track, drawn as a line
        out.update(actions=[action("PLOT_LOCATION_LINE", "Show route",
                                   data={"data_points": STORE.tracks.get(c["plot"], {})})])
    if c.get("actions"):
        more = seed_card_actions(req, tag, c)
        out.update(more, actions=out.get("actions", []) + more["actions"])
    return out

def form_elements(definition):
    for section in definition.get("Elements", []):
        yield from (section.get("Elements") or []) if section.get("ElementType") == "SECTION" else [section]

def form_widgets(definition, req=None):
    """The INPUT action's widgets (InputWidgetDataModel), made from the form definition's elements."""
    widgets = []
    for el in form_elements(definition):
        kind = el.get("ElementType")
        if kind == "TEXT_VIEW":
            widgets.append({"widget": "android.widget.TextView",
                            "properties": [{"name": "TEXT", "value": el.get("FieldLabel", "")}]})
            continue
        if kind == "IDENTITY":  # a tag picked by a scan; MetaData "IdType" names it: QR, WIFI or BT
            widgets.append({"widget": "IdentityInput", "properties": [
                {"name": "ID", "value": el.get("ElementID", "")}, {"name": "TEXT", "value": el.get("Hint") or el.get("FieldLabel", "")},
                {"name": "IDTYPE", "value": (el.get("MetaData") or {}).get("IdType", "QR")}]})
            continue
        if kind in FIELD_WIDGETS:
            widgets.extend(field_widgets(req, el))
            continue
        name = {"DATE_PICKER": "android.widget.DatePicker", "TIME_PICKER": "android.widget.TimePicker"}.get(
            kind, "android.widget.EditText")
        props = [{"name": "ID", "value": el.get("ElementID", "")},
                 {"name": "HINT", "value": el.get("Hint") or el.get("FieldLabel", "")}]
        if el.get("DefaultValue"):
            props.append({"name": "TEXT", "value": str(el["DefaultValue"])})
        if el.get("Required"):
            props.append({"name": "REQUIRED", "value": "true"})
        widgets.append({"widget": name, "properties": props})
    return widgets

def form_card(req, form_id):
    form = STORE.forms[form_id]
    d = form["definition"]
    return card(cardType="interactioncard", cardId=STORE.card_id("form", form_id), tagId=form["tag"],
                title=d.get("FormTitle", form_id), subTitle=d.get("FormDescription"),
                content="%d submission(s)" % len(form["submissions"]), saveCardOffline=form.get("offline"),
                actions=[action("INPUT", "Fill in", req.url("%s/form/%s/submit" % (V, form_id)), "POST",
                                {"formId": form_id}, icon="ic_action_description", inputs=form_widgets(d, req))]
                + ([action("EDIT_FORM", "Edit form", req.url("%s/form/%s/definition" % (V, form_id)), "PUT",
                           d, icon="ic_action_edit")] if all(el["ElementType"] in DESIGNED for el in all_elements(d["Elements"]))
                   else []))

def submission_card(req, form_id, index):
    form = STORE.forms[form_id]
    sub = form["submissions"][index]
    labels = {el.get("ElementID"): el.get("FieldLabel") for el in all_elements(form["definition"]["Elements"])}
    return card(cardType="textcard", cardId=STORE.card_id("sub", "%s/%d" % (form_id, index)), tagId=form["tag"],
                title="%s #%d" % (form["definition"].get("FormTitle", form_id), index + 1),
                subTitle="%s, %s" % (sub["by"], sub["at"]), showContent="true",
                content="\n".join("%s: %s" % (labels.get(k, k), v) for k, v in sub["values"].items()))

def event_card(req, ev, detail=False):
    """A calendar event: content is WeekViewEvent JSON text; its detail is a text card."""
    cid = STORE.card_id("event", ev["EventID"])
    if detail:
        return card(cardType="textcard", cardId=cid, tagId=ev.get("tag"), title=ev["Title"], showContent="true",
                    subTitle="%s, %s UTC" % (ev.get("Location", ""), stamp(ev["start"])),
                    content=ev.get("Description", ""))
    color = ev.get("Color", "#3F51B5")
    content = {"EventID": ev["EventID"], "Title": ev["Title"], "Location": ev.get("Location", ""),
               "Color": color, "DisplayColor": color, "StartDateTime": stamp(ev["start"]),
               "EndDateTime": stamp(ev["end"]), "Description": ev.get("Description", ""), "RepeatEvent": "NO",
               "AllDay": "NO", "RemindBefore": 0, "RemindBeforeTwo": 0, "MaxAttendees": 0}
    return card(cardType="calendareventcard", cardId=cid, tagId=ev.get("tag"), title=ev["Title"],
                subTitle=ev.get("Location"), content=dumps(content), cardColor=color,
                ctUrl=card_url(req, cid), ctMethod="GET", ctJsonData="")

def project_card(req, p):
    done = sum(1 for t in p["tasks"] if t["status"] in ("Completed", "Locked"))
    return card(cardType="basecard", cardId=STORE.card_id("project", p["projectId"]), wid=p["projectId"],
                title=p["title"], subTitle="%s, %d of %d tasks done" % (p["status"], done, len(p["tasks"])),
                ctUrl=project_tasks_url(req, p), ctMethod="GET", ctJsonData="",
                actions=[action("FETCH", "Table", req.url("%s/project/%s/table" % (V, p["projectId"])),
                                icon="ic_action_storage"),
                         action("FETCH", "Gantt chart", req.url("%s/project/%s/gantt" % (V, p["projectId"])),
                                icon="ic_action_schedule")])

def project_tasks_url(req, p):
    return req.url("%s/project/%s/tasks?view=list" % (V, p["projectId"]))

def project_tabs(req, p):
    """A project's task tabs, at the addresses under which the app keeps their offline copies: the project's
    address, page={"status": [..]} form-encoded, and the context user that the page was asked with."""
    if "page" in req.query:
        return {}
    users = "&users=" + req.query["users"] if "users" in req.query else ""
    return {"horizontalFilterArr": [{"label": label, "value": value, "method": "GET", "jsonData": "",
                                     "url": project_tasks_url(req, p) + "&page=" + quote_plus(dumps({"status": st}), safe="") + users}
                                    for label, value, st in PROJECT_TABS]}

def task_bars(p):
    """Gantt bars: the tasks one after another from the project's start, each as long as its estimate."""
    at = utcnow().replace(hour=9, minute=0, second=0, microsecond=0) + timedelta(days=p.get("startInDays", 0))
    bars = []
    for t in p["tasks"]:
        m = re.fullmatch(r"(\d+)([dh])", t.get("estimate") or "1d")
        end = at + timedelta(**{"days" if m.group(2) == "d" else "hours": int(m.group(1))})
        bars.append({"id": t["taskId"], "name": t["title"], "start": stamp(at), "end": stamp(end), "status": t["status"]})
        at = end
    return bars

def task_card(req, p, t):
    cid = STORE.card_id("task", t["taskId"])
    return card(cardType="basecard", cardId=cid, wid=t["taskId"], title=t["title"],
                subTitle="%s, %s" % (t["status"], p["title"]), cardMetaModel={"status": t["status"].lower()},
                ctUrl=card_url(req, cid), ctMethod="GET", ctJsonData="")

def user_card(req, u):
    return card(cardType="basecard", cardId=STORE.card_id("user", u["usertagid"]), tagId=u["usertagid"],
                title=u["displayname"], subTitle=u["email"] or u["phone"], imageUrls=[img(req, u["usertagid"])],
                ctUrl=req.url(V + "/zvice/detailscard/" + u["usertagid"]), ctMethod="GET", ctJsonData="")

def nav_card(req, title, subtitle, path, image):
    return card(cardType="basecard", cardId=STORE.card_id("nav", path), title=title, subTitle=subtitle,
                imageUrls=[img(req, image)], ctUrl=req.url(path), ctMethod="GET", ctJsonData="")

def tag_cards(req, tag):
    """A tag's own cards; each of its forms followed by the form's submissions, newest first; then the cards
    marked afterForms and the tag's products."""
    out = [seed_card(req, tag, c) for c in tag.get("cards", []) if not c.get("afterForms")]
    for form_id, form in STORE.forms.items():
        if form["tag"] == tag["tagId"]:
            out.append(form_card(req, form_id))
            out.extend(submission_card(req, form_id, i) for i in reversed(range(len(form["submissions"]))))
    out.extend(seed_card(req, tag, c) for c in tag.get("cards", []) if c.get("afterForms"))
    out.extend(product_card(req, tag, p) for p in tag.get("products", []))
    return out

def render_by_id(req, cid):
    kind, key = STORE.by_id.get(cid, (None, None))
    if kind == "card":
        return seed_card(req, *STORE.seed_cards[key])
    if kind == "tag":
        return tag_card(req, STORE.tags[key])
    if kind == "form":
        return form_card(req, key)
    if kind == "sub":
        form_id, index = key.rsplit("/", 1)
        return submission_card(req, form_id, int(index))
    if kind == "user":
        return user_card(req, STORE.users[key])
    found = {"event": [event_card(req, e, True) for e in STORE.events if str(e["EventID"]) == key],
             "project": [project_card(req, p) for p in STORE.projects if p["projectId"] == key],
             "task": [task_card(req, p, t) for p, t in STORE.tasks() if t["taskId"] == key]}.get(kind)
    return found[0] if found else None

def all_cards(req):
    for tag in visible_tags(req):
        yield tag_card(req, tag)
        yield from tag_cards(req, tag)
    for p in STORE.projects:
        yield project_card(req, p)
        yield from (task_card(req, p, t) for t in p["tasks"])
    yield from (event_card(req, ev) for ev in STORE.events)


# ---------------------------------------------------------------- pages

def page(req, title, cards, subtitle="", pagetype=1, data=None, **extra):
    b = STORE.business
    out = ok(pagetype=pagetype, title=title, subtitle=subtitle, businesstagid=b["tagId"],
             businessDomain=b["domain"], orgZviceID=b["legacyId"], bgimgurl=img(req, b["image"]),
             homeurl=dashboard_url(req), homemethod="GET", homejsondata="",
             data=dict(elements=cards, **(data or {})))
    if not cards:
        out.update(no_results_img=img(req, "empty"), no_results_pri_text="Nothing found",
                   no_results_sec_text="There is nothing here yet.")
    out.update(extra)
    return out

def dashboard(req):
    u, b = req.user, STORE.business
    cards = [card(cardType="textcard", cardId=STORE.card_id("welcome", u["usertagid"]), showContent="true",
                  title="Welcome, %s" % u["displayname"], subTitle=b["name"], content=b["description"],
                  actions=[action("SHARE_LOCATION", "Share my location", req.url(V + "/entity/track"), "POST",
                                  {"deviceId": "phone"}, icon="ic_action_trending_flat")])]
    cards += [tag_card(req, STORE.tags[t]) for t in b["tags"]]
    tasks, calendar = V + "/user/tasks/get/" + u["usertagid"], V + "/calendar/" + b["legacyId"]
    cards += [nav_card(req, "My tasks", "Tasks assigned to you", tasks, "tasks"),
              nav_card(req, "Projects", "Projects and their progress", V + "/projects", "projects"),
              nav_card(req, "Calendar", "Events this month", calendar, "calendar")] + page_nav_cards(req)
    bottom = [{"title": "Tasks", "icon": "ic_action_format_list_bulleted", "url": req.url(tasks), "method": "GET",
               "jsonData": ""},
              {"title": "Calendar", "icon": "ic_action_event", "url": req.url(calendar), "method": "GET",
               "jsonData": ""}]
    cards = in_order(req, b["legacyId"], cards)
    arrange = action("CUSTOMIZE_CARDS", "Arrange cards", req.url(V + "/zvice/interaction/" + b["legacyId"]),
                     icon="ic_action_sort")
    return page(req, b["name"], cards, b["subtitle"],
                data={"actions": [search_action(req), arrange], "searchAndFilter": search_and_filter(req, cards)},
                bottom_bar=bottom, floating_buttons=[search_action(req)], toolbar_theme=toolbar_theme(req, b))

def in_order(req, key, cards):
    """Cards in the order the user saved for the page (cards not in it keep their place after)."""
    order = STORE.orders.get((req.user["usertagid"], key), [])
    return sorted(cards, key=lambda c: order.index(c["cardId"]) if c["cardId"] in order else len(order))

def h_customize(req, key):
    """CUSTOMIZE_CARDS page (pagetype 4) of the dashboard; PUT {"cardIds": [..]} saves their order."""
    if key != STORE.business["legacyId"]:
        raise Fail(0, "This page cannot be arranged")
    cards = dashboard(req)["data"]["elements"]
    if req.method != "PUT":
        return page(req, "Arrange cards", cards, "Hold a card and drag it", pagetype=4)
    ids = [int(i) for i in req.get("cardIds") or []]
    if not ids or len(set(ids)) != len(ids) or not set(ids) <= {c["cardId"] for c in cards}:
        raise Fail(0, "The order must name cards of the page, each once")
    STORE.orders[(req.user["usertagid"], key)] = ids
    return ok(message="Order saved")

def login_reply(req, u, token=None):
    """The dashboard page plus the login fields of the contract."""
    if token is None:
        token = secrets.token_hex(16)
        STORE.tokens[token] = u["usertagid"]
    req.user, b, now = u, login_business(req, u), stamp(utcnow())
    out = business_dashboard(req, b)
    if b.get("appTheme"):
        out["appTheme"] = b["appTheme"]
    out.update(loginToken=token, serverTime=now, lastLoginAt=u.get("lastLoginAt") or now,
               new_version_available=False, force_upgrade=False,
               user={"usertagid": u["usertagid"], "username": u["email"] or u["phone"],
                     "displayname": u["displayname"], "email": u["email"], "phone": u["phone"], "profilepic": None,
                     "businessTagID": b["tagId"], "business_legacy_id": b["legacyId"],
                     "businessDomain": b["domain"]})
    u["lastLoginAt"] = now
    return out


# ---------------------------------------------------------------- account

def h_state(req, name):
    name = unquote(name)
    if name.endswith("GET_USER_STATE_HACK"):
        name = name[:-len("GET_USER_STATE_HACK")]
    u = STORE.find_user(name)
    businesses = business_list(u)
    if u is None:
        return ok(showmessage=True, message="No account for %s yet, please sign up." % name,
                  data={"userState": "DOES_NOT_EXIST", "userProfilePic": None, "business_list": businesses})
    return ok(showmessage=False, message="", data={"userState": u["state"], "userProfilePic": None,
                                                   "business_list": businesses})

def check_active(u, name):
    if u["state"] != "ACTIVE":
        if name.strip().isdigit():
            raise Fail(USER_INACTIVE_PHONE, "This number is not verified yet.")
        raise Fail(EMAIL_USER_NOT_ACTIVE, "This account is not activated yet.")

def h_login(req):
    name = str(req.get("username") or req.get("email") or "")
    u = STORE.find_user(name)
    if u is None:
        raise Fail(USER_INVALID, "User does not exist")
    check_active(u, name)
    if str(req.get("password") or "") != u["password"]:
        raise Fail(INVALID_PASSWORD, "Wrong password")
    return login_reply(req, u)

def h_login_google(req):
    raise Fail(USER_INVALID, "Google sign-in is not available")

def h_login_dummy(req):
    return login_reply(req, next(u for u in STORE.users.values() if u.get("guest")))

def h_autologin(req):
    """The stored token signs in again (same token); without one, a correct password does."""
    token = req.headers.get("X-Login-Token") or ""
    u = STORE.users.get(STORE.tokens.get(token))
    name = str(req.get("username") or "")
    if u is not None and (not name or u.get("guest") or STORE.find_user(name) in (None, u)):
        return login_reply(req, u, token)
    u = STORE.find_user(name)
    if u is not None and req.get("password") is not None and str(req.get("password")) == u["password"]:
        check_active(u, name)
        return login_reply(req, u)
    raise Fail(INVALID_PASSWORD, "Please sign in again")

def h_logout(req):
    STORE.tokens.pop(req.headers.get("X-Login-Token") or "", None)
    return ok(message="Signed out")

def h_otp(req):
    mobile = str(req.get("mobile") or "")
    u = STORE.find_user(mobile)
    if u is None or not u["phone"]:
        raise Fail(USER_INVALID, "User does not exist")
    code = "%04d" % secrets.randbelow(10000)
    STORE.otps[mobile] = {"code": code, "type": req.get("type") or "user_activate", "until": time.time() + 120}
    log("OTP for %s: %s" % (mobile, code))
    return ok(message="A code was sent to %s" % mobile, debug_otp=code,
              data={"otp_size": "4", "otp_valid_time": "120", "otp_trap_number": "0000",
                    "otp_trap_message_body_regex": "code is ([0-9]{4})"})

def h_otp_verify(req):
    """The code sent by h_otp; for a reset, a given "password" becomes the user's password."""
    mobile = str(req.get("mobile") or "")
    entry = STORE.otps.get(mobile)
    if entry is None or entry["until"] < time.time() or str(req.get("otp") or "") != entry["code"]:
        raise Fail(USER_INVALID, "Wrong code")
    password = req.get("password") if entry["type"] == "reset_password" else None
    if password is not None and len(str(password)) < 4:
        raise Fail(USER_INVALID, "The password is too short")
    del STORE.otps[mobile]
    u = STORE.find_user(mobile)
    if entry["type"] == "user_activate":
        u["state"] = "ACTIVE"
    if password is not None:
        u["password"] = str(password)
        return ok(message="Your password was changed")
    return ok(message="Verified")

def mail_link(req, u, kind):
    """A one-time link; it is printed in the log and returned as debug_link instead of being mailed."""
    token = secrets.token_urlsafe(12)
    STORE.links[token] = {"user": u["usertagid"], "kind": kind}
    link = req.url("/%s/%s" % ("activate_user" if kind == "activate" else "register_new_password", token))
    log("%s link for %s: %s" % (kind, u["usertagid"], link))
    return link

def h_reset_password(req):
    name = str(req.get("username") or req.get("email") or "")
    u = STORE.find_user(name)
    if u is None:
        raise Fail(USER_INVALID, "User does not exist")
    if u["state"] != "ACTIVE":
        return ok(message="An activation link was sent to %s" % name, debug_link=mail_link(req, u, "activate"))
    return ok(message="A link to set a new password was sent to %s" % name, debug_link=mail_link(req, u, "reset"))

def h_signup(req):
    name = str(req.get("username") or "").strip()
    if not name or not req.get("password"):
        raise Fail(USER_INVALID, "User name and password are needed")
    if STORE.find_user(name):
        raise Fail(USER_INVALID, "User already exists")
    phone = name.isdigit() or req.get("type") == "mobile"
    tag = "USER" + "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(9))
    u = {"usertagid": tag, "displayname": str(req.get("name") or name), "email": "" if phone else name,
         "phone": name if phone else "", "password": str(req.get("password")), "state": "INACTIVE",
         "favourites": [], "following": []}
    STORE.users[tag] = u
    if phone:
        return ok(message="Account made, verify your number with the code we send.")
    return ok(message="Account made, open the link we mailed to activate it.", debug_link=mail_link(req, u, "activate"))

def h_link_page(req, kind, token):
    """A mailed link opened in a browser or web view; the activation link activates the account."""
    entry = STORE.links.get(token)
    text = "This link is no longer valid."
    if kind == "activate_user" and entry and entry["kind"] == "activate":
        STORE.users[STORE.links.pop(token)["user"]]["state"] = "ACTIVE"
        text = "Your account is active now. You can sign in."
    elif kind == "register_new_password" and entry:
        text = "Open this link in the app to set a new password."
    return 200, "text/html; charset=utf-8", ("<html><body><p>%s</p></body></html>" % text).encode()

def h_password_interaction(req):
    """The set-new-password form for a reset link (PASSWORD_INTERACTION, with a guest login)."""
    ref = urlsplit(str(req.get("referer_url") or ""))
    token = ref.path.rstrip("/").rsplit("/", 1)[-1] or parse_qs(ref.query).get("token", [""])[0]
    entry = STORE.links.get(token)
    if not entry or entry["kind"] != "reset":
        raise Fail(USER_INVALID, "This link is no longer valid")
    widgets = [{"widget": "android.widget.EditText", "properties": [
        {"name": "ID", "value": "password"}, {"name": "HINT", "value": "New password"},
        {"name": "INPUTTYPEPASSWORD", "value": "true"}, {"name": "REQUIRED", "value": "true"}]}]
    return ok(interaction=action("INPUT", "Set a new password", req.url(V + "/users/newpassword"), "POST",
                                 {"token": token}, inputs=widgets))

def h_new_password(req):
    values = flatten(req.body)
    token, password = str(values.get("token") or ""), str(values.get("password") or "")
    entry = STORE.links.get(token)
    if not entry or entry["kind"] != "reset":
        raise Fail(USER_INVALID, "This link is no longer valid")
    if len(password) < 4:
        raise Fail(USER_INVALID, "The password is too short")
    STORE.users[entry["user"]]["password"] = password
    del STORE.links[token]
    return ok(refresh=False, message="Your password was changed")

def h_apptoken(req):
    token = req.get("token") or req.get("apptoken") or req.get("fcmToken")
    if not token:
        raise Fail(0, "No token given")
    owner = STORE.tokens.get(req.headers.get("X-Login-Token") or "") or req.headers.get("X-Device-Id") or "anonymous"
    STORE.push[owner] = str(token)
    return ok(message="Registered", registered=len(STORE.push))


# ---------------------------------------------------------------- pages of cards

def h_dashboard(req, legacy=""):
    b = business_of(legacy) if legacy else STORE.business
    if b is None:
        raise Fail(0, "Unknown business")
    return business_dashboard(req, b)

def h_app_dashboard(req):
    return page(req, "My businesses", [card(
        cardType="basecard", cardId=STORE.card_id("business", b["legacyId"]), tagId=b["tagId"], title=b["name"],
        subTitle=b["subtitle"], imageUrls=[img(req, b["image"])], ctMethod="GET", ctJsonData="", isBusiness=True,
        ctUrl=req.url("%s/org/%s/dashboard" % (V, b["legacyId"]))) for b in businesses_of(req.user)])

def h_basecard(req):
    """Cards of scanned tags: {"tagIds": [..] or "tag"}; "hideActions" gives only the tag cards, bare."""
    ids = req.get("tagIds") or []
    tags = [STORE.tags[t] for t in ([ids] if isinstance(ids, str) else ids) if t in STORE.tags]
    hide = bool(req.get("hideActions"))
    cards = []
    for tag in tags:
        cards.append(tag_card(req, tag))
        cards.extend([] if hide else tag_cards(req, tag))
    for c in cards if hide else []:
        c.pop("actions", None)
    if len(tags) != 1:
        return page(req, "%d tags" % len(tags) if tags else "Unknown tag", cards)
    add_form = action("ADD_FORM", "New form", req.url("%s/tag/%s/forms" % (V, tags[0]["tagId"])), "POST",
                      data={}, icon="ic_action_add_circle_outline")
    return page(req, tags[0]["title"], cards, tags[0]["subtitle"], data={"actions": [add_form]})

def h_detail(req, key):
    key, b = unquote(key), STORE.business
    if key in STORE.tags:
        tag = STORE.tags[key]
        return page(req, tag["title"], [tag_card(req, tag)] + tag_cards(req, tag), tag["subtitle"],
                    data={"ShowFavPrompt": key not in req.user["favourites"]})  # back asks to mark it favourite
    if key in STORE.users:
        return page(req, STORE.users[key]["displayname"], [user_card(req, STORE.users[key])])
    if key in ("", b["legacyId"], b["tagId"]):
        return h_app_dashboard(req)
    raise Fail(0, "No such tag")

def h_get_card(req, legacy, cid):
    c = render_by_id(req, int(cid)) if cid.isdigit() else None
    if c is None:
        raise Fail(0, "No such card")
    return page(req, c.get("title", ""), [c])

def h_short(req, key):
    """ACCESS_DETAILSCARD_FROM_STRING and share links: a path naming a tag, user or the business."""
    key = unquote(key)
    if key not in STORE.tags and key not in STORE.users and key != STORE.business["legacyId"]:
        raise Fail(0, "Not found", 404)
    return h_detail(req, key)

def h_tag_list(req, which):
    me = req.user
    pick = {"favorites": ("Favourite tags", lambda t: t["tagId"] in me["favourites"]),
            "registered": ("Registered tags", lambda t: t.get("registeredBy") == me["usertagid"]),
            "owned": ("My tags", lambda t: t.get("owner") == me["usertagid"]),
            "following": ("Followed tags", lambda t: t["tagId"] in me["following"]),
            "shared": ("Shared with me", lambda t: me["usertagid"] in t.get("sharedWith", []))}
    title, test = pick[which]
    return page(req, title, [tag_card(req, t) for t in STORE.tags.values() if test(t)])

def h_favourite(req, tag_id):
    """MARK_AS_FAVOURITE and the TOGGLE action: {"currentvalue": b} sets the mark, no value flips it."""
    if tag_id not in STORE.tags:
        raise Fail(0, "No such tag")
    favs, value = req.user["favourites"], req.get("currentvalue")
    value = (tag_id not in favs) if value is None else value in (True, "true", "1", 1)
    if value and tag_id not in favs:
        favs.append(tag_id)
    elif not value and tag_id in favs:
        favs.remove(tag_id)
    return ok(currentvalue=value, message="Added to favourites" if value else "Removed from favourites")

def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))

def h_nearby(req):
    """Tags within "radius" km of {"lat", "lng"}, nearest first, on a map page."""
    try:
        lat, lng, radius = float(req.get("lat")), float(req.get("lng")), float(req.get("radius") or 10)
    except (TypeError, ValueError):
        raise Fail(0, "lat and lng are needed")
    cards = []
    for km, tag in sorted((distance_km(lat, lng, t["lat"], t["lng"]), t) for t in STORE.tags.values()):
        if km <= radius:
            cards.append(dict(tag_card(req, tag), subTitle="%s, %.1f km away" % (tag["subtitle"], km)))
    return page(req, "Nearby", cards, "Within %g km" % radius, pagetype=3)

def matches(req):
    """Cards whose title or subtitle contains searchQuery, case-insensitive."""
    q = str(req.get("searchQuery") or "").strip()
    return q, [c for c in all_cards(req) if q and (q.lower() in str(c.get("title", "")).lower()
                                                  or q.lower() in str(c.get("subTitle", "")).lower())]

def h_search(req):
    """SEARCH_URL and list search: fns_filter {"key": [values]} or [{"key", "value"}], fns_sort [value]."""
    q, found = matches(req)
    try:
        f, sort = json.loads(req.get("fns_filter") or "{}"), json.loads(req.get("fns_sort") or "[]")
    except (TypeError, ValueError):
        f, sort = {}, []
    if isinstance(f, list):
        f = {k: [i.get("value") for i in f if i.get("key") == k] for k in {i.get("key") for i in f}}
    cards = [c for c in found if all(passes(c, k, values) for k, values in f.items())]
    if sort:
        cards.sort(key=lambda c: c.get("title", "").lower(), reverse="title_desc" in sort)
    sf = search_and_filter(req, found, q, f.get("cardType", ()))
    sf["filterModel"] += more_filters(req, found, f)
    return page(req, "Search", next_page_of(req, cards), "Results for \"%s\"" % q, data={"searchAndFilter": sf})

def h_autocomplete(req):
    """Suggestions of the search screen: data.elements of {title, subtitle, imgurl, select, url, method, jsondata}."""
    out = []
    for c in matches(req)[1][:10]:
        url, method, body = c.get("ctUrl") or card_url(req, c["cardId"]), c.get("ctMethod", "GET"), c.get("ctJsonData", "")
        out.append({"title": c.get("title", ""), "subtitle": c.get("subTitle", ""),
                    "imgurl": (c.get("imageUrls") or [img(req, "card")])[0],
                    "select": str(c.get("tagId") or c["cardId"]), "url": url, "method": method, "jsondata": body})
    return ok(data={"elements": out})

def status_tabs(req):
    """horizontalFilterArr of a task list, sent only on the page without a "page" parameter."""
    if "page" in req.query:
        return {}
    return {"horizontalFilterArr": [{"label": label, "value": label.lower(), "method": "GET", "jsonData": "",
                                     "url": req.url(req.path) + "?page=" + quote(dumps({"status": st}))}
                                    for label, st in TASK_TABS]}

def wanted_status(req, key):
    value = req.qjson(key)
    return value.get("status") if value else None

def h_tasks(req, usertag=""):
    """TASK_GET_LIST: tasks of the user in the path (or the context user), filtered by page={"status": [..]}."""
    who = usertag or req.user["usertagid"]
    selected = (req.qjson("users") or {}).get("selected")
    who = selected if selected in STORE.users else who
    wanted = wanted_status(req, "page")
    cards = [task_card(req, p, t) for p, t in STORE.tasks()
             if t["assignee"] == who and (wanted is None or t["status"] in wanted)]
    return page(req, "My tasks", cards, STORE.users[who]["displayname"] if who in STORE.users else "",
                data=status_tabs(req), pageContext="myTasks")

def h_projects(req):
    """Projects filtered by filter={"status": [..]} (the app's own Active / Completed tabs). The app caches the
    active projects, their task lists and task pages; the context users (here the user alone) go into its
    later requests and the addresses of its offline copies."""
    wanted = wanted_status(req, "filter")
    me = {"usertagid": req.user["usertagid"], "usertagtitle": req.user["displayname"], "selected": "true"}
    return page(req, "Projects", [project_card(req, p) for p in STORE.projects
                                  if wanted is None or p["status"] in wanted], pageContext="myProjects",
                saveOffline=True, users=[me])

def h_project_tasks(req, project_id, view):
    """A project's tasks: a list with status tabs that opens on its first tab's tasks, a table with a tab per
    status group (13) or a Gantt chart (14)."""
    p = next((p for p in STORE.projects if p["projectId"] == project_id), None)
    if p is None:
        raise Fail(0, "No such project")
    if view == "table":
        tab = {s: i for i, (_, group) in enumerate(TASK_TABS) for s in group}
        return page(req, p["title"], [dict(task_card(req, p, t), cardInTabTableIndex=tab.get(t["status"], 0))
                                      for t in p["tasks"]], p["status"], pagetype=13,
                    data={"table": {"tabs": [label for label, _ in TASK_TABS]}})
    if view == "gantt":
        return page(req, p["title"], [task_card(req, p, t) for t in p["tasks"]], p["status"], pagetype=14,
                    data={"tasks": task_bars(p)})
    wanted = wanted_status(req, "page")
    wanted = PROJECT_TABS[0][2] if wanted is None else wanted
    return page(req, p["title"], [task_card(req, p, t) for t in p["tasks"] if t["status"] in wanted],
                p["status"], data=project_tabs(req, p), saveOffline=True)

def h_gantt_html(req):
    """GANNT_CHART_URL: the bars of data.tasks (else the titles of data.elements) as a plain HTML page."""
    try:
        data = json.loads(req.query.get("data") or "{}")
    except ValueError:
        raise Fail(0, "data is not JSON")
    bars = [b for b in (data.get("tasks") or []) if b.get("start") and b.get("end")]
    when = [datetime.strptime(b[k], "%Y-%m-%d %H:%M:%S") for b in bars for k in ("start", "end")]
    first, span = (min(when), (max(when) - min(when)).total_seconds() or 1) if when else (None, 1)
    rows = []
    for b in bars:
        start, end = (datetime.strptime(b[k], "%Y-%m-%d %H:%M:%S") for k in ("start", "end"))
        left, width = (start - first).total_seconds() / span * 100, (end - start).total_seconds() / span * 100
        rows.append("<tr><td>%s</td><td>%s</td><td>%s &ndash; %s</td><td class=t><div style='margin-left:%.1f%%;"
                    "width:%.1f%%'></div></td></tr>" % (tuple(html.escape(str(x)) for x in (
                        b.get("name", b.get("id", "")), b.get("status", ""), b["start"], b["end"])) + (left, width)))
    rows += ["<tr><td>%s</td><td></td><td></td><td></td></tr>" % html.escape(str(c.get("title", "")))
             for c in ([] if bars else data.get("elements") or [])]
    body = ("<html><head><meta name=viewport content='width=device-width'><style>td{padding:2px 6px}"
            "td.t{width:40%%}td.t div{background:#3F51B5;height:12px}</style></head><body><table>"
            "<tr><th>Task</th><th>Status</th><th>When (UTC)</th><th></th></tr>%s</table>%s</body></html>"
            % ("".join(rows), "" if rows else "<p>No tasks</p>"))
    return 200, "text/html; charset=utf-8", body.encode()

def h_calendar(req, key):
    """Events of a tag (or all of the business) in filter={"year","month"[,"day","interval"]}, else this month."""
    b = STORE.business
    if key not in STORE.tags and key not in (b["legacyId"], b["tagId"]):
        raise Fail(0, "No such calendar")
    f, today = req.qjson("filter") or {}, utcnow()
    year, month = int(f.get("year") or today.year), int(f.get("month") or today.month)
    if f.get("day"):
        start = datetime(year, month, int(f["day"]), tzinfo=timezone.utc)
        end = start + timedelta(days=int(f.get("interval") or 1))
    else:
        start = datetime(year, month, 1, tzinfo=timezone.utc)
        end = datetime(year + month // 12, month % 12 + 1, 1, tzinfo=timezone.utc)
    events = sorted((e for e in STORE.events if (key not in STORE.tags or e.get("tag") == key)
                     and start <= e["start"] < end), key=lambda e: e["start"])
    return page(req, STORE.tags[key]["title"] if key in STORE.tags else "Calendar",
                [event_card(req, e) for e in events], start.strftime("%B %Y"), pagetype=8,
                next_page=req.url(req.path), data={"calendarDayViewActions": day_view_actions(req, key)})


# ---------------------------------------------------------------- forms

def h_form_submit(req, form_id):
    """A filled-in form: its values (by element id) become a card after the form card."""
    form = STORE.forms.get(form_id)
    if form is None:
        raise Fail(0, "No such form")
    ids = [el.get("ElementID") for el in all_elements(form["definition"]["Elements"]) if el.get("ElementID")]
    values = flatten(req.body)
    refuse_blank_required(form, values)
    kept = {k: values[k] for k in ids if k in values} or {k: v for k, v in values.items() if k != "formId"}
    kept.update(list_values(req, form))
    if not kept:
        raise Fail(0, "The form is empty")
    form["submissions"].append({"values": kept, "by": req.user["displayname"], "at": stamp(utcnow())})
    return ok(refresh=True, message="Saved", submissions=len(form["submissions"]))

def definition_of(req):
    d = req.body if isinstance(req.body, dict) else {}
    if not d.get("FormTitle") or not isinstance(d.get("Elements"), list):
        raise Fail(0, "A form needs a title and elements")
    for el in form_elements(d):  # stored definitions carry every element key, as the designer reads them back
        el.setdefault("LinkedTo", None)
        el.setdefault("Required", 0)
    return d

def h_form_add(req, tag_id):
    """ADD_FORM: a form designed in the app joins the tag's cards."""
    if tag_id not in STORE.tags:
        raise Fail(0, "No such tag")
    form_id = "form%d" % (len(STORE.forms) + 1)
    STORE.forms[form_id] = {"tag": tag_id, "definition": definition_of(req), "submissions": []}
    return ok(refresh=True, formId=form_id, message="Form saved")

def h_form_definition(req, form_id):
    """EDIT_FORM saves (POST/PUT with a body); otherwise the stored definition is returned."""
    form = STORE.forms.get(form_id)
    if form is None:
        raise Fail(0, "No such form")
    if req.method in ("POST", "PUT") and req.raw.strip():
        form["definition"] = definition_of(req)
        return ok(refresh=True, formId=form_id, message="Form saved")
    return ok(formId=form_id, data=form["definition"])


# Form fields beyond text, date and time, by element type: the widget that InteractionHelper makes.
FIELD_WIDGETS = {"CHECK_BOX": "android.widget.CheckBox", "RADIO_GROUP": "android.widget.RadioGroup",
                 "SPINNER": "android.widget.Spinner", "MULTI_CHOICE": "MultiChoiceListView",
                 "RATING_BAR": "android.widget.RatingBar", "LOCAL_AUTO_COMPLETE": "SuperSpinner",
                 "AUTO_COMPLETE": "android.widget.AutoCompleteTextView", "UPLOAD_FILE_IMAGE": "UploadFileWidget",
                 "SCAN": "me.twig.twigme.helpers.ScanWidget", "TABLE": "DynamicTableInputWidget",
                 "PANEL": "android.widget.ExpandablePanel", "CARD": "android.widget.CardView"}

def all_elements(elements):
    """Every element, those inside sections, panels and cards too."""
    for el in elements:
        yield el
        yield from all_elements(el.get("Elements") or [])

def field_widgets(req, el):
    """A FIELD_WIDGETS element as widgets: a label where the widget shows none, then the widget."""
    kind, label, options = el["ElementType"], el.get("FieldLabel", ""), el.get("Options") or []
    listed = [{"displayText": o, "returnObject": o.lower().replace(" ", "_")} for o in options]
    props = {"ID": el.get("ElementID"), "HINT": el.get("Hint") or label, "REQUIRED": "true" if el.get("Required") else None}
    props.update({"CHECK_BOX": {"TEXT": label}, "RADIO_GROUP": {"BUTTONS": options}, "SPINNER": {"LIST": options},
                  "MULTI_CHOICE": {"LIST": listed}, "LOCAL_AUTO_COMPLETE": {"LIST": listed},
                  "RATING_BAR": {"MAX": str(el.get("Max", 5))},
                  "AUTO_COMPLETE": {"METADATA": dumps({"url": req.url(V + "/tag/autocomplete"), "method": "POST",
                                                       "jsondata": {}})},
                  "UPLOAD_FILE_IMAGE": {"TEXT": label, "UPLOAD_TO_API_FIRST": "true", "UPLOAD_HTTP_METHOD": "POST",
                                        "UPLOAD_URL": req.url(V + "/image/upload")},
                  "TABLE": {"TEXT": label, "API_DETAILS": dumps({"url": req.url(V + "/form/table/" + el.get("ElementID", "")),
                                                                 "method": "GET", "jsonData": "", "maxRows": 5,
                                                                 "allowedActions": ["ADD", "DELETE"]})},
                  "PANEL": {"PANELTITLE": label, "PANELWIDGETS": dumps(form_widgets(el, req))},
                  "CARD": {"CARDWIDGETS": dumps(form_widgets(el, req))}}.get(kind, {}))
    props["DEFAULT"] = el.get("DefaultValue") or None  # after the buttons and lists that it picks from
    out = []
    for name, value in props.items():
        if isinstance(value, list) and value and isinstance(value[0], dict):
            out.append({"name": name, "metadata": value})
        elif isinstance(value, list):
            out.append({"name": name, "values": value})
        elif value is not None:
            out.append({"name": name, "value": value})
    labelled = [] if kind in ("CHECK_BOX", "UPLOAD_FILE_IMAGE", "TABLE", "PANEL", "CARD") else [
        {"widget": "android.widget.TextView", "properties": [{"name": "TEXT", "value": label}]}]
    return labelled + [{"widget": FIELD_WIDGETS[kind], "properties": out}]

def refuse_blank_required(form, values):
    for el in all_elements(form["definition"]["Elements"]):
        if el.get("Required") and el.get("ElementID") and values.get(el["ElementID"]) in (None, "", False, []):
            raise Fail(0, "%s is required" % el.get("FieldLabel", el["ElementID"]))

def table_of(element_id):
    for form in STORE.forms.values():
        for el in all_elements(form["definition"]["Elements"]):
            if el.get("ElementType") == "TABLE" and el.get("ElementID") == element_id:
                return el
    raise Fail(0, "No such table")

def h_form_table(req, element_id):
    """A TABLE field's columns and stored rows (DynamicTableWidgetsModel)."""
    el = table_of(element_id)
    def widget(col, extra):
        return {"widget": "EditText", "properties": [{"name": "ID", "value": col["ElementID"]}] + extra}
    return ok(data={"headerWidgets": [widget(c, [{"name": "label", "value": c["FieldLabel"]},
                                                {"name": "HINT", "value": c["FieldLabel"]}]) for c in el["Columns"]],
                    "dynamicTableRowsModel": [{"operationType": "UPDATE", "parentFormMetaID": element_id,
                                               "formSubmissionID": row["id"], "nestedSubmissionModel": {"rowWidgets": [
                                                   widget(c, [{"name": "DEFAULT", "value": str(row.get(c["ElementID"], ""))}])
                                                   for c in el["Columns"]]}} for row in el.setdefault("Rows", [])]})

def list_values(req, form):
    """Submitted lists: a TABLE's row operations (ADD, UPDATE, DELETE) change its stored rows, which are
    kept as text; other lists (checked entries) are kept joined."""
    out = {}
    body = req.body if isinstance(req.body, dict) else {}
    for el in all_elements(form["definition"]["Elements"]):
        value = body.get(el.get("ElementID") or "")
        if isinstance(value, str) and value[:1] == "[":
            value = json.loads(value)
        if not isinstance(value, list):
            continue
        if el.get("ElementType") != "TABLE":
            out[el["ElementID"]] = ", ".join(str(v) for v in value)
            continue
        rows = el.setdefault("Rows", [])
        for op in value:
            row = next((r for r in rows if r["id"] == op.get("FormSubmissionID")), None)
            cells = {c["ElementID"]: str((op.get("RequestBody") or {}).get(c["ElementID"], "")) for c in el["Columns"]}
            if op.get("OperationType") == "ADD":
                rows.append(dict(cells, id=secrets.token_hex(4)))
            elif row is not None and op.get("OperationType") == "DELETE":
                rows.remove(row)
            elif row is not None:
                row.update(cells)
        out[el["ElementID"]] = "; ".join(" ".join(r[c["ElementID"]] for c in el["Columns"]) for r in rows)
    return out


# ---------------------------------------------------------------- tracking, images

def points_in(body):
    """Location points in a posted body: one {"lat", "lng"/"lon"} object, or lists of them."""
    if isinstance(body, dict) and "lat" in body and ("lng" in body or "lon" in body):
        return [body]
    items = body if isinstance(body, list) else [v for v in body.values() if isinstance(v, list)]
    return [p for item in items if isinstance(item, (dict, list)) for p in points_in(item)]

def append_points(req, entity, default_device):
    device = str(req.get("deviceId") or req.headers.get("X-Device-Id") or default_device)
    added = 0
    for p in points_in(req.body):
        try:
            point = {"ts": int(p.get("ts") or time.time()), "lat": float(p["lat"]),
                     "lon": float(p.get("lon", p.get("lng")))}
        except (TypeError, ValueError):
            continue
        if p.get("bear") is not None:
            point["bear"] = str(p["bear"])
        STORE.tracks.setdefault(entity, {}).setdefault(device, []).append(point)
        added += 1
    return added

def h_track(req, entity):
    """A tracking card's track_url: posted points are appended; the reply is all points as data_points."""
    if entity not in STORE.tracks and entity not in STORE.users:
        raise Fail(0, "Nothing is tracked under this name")
    added = append_points(req, entity, entity)
    return ok(added=added, data_points=STORE.tracks.get(entity, {}))

def h_entity_track(req):
    """LOCATION_TRACKING_URL: the signed-in user's shared locations."""
    entity = req.user["usertagid"]
    added = append_points(req, entity, "phone")
    return ok(added=added, track_url=req.url(V + "/track/" + entity), data_points=STORE.tracks.get(entity, {}))

def h_snap_to_roads(req):
    """Roads web service stand-in (snapToRoads): the path's "lat,lng|..." points in order, each with its index."""
    points = [p.split(",") for p in req.query["path"].split("|")]
    return {"snappedPoints": [{"location": {"latitude": float(lat), "longitude": float(lng)}, "originalIndex": i}
                              for i, (lat, lng) in enumerate(points)]}

def h_distance_matrix(req):
    """Distance Matrix web service stand-in: great-circle metres from each origin to each destination, and
    seconds at a fixed 30 km/h."""
    def places(name):
        return [tuple(float(x) for x in p.split(",")) for p in req.query[name].split("|")]
    rows = []
    for o in places("origins"):
        elements = []
        for d in places("destinations"):
            metres = int(round(distance_km(o[0], o[1], d[0], d[1]) * 1000))
            seconds = int(round(metres / (30 / 3.6)))
            duration = {"value": seconds, "text": "%d mins" % round(seconds / 60.0)}
            elements.append({"status": "OK", "distance": {"value": metres, "text": "%.1f km" % (metres / 1000.0)},
                             "duration": duration, "duration_in_traffic": duration})
        rows.append({"elements": elements})
    return {"status": "OK", "origin_addresses": req.query["origins"].split("|"),
            "destination_addresses": req.query["destinations"].split("|"), "rows": rows}

def h_tag_location(req, tag_id):
    """SET_LOCATION of a tag card: {"lat", "lng"} become the tag's place (owner or registrant only)."""
    tag = owned_tag(req, tag_id, "move")
    lat, lng = float(req.get("lat")), float(req.get("lng"))
    if not (-90 <= lat <= 90 and -180 <= lng <= 180):
        raise Fail(0, "No such place")
    tag.update(lat=lat, lng=lng)
    return ok(message="Location saved", latLong="%s,%s" % (lat, lng))

def h_chat_message(req):
    """SEND_MESSAGE_URL: a chat message kept for its recipient; one sent again (same messageid) is kept once."""
    to = STORE.find_user(str(req.get("emailto") or ""))
    if to is None:
        raise Fail(USER_INVALID, "No such recipient")
    text, mid = str(req.get("msg") or "").strip(), str(req.get("messageid") or secrets.token_hex(8))
    if not text:
        raise Fail(0, "The message is empty")
    inbox = STORE.messages.setdefault(to["usertagid"], [])
    if all(m["messageid"] != mid for m in inbox):
        inbox.append({"messageid": mid, "emailfrom": req.user["email"] or req.user["phone"], "msg": text,
                      "ts": str(req.get("ts") or stamp(utcnow())),
                      "chatroomname": str(req.get("chatroomname") or req.user["displayname"])})
    return ok(messageid=mid, message="Sent")

def h_share_url(req):
    url = req.url(V + "/track/" + req.user["usertagid"])
    return ok(url=url, data={"url": url, "method": "GET"})

def uploaded_file(req):
    """(content type, bytes) from multipart form data, a JSON body with base64 data, or a raw body."""
    m = re.search(r"boundary=\"?([^\";]+)", req.headers.get("Content-Type") or "")
    if m:
        for part in req.raw.split(b"--" + m.group(1).encode()):
            head, _, data = part.partition(b"\r\n\r\n")
            if b"filename=" in head:
                t = re.search(rb"Content-Type:\s*([^\r\n]+)", head, re.I)
                return (t.group(1).decode() if t else "application/octet-stream"), data[:-2]
        return None
    if not req.is_json:
        return (req.headers.get("Content-Type") or "application/octet-stream"), req.raw
    body = req.body if isinstance(req.body, dict) else {}
    b64 = next((str(body[k]) for k in ("data", "image", "file", "base64", "content") if body.get(k)), "")
    try:
        return str(body.get("mimeType") or body.get("type") or "image/jpeg"), base64.b64decode(b64.split(",")[-1])
    except ValueError:
        return None

def h_upload(req):
    found = uploaded_file(req)
    if not found or not found[1]:
        raise Fail(0, "No file in the request")
    image_id = secrets.token_hex(8)
    STORE.images[image_id] = found
    url = req.url("%s/image/%s" % (V, image_id))
    return ok(url=url, imgurl=url, size=len(found[1]), data={"url": url, "imgurl": url})

def h_image(req, image_id):
    if image_id not in STORE.images:
        raise Fail(0, "No such image", 404)
    return (200,) + STORE.images[image_id]

def h_png(req, name):
    """A plain square PNG in a colour of its own for each image name of the seed."""
    size, rgb = 32, hashlib.md5(unquote(name).encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return 200, "image/png", (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                              + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- more card actions of the seed

NATIVE = "android.intent.action."

def seed_card_actions(req, tag, c):
    """The actions that a seed card names ({"kind", "title", ...}), with their data from the seed, and the
    state that some of them change (check-ins, keys, geofence) as the card's content."""
    tid, contact = tag["tagId"], c.get("contact") or {}
    def native(kind, title, data=None):
        return action("NATIVE", title, data=data, actionNative=NATIVE + kind)
    def url(path):
        return req.url("%s/tag/%s/%s" % (V, tid, path))
    events = sorted((e for e in STORE.events if e.get("tag") == tid), key=lambda e: e["start"])
    coming = [e for e in events if e["start"] >= utcnow()]
    images = c.get("images") or [c.get("image")]
    made = {
        "DIAL": lambda a: native("DIAL", a["title"], {"telephone": contact["phone"]}),
        "SENDTO": lambda a: native("SENDTO", a["title"], {"telephone": contact["phone"], "shareText": a["text"]}),
        "EMAIL": lambda a: native("EMAIL", a["title"], {"emailIds": [contact["email"]], "emailSubject": a["subject"],
                                                        "emailBody": a["text"]}),
        "INSERT_OR_EDIT": lambda a: native("INSERT_OR_EDIT", a["title"], {
            "name": contact["name"], "telephone": contact["phone"], "email": contact["email"]}),
        "SEND": lambda a: native("SEND", a["title"], {"shareText": req.url(V + "/share/" + tid), "name": tag["title"]}),
        "CREATE_SHORTCUT": lambda a: native("CREATE_SHORTCUT", a["title"], {
            "name": tag["title"], "url": req.url(V + "/zvice/detailscard/" + tid), "method": "GET", "jsondata": ""}),
        "DOWNLOAD": lambda a: native("DOWNLOAD", a["title"], {"url": img(req, images[0]), "filename": images[0] + ".png"}),
        "CAST": lambda a: native("CAST", a["title"]),
        "BACK": lambda a: native("BACK", a["title"]),
        "INSERT": lambda a: native("INSERT", a["title"], event_card(req, coming[0])["content"]) if coming else None,
        "GET_DIRECTIONS": lambda a: action("GET_DIRECTIONS", a["title"], data={"locationData": "%s,%s" % (tag["lat"], tag["lng"])}),
        "HELP_INFORMATION": lambda a: action("HELP_INFORMATION", a["title"], helpInformation=a["text"]),
        "SHOW_TABLE": lambda a: action("SHOW_TABLE", a["title"], data={
            "title": a["title"], "data": {"elements": [event_card(req, e, True) for e in events]}}),
        "HTML_CHARTS": lambda a: action("HTML_CHARTS", a["title"], data=req.url("/chart/%s.html" % tid)),
        "SCAN": lambda a: action("SCAN", a["title"], req.url(V + "/zvice/basecard"), "POST", {}, scanTitle=a["title"]),
        "FAST_SCAN": lambda a: action("FAST_SCAN", a["title"], req.url(V + "/zvice/basecard"), "POST", {}, scanTitle=a["title"]),
        "FAST_SCAN_ATTENDANCE": lambda a: action(
            "FAST_SCAN_ATTENDANCE", a["title"], req.url(V + "/zvice/basecard"), "POST", {}, scanTitle=a["title"],
            targetActionUrl=url("attendance"), targetMethod="POST", targetJsondata=dumps({"at": tid})),
        "ON_DEMAND": lambda a: action("ON_DEMAND", a["title"], url("handover"), doNotStoreInHistory=True),
        "SET_GEOFENCE": lambda a: action("SET_GEOFENCE", a["title"], url("geofence"), "POST", {"tagId": tid},
                                         geoFenceData=dumps(tag["fence"]) if tag.get("fence") else None),
        "ADD_PRODUCT": lambda a: action("ADD_PRODUCT", a["title"], data=action(
            "INPUT", a["title"], url("products"), "POST", {}, inputs=product_inputs())),
        "SUBMIT_FORM": lambda a: action("SUBMIT_FORM", a["title"], req.url("%s/form/%s/submit" % (V, a["form"])), "POST",
                                        STORE.forms[a["form"]]["definition"]),
        "INPUT_FETCH": lambda a: action("INPUT_FETCH", a["title"], req.url("%s/form/%s/find" % (V, a["form"])), "POST", {},
                                        inputs=[{"widget": "android.widget.EditText", "properties": [
                                            {"name": "ID", "value": "searchQuery"}, {"name": "HINT", "value": a["hint"]}]}],
                                        actions=[action("CLOSE_POPUP", "Cancel")]),
    }
    acts = [made[a["kind"]](a) for a in c["actions"]]
    kinds = {a["kind"] for a in c["actions"]}
    state = []
    if "FAST_SCAN_ATTENDANCE" in kinds:
        today = stamp(utcnow())[:10]
        seen = ["%s (%s)" % (m["who"], m["at"][11:16]) for m in tag.get("attendance", []) if m["at"].startswith(today)]
        state.append("Checked in today: %s" % (", ".join(seen) or "nobody yet"))
    if "ON_DEMAND" in kinds:
        keys = tag.get("keys")
        state.append("Keys with %s since %s UTC" % (keys["with"], keys["since"]) if keys else "Keys at the front desk")
    if "SET_GEOFENCE" in kinds and tag.get("fence"):
        state.append("Geofence: %(radius)g m around %(lat).4f,%(lng).4f" % tag["fence"])
    out = {"actions": [a for a in acts if a]}
    if state:
        out.update(content="\n".join(([c["content"]] if c.get("content") else []) + state), showContent="true")
    return out

def product_inputs(p=None):
    """The product form (ADD_PRODUCT / EDIT_PRODUCT): name and price, filled in with the product's when editing."""
    return [{"widget": "android.widget.EditText", "properties": [{"name": "ID", "value": key}, {"name": "HINT", "value": hint}]
             + ([{"name": "TEXT", "value": p[field]}] if p else []) + extra}
            for key, field, hint, extra in (("product", "name", "Product name", []),
                                            ("price", "price", "Price", [{"name": "NUMBERTYPE", "value": "DECIMAL"}]))]

def product_card(req, tag, p):
    """A product of a tag: edit it, or pay for it through PayU or Razorpay (their stand-ins answer unpaid)."""
    tid, u, pay = tag["tagId"], req.user, STORE.business["payment"]
    base = req.url("%s/tag/%s/product/%d" % (V, tid, p["id"]))
    txnid = "%s-%d-%d" % (u["usertagid"], p["id"], len(p.get("payments", [])) + 1)
    fields = dict(key=pay["key"], txnid=txnid, amount=p["price"], productinfo=p["name"], firstname=u["displayname"],
                  email=u["email"] or "%s@example.com" % u["usertagid"].lower(), udf1="", udf2="", udf3="", udf4="", udf5="")

    def sha(*parts):
        return hashlib.sha512("|".join(parts).encode()).hexdigest()
    fields.update(hash=sha(*[fields[k] for k in ("key", "txnid", "amount", "productinfo", "firstname", "email", "udf1",
                                               "udf2", "udf3", "udf4", "udf5")] + [""] * 5 + [pay["salt"]]),
                  vas_for_mobile_sdk_hash=sha(pay["key"], "vas_for_mobile_sdk", "default", pay["salt"]),
                  payment_related_details_for_mobile_sdk=sha(pay["key"], "payment_related_details_for_mobile_sdk",
                                                             "default", pay["salt"]),
                  surl=base + "/payment", furl=base + "/payment", phone=u["phone"])
    target = dict(targetActionUrl=base + "/payment", targetMethod="POST", targetJsondata=dumps({"txnid": txnid}))
    tries = len(p.get("payments", []))
    return card(cardType="textcard", cardId=STORE.card_id("product", "%s/%d" % (tid, p["id"])), tagId=tid,
                title=p["name"], subTitle="Price %s" % p["price"], showContent="true",
                content="Not paid" + (", %d payment(s) not made" % tries if tries else ""),
                actions=[action("EDIT_PRODUCT", "Edit product", data=action("INPUT", "Edit product", base, "PUT", {},
                                                                           inputs=product_inputs(p))),
                         action("PAYUBIZ", "Pay with PayU", payData=dumps(fields), **target),
                         action("RAZORPAY", "Pay with Razorpay", data={
                             "amount": int(round(float(p["price"]) * 100)), "currency": "INR", "order_id": txnid,
                             "name": STORE.business["name"], "description": p["name"],
                             "prefill": {"email": fields["email"], "contact": u["phone"]}}, **target)])

def owned_tag(req, tid, verb="change"):
    tag = STORE.tags.get(tid)
    if tag is None:
        raise Fail(0, "No such tag")
    if not may_move(req.user, tag):
        raise Fail(0, "Only the tag's owner can %s it" % verb)
    return tag

def h_product(req, tid, pid=None):
    """ADD_PRODUCT (POST .../products) and EDIT_PRODUCT (.../product/<id>): {"product", "price"} of the tag's product."""
    tag, values = owned_tag(req, tid), flatten(req.body)
    name, price = str(values.get("product") or "").strip(), float(values.get("price") or -1)
    if not name or price < 0:
        raise Fail(0, "A product needs a name and a price")
    products = tag.setdefault("products", [])
    if pid is None:
        p = {"id": max([q["id"] for q in products] + [0]) + 1}
        products.append(p)
    else:
        p = next((q for q in products if q["id"] == int(pid)), None)
        if p is None:
            raise Fail(0, "No such product")
    p.update(name=name, price="%.2f" % price)
    return ok(refresh=True, message="%s costs %s" % (name, p["price"]), product=p)

def h_payment(req, tid, pid):
    """A payment screen's answer for a product (its surl/furl and target action): kept as an attempt. The
    stand-ins never pay, so the product stays unpaid."""
    p = next((q for q in STORE.tags[tid].get("products", []) if q["id"] == int(pid)), None)
    if p is None:
        raise Fail(0, "No such product")
    p.setdefault("payments", []).append({"txnid": str(req.get("txnid") or ""), "by": req.user["usertagid"],
                                         "status": str(req.get("status") or "unpaid"), "at": stamp(utcnow())})
    return ok(refresh=True, paid=False, message="No payment was confirmed for %s" % p["name"])

def h_geofence(req, tid):
    """SET_GEOFENCE: {"geoFences": {"lat", "lng", "radius"}} becomes the tag's fence."""
    tag, fence = owned_tag(req, tid), req.get("geoFences") or {}
    lat, lng, radius = float(fence["lat"]), float(fence["lng"]), float(fence["radius"])
    if not (-90 <= lat <= 90 and -180 <= lng <= 180 and radius > 0):
        raise Fail(0, "No such fence")
    tag["fence"] = {"lat": lat, "lng": lng, "radius": radius}
    return ok(refresh=True, message="Fence of %g m saved" % radius)

def h_attendance(req, tid):
    """FAST_SCAN_ATTENDANCE's target: the scanned badge ("tagIds", a user or a tag) checks in at the tag at "ts"."""
    tag, scanned = STORE.tags.get(tid), str(req.get("tagIds") or "")
    who = STORE.users.get(scanned) or STORE.tags.get(scanned)
    if tag is None or who is None:
        raise Fail(0, "Unknown badge")
    at = stamp(datetime.fromtimestamp(int(req.get("ts") or time.time()), timezone.utc))
    name = who.get("displayname") or who.get("title")
    tag.setdefault("attendance", []).append({"who": name, "at": at, "by": req.user["usertagid"]})
    return ok(message="%s checked in at %s UTC" % (name, at[11:16]))

def h_handover(req, tid, confirm):
    """ON_DEMAND hands out an interaction for the tag's keys; its reply asks for the code sent to the person
    who takes them (otp_verify); the confirmed code hands the keys over."""
    tag = STORE.tags.get(tid)
    if tag is None:
        raise Fail(0, "No such tag")
    if req.method == "GET":
        ask = action("INPUT", "Hand over the keys", req.url(req.path), "POST", {}, inputs=[
            {"widget": "android.widget.EditText", "properties": [{"name": "ID", "value": "to"},
                                                                {"name": "HINT", "value": "Who takes the keys"}]}])
        return page(req, tag["title"], [], data={"ondemand_action": dumps([ask])})
    values = flatten(req.body)
    pending = tag.get("handover")
    if confirm:
        if not pending or pending["until"] < time.time() or str(values.get("otp")) != pending["code"]:
            raise Fail(0, "Wrong code")
        del tag["handover"]
        tag["keys"] = {"with": STORE.users[pending["to"]]["displayname"], "since": stamp(utcnow())[:16]}
        return ok(refresh=True, message="Keys handed to %s" % tag["keys"]["with"])
    text = str(values.get("to") or "").strip().lower()
    to = next((u for u in STORE.users.values() if text and u["phone"] and text in u["displayname"].lower()), None)
    if to is None:
        raise Fail(USER_INVALID, "No one with a phone by that name")
    code = "%04d" % secrets.randbelow(10000)
    tag["handover"] = {"to": to["usertagid"], "code": code, "until": time.time() + 120}
    log("Key handover code for %s: %s" % (to["phone"], code))
    return ok(debug_otp=code, otp_verify={"message": "Enter the code sent to %s" % to["displayname"], "otp_size": "4",
                                          "url": req.url(req.path + "/confirm"), "method": "POST",
                                          "jsondata": dumps({"to": to["usertagid"]})})

def h_form_find(req, form_id):
    """INPUT_FETCH: the form's submissions with a value containing "searchQuery", as a page."""
    form, q = STORE.forms.get(form_id), str(flatten(req.body).get("searchQuery") or "").strip().lower()
    if form is None or not q:
        raise Fail(0, "Nothing to look for")
    found = [i for i, sub in enumerate(form["submissions"]) if any(q in str(v).lower() for v in sub["values"].values())]
    return page(req, "Found", [submission_card(req, form_id, i) for i in reversed(found)], "Matching \"%s\"" % q)

def h_chart(req, tid):
    """HTML_CHARTS: hours booked per day at the tag, as bars."""
    days = {}
    for e in STORE.events:
        if e.get("tag") == tid:
            day = e["start"].strftime("%a %d %b")
            days[day] = days.get(day, 0) + (e["end"] - e["start"]).total_seconds() / 3600
    rows = "".join("<tr><td>%s</td><td><div style='background:#3F51B5;width:%dpx;height:12px'></div></td><td>%g h</td></tr>"
                   % (html.escape(d), int(h * 20), h) for d, h in days.items())
    body = "<html><body><h3>Hours booked</h3><table>%s</table></body></html>" % (rows or "<tr><td>No bookings</td></tr>")
    return 200, "text/html; charset=utf-8", body.encode()


# ---------------------------------------------------------------- routing

PUBLIC, AUTH = False, True
ROUTES = [(re.compile(pattern), fn, auth) for pattern, fn, auth in [
    (V + r"/user/login", h_login, PUBLIC),
    (V + r"/user/login/google", h_login_google, PUBLIC),
    (V + r"/user/login/dummy", h_login_dummy, PUBLIC),
    (V + r"/user/autologin", h_autologin, PUBLIC),
    (V + r"/user/state/([^/]+)", h_state, PUBLIC),
    (V + r"/user/logout", h_logout, PUBLIC),
    (V + r"/user/otp", h_otp, PUBLIC),
    (V + r"/user/otp/verify", h_otp_verify, PUBLIC),
    (V + r"/user/resetpassword", h_reset_password, PUBLIC),
    (r"/user/send_activate_link", h_reset_password, PUBLIC),
    (V + r"/user/signup", h_signup, PUBLIC),
    (r"/(activate_user|register_new_password)/([^/]+)", h_link_page, PUBLIC),
    (V + r"/user/apptoken", h_apptoken, PUBLIC),
    (V + r"/users/passwordinteraction", h_password_interaction, AUTH),
    (V + r"/users/newpassword", h_new_password, AUTH),
    (V + r"/org/([^/]*)/dashboard", h_dashboard, AUTH),
    (V + r"/zvice/dashboard", h_app_dashboard, AUTH),
    (V + r"/zvice/basecard", h_basecard, AUTH),
    (V + r"/zvice/detailscard/([^/]*)", h_detail, AUTH),
    (V + r"/get/card/([^/]*)/([^/]+)", h_get_card, AUTH),
    (V + r"/zvice/(favorites|registered|owned|following|shared)", h_tag_list, AUTH),
    (V + r"/user/proximitytags", h_nearby, AUTH),
    (V + r"/ztag/favourite/([^/]+)", h_favourite, AUTH),
    (V + r"/tag/search", h_search, AUTH),
    (V + r"/tag/autocomplete", h_autocomplete, AUTH),
    (V + r"/user/tasks/get/([^/]*)", h_tasks, AUTH),
    (V + r"/projects", h_projects, AUTH),
    (V + r"/project/([^/]+)/(tasks|table|gantt)", h_project_tasks, AUTH),
    (r"/ganttChart\.html", h_gantt_html, PUBLIC),
    (V + r"/zvice/interaction/([^/]+)", h_customize, AUTH),
    (V + r"/ztag/location/([^/]+)", h_tag_location, AUTH),
    (V + r"/chat/message", h_chat_message, AUTH),
    (V + r"/calendar/([^/]+)", h_calendar, AUTH),
    (V + r"/form/([^/]+)/submit", h_form_submit, AUTH),
    (V + r"/form/([^/]+)/definition", h_form_definition, AUTH),
    (V + r"/form/table/([^/]+)", h_form_table, AUTH),
    (V + r"/tag/([^/]+)/forms", h_form_add, AUTH),
    (V + r"/track/shareurl", h_share_url, AUTH),
    (V + r"/track/([^/]+)", h_track, AUTH),
    (V + r"/entity/track", h_entity_track, AUTH),
    (r"/v1/snapToRoads", h_snap_to_roads, PUBLIC),
    (r"/maps/api/distancematrix/json", h_distance_matrix, PUBLIC),
    (V + r"/image/upload", h_upload, AUTH),
    (V + r"/image/([0-9a-f]+)", h_image, PUBLIC),
    (r"/img/([^/]+)\.png", h_png, PUBLIC),
    (V + r"/tag/([^/]+)/attendance", h_attendance, AUTH),
    (V + r"/tag/([^/]+)/products", h_product, AUTH),
    (V + r"/tag/([^/]+)/product/(\d+)", h_product, AUTH),
    (V + r"/tag/([^/]+)/product/(\d+)/payment", h_payment, AUTH),
    (V + r"/tag/([^/]+)/geofence", h_geofence, AUTH),
    (V + r"/tag/([^/]+)/handover(/confirm)?", h_handover, AUTH),
    (V + r"/form/([^/]+)/find", h_form_find, AUTH),
    (r"/chart/([^/]+)\.html", h_chart, PUBLIC),
    (V + r"/share/([^/]+)", h_short, AUTH),
    (r"/([A-Za-z0-9]+)", h_short, AUTH),
]]


# ---------------------------------------------------------------- businesses, page types and page keys

def all_businesses():
    return [STORE.business] + STORE.more_businesses

def business_of(key):
    """The seed business whose legacy id, tag id or domain is key, or None."""
    return next((b for b in all_businesses() if key and key in (b["legacyId"], b["tagId"], b["domain"])), None)

def businesses_of(u):
    """The businesses a user belongs to, in seed order (the first business when the seed names none)."""
    mine = u.get("businesses") or [STORE.business["legacyId"]] if u else [STORE.business["legacyId"]]
    return [b for b in all_businesses() if b["legacyId"] in mine]

def business_list(u):
    return [{"businessName": b["name"], "businessDomain": b["domain"], "businessTagID": b["tagId"],
             "businessLegacyTagID": b["legacyId"]} for b in businesses_of(u)]

def login_business(req, u):
    """The business chosen at sign-in (business_legacy_id) if the user belongs to it, else the user's first."""
    chosen, mine = business_of(str(req.get("business_legacy_id") or "")), businesses_of(u)
    return chosen if chosen in mine else mine[0]

def business_dashboard(req, b):
    """The dashboard of any seed business: the first one's is dashboard(); another lists its own tags."""
    if b is STORE.business:
        return dashboard(req)
    if b not in businesses_of(req.user):
        raise Fail(0, "You are not a member of %s" % b["name"])
    home = req.url("%s/org/%s/dashboard" % (V, b["legacyId"]))
    out = page(req, b["name"], [tag_card(req, STORE.tags[t]) for t in b["tags"]], b["subtitle"])
    out.update(businesstagid=b["tagId"], businessDomain=b["domain"], orgZviceID=b["legacyId"],
               bgimgurl=img(req, b["image"]), homeurl=home)
    return out

def visible_tags(req):
    """Tags of the user's businesses, and tags that no business lists (searched ones)."""
    listed = {t: b for b in all_businesses() for t in b["tags"]}
    return [t for k, t in STORE.tags.items() if k not in listed or listed[k] in businesses_of(req.user)]

def toolbar_theme(req, b):
    """Header images of the dashboard: the business's tags, a tap opens the tag's cards."""
    return [{"imgUrl": img(req, STORE.tags[t]["image"]), "url": req.url(V + "/zvice/basecard"), "method": "POST",
             "jsonData": dumps({"tagIds": [t]})} for t in b["tags"]]

def page_nav_cards(req):
    return [nav_card(req, "Places", "Every place, one tab each", V + "/places", "places"),
            nav_card(req, "Team", "People of the business", V + "/team", "team"),
            nav_card(req, "Gallery", "Pictures of the places", V + "/gallery", "gallery"),
            nav_card(req, "Overview", "Coming up and open tasks", V + "/overview", "overview"),
            nav_card(req, "Updates", "New form entries and messages", V + "/updates", "updates")]

def h_places(req):
    """Pager (pagetype 2): a page per tag of the business with the tag's cards."""
    return page(req, "Places", [{"title": STORE.tags[t]["title"], "elements": [tag_card(req, STORE.tags[t])]
                                 + tag_cards(req, STORE.tags[t])} for t in STORE.business["tags"]],
                STORE.business["name"], pagetype=2)

def members(b):
    return [u for u in STORE.users.values() if not u.get("guest") and b in businesses_of(u)]

def h_team(req):
    """Collapsing-toolbar list (pagetype 5) of the business's people; a tap offers ways to reach them."""
    b = STORE.business
    return page(req, "Team", [dict(user_card(req, u), ctUrl=req.url("%s/user/%s/contact" % (V, u["usertagid"])))
                              for u in members(b)], "%d people" % len(members(b)), pagetype=5)

def h_contact(req, usertag):
    """ondemand_action with every way to reach the user (a chooser when there are several)."""
    u = STORE.users.get(usertag)
    if u is None:
        raise Fail(0, "No such user")
    ways = [action("MESSAGE", "Message %s" % u["displayname"], data={"emailto": u["email"] or u["phone"],
                                                                     "nameto": u["displayname"]},
                   icon="ic_action_contact_phone")]
    if u["phone"]:
        ways.append(action("NATIVE", "Call %s" % u["phone"], data={"telephone": u["phone"]},
                           actionNative="android.intent.action.DIAL", icon="ic_action_call"))
    if u["email"]:
        ways.append(action("NATIVE", "Mail %s" % u["email"], data={"email": u["email"], "emailIds": [u["email"]]},
                           actionNative="android.intent.action.SENDTO", icon="ic_action_email"))
    return ok(data={"ondemand_action": ways})

def h_gallery(req):
    """Grid (pagetype 6, three columns): every picture of the business's tags and their cards."""
    cards = []
    for t in STORE.business["tags"]:
        tag = STORE.tags[t]
        pics = [(tag["image"], tag["title"])] + [(name, (c.get("captions") or [c["title"]] * 9)[i])
                                                   for c in tag.get("cards", []) for i, name in enumerate(
                                                       c.get("images") or ([c["image"]] if c.get("image") else []))]
        cards += [card(cardType="imagecard", cardId=STORE.card_id("picture", name), tagId=t, title=caption,
                       subTitle=tag["title"], imageUrls=[img(req, name)], imageThumbsUrls=[img(req, name)],
                       ctUrl=req.url(V + "/zvice/detailscard/" + t), ctMethod="GET", ctJsonData="")
                  for name, caption in pics]
    return page(req, "Gallery", cards, "%d pictures" % len(cards), pagetype=6, numcolumns=3)

def h_overview(req):
    """Home-screen pager (pagetype 9): the events to come and the user's open tasks."""
    now = utcnow()
    events = [event_card(req, e, True) for e in sorted(STORE.events, key=lambda e: e["start"]) if e["end"] >= now]
    tasks = [task_card(req, p, t) for p, t in STORE.tasks() if t["assignee"] == req.user["usertagid"]
             and t["status"] not in ("Completed", "Locked", "Skipped")]
    return page(req, "Overview", [{"title": "Coming up", "elements": events}, {"title": "Open tasks", "elements": tasks}],
                req.user["displayname"], pagetype=9)

def updates(req):
    """(key, card) of what the user may not have seen: form entries, others' comments, chat messages to the user."""
    out = [("sub/%s/%d" % (f, i), submission_card(req, f, i)) for f, form in STORE.forms.items()
           for i in range(len(form["submissions"]))]
    out += [("comment/%d/%d" % (cid, i), comment_card(req, cid, i, cm)) for cid, cms in STORE.comments.items()
            for i, cm in enumerate(cms) if cm["by"] != req.user["usertagid"]]
    for m in STORE.messages.get(req.user["usertagid"], []):
        out.append(("msg/" + m["messageid"], card(cardType="textcard", cardId=STORE.card_id("msg", m["messageid"]),
                                                  title=m["chatroomname"], subTitle=m["ts"], content=m["msg"],
                                                  showContent="true")))
    return out

def h_updates(req):
    """Notifications pager grid (pagetype 12): unread and all updates; opening one marks it read."""
    seen = STORE.read.setdefault(req.user["usertagid"], set())
    cards = [dict(c, ctUrl=req.url("%s/update/%s" % (V, quote(k, safe=""))), ctMethod="GET", ctJsonData="")
             for k, c in reversed(updates(req))]
    new = [c for (k, _), c in zip(reversed(updates(req)), cards) if k not in seen]
    return page(req, "Updates", [{"title": "New (%d)" % len(new), "elements": new}, {"title": "All", "elements": cards}],
                "%d new" % len(new), pagetype=12, numcolumns=2)

def h_update(req, key):
    key = unquote(key)
    found = [c for k, c in updates(req) if k == key]
    if not found:
        raise Fail(0, "No such update")
    STORE.read.setdefault(req.user["usertagid"], set()).add(key)
    return page(req, found[0].get("title", ""), found)

def comment_card(req, cid, i, cm):
    who = STORE.users.get(cm["by"], {}).get("displayname", cm["by"])
    return card(cardType="chatcard", cardId=STORE.card_id("comment", "%s/%d" % (cid, i)), title=who,
                subTitle=cm["at"], content=cm["text"], showContent="true")

def comments_action(req, c):
    """The FETCH action of a seed card that has comments: its chat page."""
    n = len(STORE.comments.get(c["id"], []))
    return action("FETCH", "Comments (%d)" % n, req.url("%s/card/%d/comments" % (V, c["id"])), icon="ic_action_chat")

def h_comments(req, cid):
    """Card chat (pagetype 11): a card's comments, oldest first; POST {"comment": text} adds one."""
    cid = int(cid)
    if cid not in STORE.comments:
        raise Fail(0, "This card takes no comments")
    if req.method == "POST":
        text = str(flatten(req.body).get("comment") or "").strip()
        if not text:
            raise Fail(0, "The comment is empty")
        STORE.comments[cid].append({"by": req.user["usertagid"], "text": text, "at": stamp(utcnow())})
        return ok(refresh=True, message="Comment added")
    tag, c = STORE.seed_cards[cid]
    add = action("INPUT", "Add comment", req.url("%s/card/%d/comments" % (V, cid)), "POST", {"cardId": cid},
                 icon="ic_action_chat", inputs=[{"widget": "android.widget.EditText", "properties": [
                     {"name": "ID", "value": "comment"}, {"name": "HINT", "value": "Your comment"}]}])
    return page(req, c["title"], [comment_card(req, cid, i, cm) for i, cm in enumerate(STORE.comments[cid])],
                "Comments", pagetype=11, pageParentCardId=str(cid), data={"actions": [add]})

def next_page_of(req, cards, size=8):
    """The first `size` cards after ?start=N and, when more are left, a nextcard for the rest."""
    start = int(req.query.get("start") or 0)
    rest = dict(req.query, start=start + size)
    more = card(cardType="nextcard", cardId=STORE.card_id("next", "%s/%d" % (req.path, start + size)),
                title="More", url=req.url(req.path) + "?" + "&".join("%s=%s" % (k, quote(str(v))) for k, v in rest.items()),
                method=req.method, jsonData=dumps(req.body))
    return cards[start:start + size] + ([more] if len(cards) > start + size else [])

def hours_of(c):
    """The estimate of a task card in hours (a day is 8), else None."""
    kind, key = STORE.by_id.get(c.get("cardId"), (None, None))
    t = next((t for _, t in STORE.tasks() if kind == "task" and t["taskId"] == key), None)
    m = re.fullmatch(r"(\d+)([dh])", (t or {}).get("estimate") or "")
    return int(m.group(1)) * (8 if m.group(2) == "d" else 1) if m else None

def more_filters(req, cards, f):
    """Radio (one place) and Range (task estimate in hours) sections of a searchAndFilter."""
    tags = sorted({c["tagId"] for c in cards if c.get("tagId") in STORE.tags})
    out = [{"key": "tagId", "label": "Place", "filterElements": [
        {"elementId": 100 + i, "elementLabel": STORE.tags[t]["title"], "type": "Radio", "value": t,
         "select": t in (f.get("tagId") or ())} for i, t in enumerate(tags)]}] if tags else []
    hours = [h for h in map(hours_of, cards) if h is not None]
    if hours:
        chosen = f.get("hours") if isinstance(f.get("hours"), dict) else {}
        out.append({"key": "hours", "label": "Estimate (hours)", "filterElements": [
            {"elementId": 200, "elementLabel": "Hours", "type": "Range", "value": "hours", "min": 0, "max": max(hours),
             "minLbl": "0 h", "maxLbl": "%d h" % max(hours), "select": bool(chosen),
             "currMinVal": chosen.get("min"), "currMaxVal": chosen.get("max")}]})
    return out

def passes(c, key, wanted):
    """A card against one fns_filter section: a list of values, or {"min", "max"} for the hours range."""
    if isinstance(wanted, dict):
        h = hours_of(c)
        return h is not None and float(wanted.get("min") or 0) <= h <= float(wanted.get("max") or h)
    return c.get(key) in wanted

def day_view_actions(req, key):
    """calendarDayViewActions: holding an empty slot of the day view books it (one action, run at once)."""
    return {"message": "Hold an empty slot to book it", "actions": [action(
        "FETCH", "Book this slot", req.url("%s/calendar/%s/book" % (V, key)), "POST", {}, icon="ic_action_event",
        longPressSendDateTime=True)]}

def h_book(req, key):
    """A slot held in the day view (longPressDateTime, taken as UTC) becomes an hour's event;
    the reply's single ondemand_action opens it at once."""
    b = STORE.business
    if key not in STORE.tags and key not in (b["legacyId"], b["tagId"]):
        raise Fail(0, "No such calendar")
    start = datetime.strptime(str(req.query.get("longPressDateTime") or ""), "%Y-%m-%d %H:%M:%S").replace(tzinfo=timezone.utc)
    busy = [e for e in STORE.events if e.get("tag") in (key, None) or key not in STORE.tags]
    if any(e["start"] < start + timedelta(hours=1) and start < e["end"] for e in busy):
        raise Fail(0, "This slot is taken")
    ev = {"EventID": max(e["EventID"] for e in STORE.events) + 1, "Title": "Booked by %s" % req.user["displayname"],
          "Location": STORE.tags[key]["title"] if key in STORE.tags else b["name"], "Description": "Booked in the app",
          "Color": "#795548", "start": start, "end": start + timedelta(hours=1), "tag": key if key in STORE.tags else None}
    STORE.events.append(ev)
    return ok(message="Booked", data={"ondemand_action": [
        action("FETCH", "Open booking", card_url(req, STORE.card_id("event", ev["EventID"])))]})


PAGE_ROUTES = [
    (V + r"/places", h_places, AUTH),
    (V + r"/team", h_team, AUTH),
    (V + r"/user/([^/]+)/contact", h_contact, AUTH),
    (V + r"/gallery", h_gallery, AUTH),
    (V + r"/overview", h_overview, AUTH),
    (V + r"/updates", h_updates, AUTH),
    (V + r"/update/([^/]+)", h_update, AUTH),
    (V + r"/card/([0-9]+)/comments", h_comments, AUTH),
    (V + r"/calendar/([^/]+)/book", h_book, AUTH),
]
_at = next(i for i, r in enumerate(ROUTES) if r[1] is h_short)  # before the catch-all short links
ROUTES[_at:_at] = [(re.compile(pattern), fn, auth) for pattern, fn, auth in PAGE_ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StubServer/1"

    def read_body(self):
        """The body on any method (the app sends one with GET too)."""
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def handle_any(self):
        parts = urlsplit(self.path)
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        req = Req(self.command, parts.path, parts.query, self.read_body(), self.headers, base)
        status, ctype, payload = 404, "application/json", {"error": True, "errorCode": 0, "message": "Not found"}
        for pattern, fn, auth in ROUTES:
            m = pattern.fullmatch(parts.path)
            if not m:
                continue
            status = 200
            try:
                with STORE.lock:
                    req.user = STORE.users.get(STORE.tokens.get(self.headers.get("X-Login-Token") or ""))
                    if auth and req.user is None:
                        raise Fail(INVALID_LOGIN_TOKEN, "Please sign in again")
                    result = fn(req, *m.groups())
                status, ctype, payload = result if isinstance(result, tuple) else (200, ctype, result)
            except Fail as f:
                status, payload = f.status, {"error": True, "errorCode": f.code, "message": f.message}
            except (ValueError, TypeError, KeyError, AttributeError) as e:  # malformed request data
                status, payload = 400, {"error": True, "errorCode": 0, "message": "Bad request: %s" % e}
            break
        data = payload if isinstance(payload, bytes) else dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8" if ctype == "application/json" else ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))


def main():
    global STORE
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8585)
    ap.add_argument("--seed", default=SEED)
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        STORE = Store(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    log("stub server on http://%s:%d" % (args.host, args.port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
