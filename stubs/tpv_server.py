"""Stand-in for the TPV (point-of-sale) web service that the app opens; not the real server.

Run: python3 stubs/tpv_server.py PORT   (listens on 127.0.0.1)
A path ending in ping.php answers 200 with its "data" parameter, as the app's check expects;
any other path answers a small HTML page.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


class TpvHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        # Split by hand: the app may ask for "//ping.php", which URL parsers read as a host.
        path, _, query = self.path.partition("?")
        if path.endswith("ping.php"):
            body, kind = parse_qs(query).get("data", [""])[0], "text/plain"
        else:
            body, kind = "<html><body><h1>TPV</h1></body></html>", "text/html"
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1])
    server = HTTPServer(("127.0.0.1", port), TpvHandler)
    print("TPV stand-in listening on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
