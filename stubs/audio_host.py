#!/usr/bin/env python3
"""Stand-in for the remote audio host that the shipped playlist names (src/main/res/values/arrays.xml).

A plain HTTP server over the short placeholder recordings in stubs/audio/ (tones made once with
Python's wave module), on localhost:8765. Run from the project folder: python3 stubs/audio_host.py
"""
import functools
import http.server
import os

folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "audio")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer(("localhost", 8765), handler).serve_forever()
