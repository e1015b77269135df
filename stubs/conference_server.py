#!/usr/bin/env python3
"""Stand-in for the conference server (the real one is outside code and can't
be had), used by the tests and the README's run command.

Serves JSON-RPC (gameSubmit, getGameLeaderboard, searchGameLeaderboard,
downloadDeltaDB) on POST to any path, and a gzipped SQLite database on
POST /downloadDB, from the data in conference_data.json next to this file.

Run: python3 stubs/conference_server.py [port]   (default 8080, 0 = any free
port). Listens on 127.0.0.1 and prints the port it got as the first line of
stdout.
"""
import gzip
import json
import os
import sqlite3
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "conference_data.json")
with open(DATA_PATH) as f:
    DATA = json.load(f)
POINTS = DATA["actionPoints"]
TABLES = DATA["tables"]
ATTENDEES = {row["attendeeId"]: row for row in TABLES["Attendees"]}

lock = threading.Lock()
earned = {}  # (attendeeId, gameCode) -> points


def game_submit(token, attendee_id, action_code, game_code, context_name):
    if attendee_id not in ATTENDEES:
        return {"isError": "Unknown attendee: %s" % attendee_id}
    if action_code not in POINTS:
        return {"isError": "Unknown action: %s" % action_code}
    with lock:
        if (attendee_id, game_code) in earned:
            return {"headerNote": "Already counted", "text": "You earned 0 points."}
        earned[(attendee_id, game_code)] = POINTS[action_code]
    return {"headerNote": "Congratulations!",
            "text": "You earned %d points." % POINTS[action_code]}


def leaderboard(attendee_id, text=None):
    if attendee_id not in ATTENDEES:
        return {"isError": "Unknown attendee: %s" % attendee_id}
    with lock:
        scores = {}
        for (aid, _), pts in earned.items():
            scores[aid] = scores.get(aid, 0) + pts
    active = [a for a in TABLES["Attendees"] if a["qmActive"] == 1]
    all_scores = [scores.get(a["attendeeId"], 0) for a in active]

    def rank(score):
        return 1 + sum(1 for s in all_scores if s > score)

    entries = []
    for a in active:
        score = scores.get(a["attendeeId"], 0)
        entries.append({"attendeeId": a["attendeeId"], "firstName": a["firstName"],
                        "lastName": a["lastName"], "totalGameScore": score,
                        "rank": rank(score)})
    entries.sort(key=lambda e: (-e["totalGameScore"], e["lastName"], e["firstName"]))
    if text is not None:
        t = text.lower()
        entries = [e for e in entries
                   if t in e["firstName"].lower() or t in e["lastName"].lower()]
    my_score = scores.get(attendee_id, 0)
    return {"myScore": my_score, "myRank": rank(my_score), "leaderboard": entries}


def get_game_leaderboard(token, attendee_id, *rest):
    return leaderboard(attendee_id)


def search_game_leaderboard(token, attendee_id, text, *rest):
    return leaderboard(attendee_id, text or "")


def download_delta_db(context_name, last_update):
    last = float(last_update) if last_update not in (None, "") else 0
    result = {}
    for name, rows in TABLES.items():
        new = [{k: v for k, v in r.items() if k != "vintage"}
               for r in rows if r["vintage"] > last]
        if new:
            result[name] = new
    result["vintage"] = max(r["vintage"] for rows in TABLES.values() for r in rows)
    return result


METHODS = {
    "gameSubmit": game_submit,
    "getGameLeaderboard": get_game_leaderboard,
    "searchGameLeaderboard": search_game_leaderboard,
    "downloadDeltaDB": download_delta_db,
}


def build_db():
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "conference.db")
        db = sqlite3.connect(path)
        for name, rows in TABLES.items():
            cols = []
            for r in rows:
                for k in r:
                    if k not in ("vintage", "qmActive", "_id") and k not in cols:
                        cols.append(k)
            db.execute("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                       "qmActive INTEGER DEFAULT 1%s)"
                       % (name, "".join(", %s TEXT" % c for c in cols)))
            all_cols = ["qmActive"] + cols
            sql = "INSERT INTO %s (%s) VALUES (%s)" % (
                name, ", ".join(all_cols), ", ".join("?" * len(all_cols)))
            for r in rows:
                db.execute(sql, [r.get(c) for c in all_cols])
        db.commit()
        db.close()
        with open(path, "rb") as f:
            return f.read()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send(self, body, content_type, extra=None):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path == "/downloadDB":
            self.send(gzip.compress(build_db()), "application/octet-stream",
                      {"Content-Encoding": "gzip"})
            return
        try:
            req = json.loads(body)
        except ValueError:
            reply = {"id": None, "error": {"message": "Parse error"}}
        else:
            method = METHODS.get(req.get("method"))
            if method is None:
                reply = {"id": req.get("id"),
                         "error": {"message": "Unknown method: %s" % req.get("method")}}
            else:
                reply = {"id": req.get("id"), "result": method(*req.get("params", []))}
        self.send(json.dumps(reply).encode(), "application/json")

    def do_GET(self):
        self.send_error(404)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
