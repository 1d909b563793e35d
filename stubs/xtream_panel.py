"""Stand-in of an Xtream-style IPTV panel for local runs of the app.

It answers player_api.php, xmltv.php, ovpn.php, the speed test (GET /) and the stream paths from a
small JSON data file, checking user and password as a panel does. It serves no real video: a stream
path only returns a few MPEG-TS null packets so that the request itself succeeds.

EPG and catch-up times in the data file are minute offsets from the start of the current UTC hour,
so the sample never goes stale and stays the same within an hour (the app caches short EPG).

    python3 stubs/xtream_panel.py --port 8080 [--data stubs/panel-data.json]
"""
import argparse
import base64
import datetime
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

DATA = {}
BAD_LOGIN = {"user_info": {"auth": 0, "message": "Invalid username or password"}}
# Three 188-byte MPEG-TS null packets (PID 0x1FFF): valid TS that carries nothing.
TS_BODY = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 3
STREAM_PATH = re.compile(r"^/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)$")
TIMESHIFT_PATH = re.compile(r"^/timeshift/([^/]+)/([^/]+)/(\d+)/([^/]+)/(\d+)\.(\w+)$")


def account(user, password):
    return next((a for a in DATA["accounts"]
                 if user is not None and a["username"] == user and a["password"] == password), None)


def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def hour_base():
    return int(time.time()) // 3600 * 3600


def timed(items, base):
    """Turns minute offsets into Unix seconds, keeping the other fields."""
    return [dict(p, start=base + p["start"] * 60, stop=base + p["stop"] * 60) for p in items]


def fmt(ts, pattern):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime(pattern)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def xml_escape(text):
    return (str(text).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace('"', "&quot;"))


def categories(key):
    return [{"category_id": str(c["category_id"]), "category_name": c["category_name"], "parent_id": 0}
            for c in DATA[key]]


def listing(key, category_id, extra):
    out = []
    for num, item in enumerate(DATA[key], 1):
        if category_id is not None and str(item["category_id"]) != category_id:
            continue
        row = {k: v for k, v in item.items() if k != "episodes"}
        row.update(extra, num=num, category_id=str(item["category_id"]))
        out.append(row)
    return out


def live(stream_id):
    return next((s for s in DATA["live_streams"] if s["stream_id"] == stream_id), None)


def episodes():
    return [e for s in DATA["series"] for e in s.get("episodes", [])]


def series_info(series_id):
    s = next((s for s in DATA["series"] if s["series_id"] == series_id), None)
    if s is None:
        return None
    info = {k: s[k] for k in ("name", "cover", "plot", "cast", "director", "genre", "rating")}
    info["category_id"] = str(s["category_id"])
    by_season = {}
    for e in s.get("episodes", []):
        by_season.setdefault(str(e["season"]), []).append(e)
    seasons = [{"season_number": int(n), "name": "Season %s" % n} for n in sorted(by_season, key=int)]
    return {"info": info, "seasons": seasons, "episodes": by_season}


def short_epg(stream_id, limit):
    channel = live(stream_id)
    now = int(time.time())
    progs = timed(DATA["epg"].get(channel["epg_channel_id"], []), hour_base()) if channel else []
    progs = sorted((p for p in progs if p["stop"] > now), key=lambda p: p["start"])
    if limit is not None:
        progs = progs[:max(limit, 0)]
    return {"epg_listings": [{
        # The id only has to be stable while the hour lasts, which start time and channel give.
        "id": "%d%d" % (stream_id, p["start"]), "epg_id": channel["epg_channel_id"],
        "title": b64(p["title"]), "description": b64(p.get("description", "")),
        "start": fmt(p["start"], "%Y-%m-%d %H:%M:%S"), "end": fmt(p["stop"], "%Y-%m-%d %H:%M:%S"),
        "start_timestamp": str(p["start"]), "stop_timestamp": str(p["stop"]),
    } for p in progs]}


def catchup_table(stream_id, start, end):
    channel = live(stream_id)
    if not channel or not channel.get("tv_archive"):
        return {"epg_listings": []}
    progs = timed(DATA["catchup"].get(str(stream_id), []), hour_base())
    start = float("-inf") if start is None else start
    end = float("inf") if end is None else end
    return {"epg_listings": [
        {"title": p["title"], "start": str(p["start"]), "stop": str(p["stop"]), "has_archive": 1}
        for p in sorted(progs, key=lambda p: p["start"]) if p["start"] < end and p["stop"] > start]}


def xmltv():
    base = hour_base()
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    for s in DATA["live_streams"]:
        if s.get("epg_channel_id"):
            lines.append('  <channel id="%s"><display-name>%s</display-name></channel>'
                         % (xml_escape(s["epg_channel_id"]), xml_escape(s["name"])))
    for channel_id, items in DATA["epg"].items():
        for p in timed(items, base):
            lines.append('  <programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s</desc></programme>'
                         % (fmt(p["start"], "%Y%m%d%H%M%S +0000"), fmt(p["stop"], "%Y%m%d%H%M%S +0000"),
                            xml_escape(channel_id), xml_escape(p["title"]), xml_escape(p.get("description", ""))))
    lines.append("</tv>")
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # one line per request is printed by reply() instead

    def reply(self, status, body, ctype="application/json", shown_path=""):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
            ctype += "; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print("%s %s %d" % (self.command, shown_path, status), flush=True)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        # The log never shows the password, neither from the query nor from a stream path.
        shown = path + ("?" + urlencode({k: v for k, v in q.items() if k != "password"}) if q else "")
        m = STREAM_PATH.match(path) or TIMESHIFT_PATH.match(path)
        if m:
            shown = re.sub(r"^(/\w+/[^/]+/)[^/]+", r"\1***", path)
            return self.stream(m, shown)
        if path == "/":
            return self.reply(200, "ok", "text/plain", shown)
        if path not in ("/player_api.php", "/xmltv.php", "/ovpn.php"):
            return self.reply(404, {"error": "not found"}, shown_path=shown)
        acc = account(q.get("username"), q.get("password"))
        if acc is None:
            # A panel answers a failed login with 200 and auth 0; everything else gets 401.
            no_action = path == "/player_api.php" and not q.get("action")
            return self.reply(200 if no_action else 401, BAD_LOGIN, shown_path=shown)
        if path == "/xmltv.php":
            return self.reply(200, xmltv(), "application/xml", shown)
        if path == "/ovpn.php":
            if not acc.get("ovpn"):
                return self.reply(404, "no ovpn profile for this account\n", "text/plain", shown)
            return self.reply(200, acc["ovpn"], "text/plain", shown)
        status, body = self.player_api(acc, q)
        self.reply(status, body, shown_path=shown)

    def player_api(self, acc, q):
        action = q.get("action")
        cat = q.get("category_id")
        if not action:
            exp = acc.get("exp_date")
            host = (self.headers.get("Host") or "127.0.0.1").rsplit(":", 1)[0]
            return 200, {
                "user_info": {
                    "username": acc["username"], "password": acc["password"], "auth": 1,
                    "status": acc["status"], "exp_date": str(exp) if exp else None,
                    "max_connections": str(acc["max_connections"]), "active_cons": "0",
                    "allowed_output_formats": ["ts", "m3u8"],
                },
                "server_info": {
                    "url": host, "port": str(self.server.server_address[1]), "https_port": None,
                    "server_protocol": "http", "timezone": "UTC", "timestamp_now": int(time.time()),
                },
            }
        if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            return 200, categories(action[4:])
        if action == "get_live_streams":
            return 200, listing("live_streams", cat, {"stream_type": "live"})
        if action == "get_vod_streams":
            return 200, listing("vod_streams", cat, {"stream_type": "movie"})
        if action == "get_series":
            return 200, listing("series", cat, {})
        if action == "get_series_info":
            info = series_info(to_int(q.get("series_id")))
            return (200, info) if info else (404, {"error": "series not found"})
        if action == "get_short_epg":
            return 200, short_epg(to_int(q.get("stream_id")), to_int(q.get("limit")))
        if action == "get_catchup_table":
            return 200, catchup_table(to_int(q.get("stream_id")), to_int(q.get("start")), to_int(q.get("end")))
        return 200, []

    def stream(self, m, shown):
        if m.re is TIMESHIFT_PATH:
            user, password, _, _, sid, ext = m.groups()
            channel = live(int(sid))
            found = channel is not None and bool(channel.get("tv_archive"))
        else:
            kind, user, password, sid, ext = m.groups()
            items = {"live": DATA["live_streams"], "movie": DATA["vod_streams"]}.get(kind)
            ids = [s["stream_id"] for s in items] if items else [e["id"] for e in episodes()]
            found = int(sid) in ids
        if account(user, password) is None:
            return self.reply(401, BAD_LOGIN, shown_path=shown)
        if not found:
            return self.reply(404, {"error": "stream not found"}, shown_path=shown)
        self.reply(200, TS_BODY, "video/mp2t" if ext == "ts" else "video/mp4", shown)


def main():
    parser = argparse.ArgumentParser(description="Xtream-style panel stand-in (no real video).")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel-data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("xtream panel stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
