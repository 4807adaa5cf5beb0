#!/bin/sh
# Stand-in for the public box-art source (libretro's SNES Named_Boxarts thumbnails): serves the
# PNG files in stubs/boxart/ by name on 127.0.0.1, through python3's http.server.
# Point the app at it with -Dgbemu.boxart.url=http://127.0.0.1:PORT/ (the default port is 8765).
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "$(dirname "$0")/boxart"
