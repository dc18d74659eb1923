#!/usr/bin/env python3
"""Stand-in for the sensor board: a white light, a UV light and an RGB sensor with scaling.
Serves the board's commands over a pseudo-terminal linked at a path, and over HTTP on 127.0.0.1.
Each reading is computed from the levels and scaling set so far, over a sample with its own
reflectance and UV response per channel (in percent).
Usage: python3 stubs/board.py [http_port=8080] [tty_link=/tmp/ttyBOARD]"""
import http.server, json, os, pty, sys, threading, tty, urllib.parse

REFLECTANCE = (80, 50, 20)
UV_RESPONSE = (10, 30, 60)
state = {"white": 0, "uv": 0, "scaling": 100}


def rgb():
    return [(state["white"] * f + state["uv"] * u) * state["scaling"] // 10000
            for f, u in zip(REFLECTANCE, UV_RESPONSE)]


def serial_command(line):
    words = line.split()
    if words == ["GET", "RGB"]:
        return "[%d,%d,%d]" % tuple(rgb())
    if len(words) >= 3 and words[0] == "SET" and words[1] in ("WHITE", "UV", "SCAL"):
        key = {"WHITE": "white", "UV": "uv", "SCAL": "scaling"}[words[1]]
        if words[2] == "OFF" and key != "scaling":
            state[key] = 0
        else:
            state[key] = int(words[-1])
        return "OK"
    return "ERR"


def serve_serial(master):
    pending = b""
    while True:
        pending += os.read(master, 1024)
        while b"\n" in pending:
            line, pending = pending.split(b"\n", 1)
            try:
                reply = serial_command(line.decode().strip())
            except ValueError:
                reply = "ERR"
            os.write(master, (reply + "\n").encode())


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        keys = {"/setWhite": "white", "/setUV": "uv", "/setScal": "scaling"}
        try:
            if url.path == "/getRGB":
                r, g, b = rgb()
                body = json.dumps({"value": {"R": r, "G": g, "B": b}})
            elif url.path in keys:
                key = keys[url.path]
                if key != "scaling" and query.get("state") == "off":
                    state[key] = 0
                else:
                    state[key] = int(query["level" if key != "scaling" else "scaling"])
                body = "OK"
            else:
                return self.send_error(404)
        except (KeyError, ValueError):
            return self.send_error(400)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body.encode())

    def log_message(self, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    link = sys.argv[2] if len(sys.argv) > 2 else "/tmp/ttyBOARD"
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    threading.Thread(target=serve_serial, args=(master,), daemon=True).start()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("board ready: serial at %s, HTTP at 127.0.0.1:%d" % (link, port), flush=True)
    server.serve_forever()


main()
