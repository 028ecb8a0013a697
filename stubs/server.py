# Stand-in for the radio stream hosts and the app's update server (version file, station list), on localhost only.
# Usage: python3 stubs/server.py [folder] [port]   (defaults: stubs/www, 8765)
# Serves the folder's files by path; /live/NAME.mp3 streams NAME.mp3 in a loop as a live stream, paced at its
# bitrate, with ICY metadata (icy-metaint, StreamTitle taken in turn from NAME.txt, re-read for every block)
# when the request sends "Icy-MetaData: 1"; each stream ends after LIVE_SECONDS.
import functools
import os
import sys
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

META_INT = 16000
LIVE_SECONDS = 60
# Layer III bitrates (kbit/s) by bitrate index, for MPEG-1 and MPEG-2/2.5
BITRATES = {3: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
            2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}


def bytes_per_second(data):
    """Reads the bitrate from the first MP3 frame header; 128 kbit/s when none is found."""
    for i in range(len(data) - 2):
        if data[i] == 0xFF and data[i + 1] & 0xE6 == 0xE2:
            kbps = BITRATES[3 if (data[i + 1] >> 3) & 3 == 3 else 2][data[i + 2] >> 4]
            if kbps:
                return kbps * 125
    return 16000


class Handler(SimpleHTTPRequestHandler):
    timeout = 10  # a client that stops reading ends its stream
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map, **{
        '.json': 'application/json', '.m3u8': 'application/vnd.apple.mpegurl', '.mp3': 'audio/mpeg'})

    def do_GET(self):
        path = self.path.split('?')[0]
        if not path.startswith('/live/'):
            return super().do_GET()
        name = os.path.basename(path)
        file = os.path.join(self.directory, name)
        if not name.endswith('.mp3') or not os.path.isfile(file):
            return self.send_error(404)
        with open(file, 'rb') as f:
            audio = f.read()
        icy = self.headers.get('Icy-MetaData') == '1'
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', name[:-4])
        if icy:
            self.send_header('icy-metaint', str(META_INT))
        self.end_headers()
        rate = bytes_per_second(audio)
        start, sent, block, pos = time.time(), 0, 0, 0
        try:
            while time.time() - start < LIVE_SECONDS:
                # the first block goes out at once (burst on connect), the rest at the bitrate
                chunk = bytearray()
                while len(chunk) < META_INT:
                    n = min(META_INT - len(chunk), len(audio) - pos)
                    chunk += audio[pos:pos + n]
                    pos = (pos + n) % len(audio)
                if icy:
                    chunk += self.metadata(file[:-4] + '.txt', block)
                self.wfile.write(chunk)
                sent += META_INT
                block += 1
                time.sleep(max(0.0, start + sent / rate - time.time()))
        except OSError:
            pass

    def metadata(self, titles_file, block):
        try:
            with open(titles_file, encoding='utf-8') as f:
                titles = [line.strip() for line in f if line.strip()]
        except OSError:
            titles = []
        if not titles:
            return b'\0'
        text = ("StreamTitle='%s';" % titles[block % len(titles)]).encode('utf-8')
        text += b'\0' * (-len(text) % 16)
        return bytes([len(text) // 16]) + text


if __name__ == '__main__':
    folder = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www')
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), functools.partial(Handler, directory=folder))
    print('Stand-in server on http://localhost:%d/ serving %s' % (port, folder), flush=True)
    server.serve_forever()
