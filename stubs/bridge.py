#!/usr/bin/env python3
"""Stand-in for the Hermes bridge (its speech recognition and agent are a server that can't be had here).

Serves the bridge protocol on 127.0.0.1 with the standard library only. It checks the bearer token
(401 otherwise), measures the speech in each WAV it gets (20 ms frames whose RMS reaches 500) and
answers from that measurement: an empty transcript when there is none. It keeps one conversation
(id, turn count, name), appends /log bodies to a file, and serves /events (server-sent events,
resumed after Last-Event-ID) plus POST /push, which queues an event for the listeners. As a real
bridge has the transcript before its agent answers, the agent's turn on /voice starts once the open
event streams have been sent its "heard" event (or after 2 s) and takes 0.2 s, so the phone has
handled the event when the reply comes.

    python3 stubs/bridge.py --port 0 --token secret [--log-file FILE]
Prints "port N" (0 picks a free one) and "log FILE" once it is serving.
"""
import argparse, json, math, os, struct, sys, tempfile, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

events = []  # (id, json text)
cond = threading.Condition()
streams = {}  # open /events streams: handler -> id of the last event written to it
conversation = {"id": "", "turns": 0, "name": ""}


def push(event):
    with cond:
        events.append((len(events) + 1, json.dumps(event)))
        cond.notify_all()
        return len(events)


def speech_seconds(wav):
    """Seconds of 20 ms frames loud enough to be speech, in a mono 16-bit PCM WAV."""
    if len(wav) < 44 or wav[:4] != b"RIFF" or wav[8:12] != b"WAVE":
        raise ValueError("not a RIFF/WAVE file")
    pos, rate, data = 12, 16000, b""
    while pos + 8 <= len(wav):
        kind, size = wav[pos:pos + 4], struct.unpack("<I", wav[pos + 4:pos + 8])[0]
        if kind == b"fmt ":
            rate = struct.unpack("<I", wav[pos + 12:pos + 16])[0]
        elif kind == b"data":
            data = wav[pos + 8:pos + 8 + size]
        pos += 8 + size
    samples = struct.unpack("<%dh" % (len(data) // 2), data[:len(data) // 2 * 2])
    frame = max(1, rate // 50)
    loud = 0
    for i in range(0, len(samples) - frame + 1, frame):
        chunk = samples[i:i + frame]
        if math.sqrt(sum(s * s for s in chunk) / frame) >= 500:
            loud += 1
    return loud * frame / rate


def heard(wav):
    secs = speech_seconds(wav)
    return "" if secs < 0.1 else "[%.1f seconds of speech]" % secs


def turn(transcript):
    if not transcript:
        return {"wake": False, "transcript": "", "query": "", "reply": "", "stt_ms": 1, "agent_ms": 0}
    if not conversation["id"]:
        conversation.update(id="standin-" + uuid.uuid4().hex[:12], name="Stand-in conversation")
    conversation["turns"] += 1
    reply = "I got %s. This is the stand-in bridge: it measures speech but has no recognition and no agent. Turn %d." % (
        transcript, conversation["turns"])
    return {"wake": True, "transcript": transcript, "query": transcript, "reply": reply, "stt_ms": 1,
            "agent_ms": 1, "route": "standin", "session_id": conversation["id"],
            "conversation_turns": conversation["turns"], "session_name": conversation["name"]}


class Bridge(BaseHTTPRequestHandler):
    token = ""
    log_file = ""

    def log_message(self, fmt, *args):
        sys.stderr.write("bridge: " + (fmt % args) + "\n")

    def reply(self, code, body, kind="application/json"):
        data = (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorised(self):
        if self.headers.get("Authorization") == "Bearer " + self.token:
            return True
        self.reply(401, "unauthorized: wrong or missing token", "text/plain")
        return False

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.authorised():
            return
        path = urlparse(self.path).path
        try:
            if path in ("/voice", "/wake", "/ask"):
                transcript = heard(body)
                if path == "/voice" and transcript:
                    push({"type": "heard", "text": transcript})
                    sent = push({"type": "progress", "text": "stand-in: measured " + transcript})
                    with cond:
                        cond.wait_for(lambda: all(last >= sent for last in streams.values()), 2)
                    time.sleep(0.2)
                self.reply(200, turn(transcript))
            elif path == "/text":
                self.reply(200, turn(json.loads(body)["text"].strip()))
            elif path == "/partial":
                self.reply(200, {"text": heard(body)})
            elif path == "/log":
                with open(self.log_file, "ab") as f:
                    f.write(body + b"\n")
                self.reply(200, {"ok": True})
            elif path == "/push":
                self.reply(200, {"id": push(json.loads(body))})
            else:
                self.reply(404, "no such endpoint", "text/plain")
        except (ValueError, KeyError) as e:
            self.reply(400, "bad request: %s" % e, "text/plain")

    def do_GET(self):
        if not self.authorised():
            return
        if urlparse(self.path).path != "/events":
            return self.reply(404, "no such endpoint", "text/plain")
        last = int(self.headers.get("Last-Event-ID") or 0)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        with cond:
            streams[self] = last
        try:
            while True:
                with cond:
                    cond.wait_for(lambda: len(events) > last, 15)
                    fresh = events[last:]
                out = "".join("id: %d\ndata: %s\n\n" % e for e in fresh) or ": ping\n\n"
                self.wfile.write(out.encode())
                self.wfile.flush()
                last += len(fresh)
                with cond:
                    streams[self] = last
                    cond.notify_all()
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with cond:
                del streams[self]
                cond.notify_all()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Hermes bridge")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--token", required=True)
    ap.add_argument("--log-file", default=os.path.join(tempfile.gettempdir(), "hermes-bridge-log.txt"))
    a = ap.parse_args()
    Bridge.token, Bridge.log_file = a.token, a.log_file
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Bridge)
    server.daemon_threads = True
    print("port %d" % server.server_address[1])
    print("log %s" % a.log_file, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
