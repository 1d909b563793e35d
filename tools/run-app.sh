#!/usr/bin/env bash
# Starts the panel stand-in (stubs/) with its sample data, then the app's MainActivity under
# Robolectric (the app's host on these machines). Type commands on standard input:
#   type Server URL=http://127.0.0.1:8080   type Username=demo   click Sign in   back   quit
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8080}
mkdir -p app/target
python3 stubs/xtream_panel.py --port "$port" > app/target/panel.log 2>&1 &
panel=$!
fifo=$(mktemp -u)
mkfifo "$fifo"
trap 'kill $panel 2>/dev/null; rm -f "$fifo"' EXIT
mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Drun.input="$fifo" -Drun.server="http://127.0.0.1:$port" &
app=$!
cat > "$fifo"
wait $app
