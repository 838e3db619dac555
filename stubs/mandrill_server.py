# Stand-in for the Mandrill API (templates/render.json and messages/send.json), for local runs and
# tests: it renders templates from stubs/templates/ and records sent messages in an outbox file.
import argparse, json, os, re, secrets
from http.server import BaseHTTPRequestHandler, HTTPServer

TEMPLATES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "templates")


def error(code, name, message):
    return 500, {"status": "error", "code": code, "name": name, "message": message}


def render(call):
    path = os.path.join(TEMPLATES, call["template_name"] + ".html")
    if not os.path.isfile(path):
        return error(5, "Unknown_Template", 'No such template "%s"' % call["template_name"])
    with open(path, encoding="utf-8") as f:
        html = f.read()
    merge = {var["name"].upper(): var["content"] for var in call.get("merge_vars") or []}
    return 200, {"html": re.sub(r"\*\|(\w+)\|\*", lambda m: merge.get(m.group(1).upper(), m.group(0)), html)}


def send(call):
    message = call["message"]
    record = {k: message.get(k) for k in ("from_email", "from_name", "to", "subject", "html", "preserve_recipients")}
    if message.get("auto_text"):
        record["text"] = re.sub(r"<[^>]*>", "", message["html"])
    with open(args.outbox, "a", encoding="utf-8") as f:
        f.write(json.dumps(record) + "\n")
    return 200, [{"email": to["email"], "status": "sent", "_id": secrets.token_hex(16), "reject_reason": None}
                 for to in message["to"]]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        call = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if call.get("key") != args.key:
            status, body = error(-1, "Invalid_Key", "Invalid API key")
        else:
            status, body = {"/api/1.0/templates/render.json": render,
                            "/api/1.0/messages/send.json": send}[self.path](call)
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


parser = argparse.ArgumentParser()
parser.add_argument("--key", required=True)
parser.add_argument("--outbox", required=True)
parser.add_argument("--port", type=int, default=0)
args = parser.parse_args()
server = HTTPServer(("127.0.0.1", args.port), Handler)
print("listening on %d" % server.server_address[1], flush=True)
server.serve_forever()
