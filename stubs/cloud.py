#!/usr/bin/python3
"""Stand-in for the cloud the program reaches through Config.urlCloud (CloudManager), on 127.0.0.1.

GET  /versions[?serie=..&firmware=..] -> {"programme": <build number>, "firmware": "<version>"},
     read from the data file at each request (default: cloud.json beside this script).
POST /activation {"serie", "cle"}      -> {"active": false}: activation is always refused.
POST /jdd {"serie", "texte"}           -> the line "<serie> <texte>" is appended to the jdd file.
Every request is printed. Start: /usr/bin/python3 stubs/cloud.py [--port 0] [--data F] [--jdd F];
it prints "port <n>" once it listens; urlCloud is then http://127.0.0.1:<n>.
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

p = argparse.ArgumentParser()
p.add_argument("--port", type=int, default=8765)
p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "cloud.json"))
p.add_argument("--jdd", default="jdd.txt")
args = p.parse_args()


class Cloud(BaseHTTPRequestHandler):
    def answer(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.split("?")[0] != "/versions":
            return self.answer({}, 404)
        with open(args.data) as f:
            self.answer(json.load(f))

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print("  corps", req, flush=True)
        if self.path == "/activation":
            self.answer({"active": False})
        elif self.path == "/jdd":
            with open(args.jdd, "a") as f:
                f.write("%s %s\n" % (req.get("serie"), req.get("texte")))
            self.answer({})
        else:
            self.answer({}, 404)

    def log_message(self, fmt, *a):
        print(fmt % a, flush=True)


server = HTTPServer(("127.0.0.1", args.port), Cloud)
print("port", server.server_address[1], flush=True)
server.serve_forever()
