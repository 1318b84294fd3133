#!/usr/bin/env bash
# Starts the app: the server replacement on 127.0.0.1 (port $1, default 8765, printing a pairing
# code), then the launcher activity under Robolectric pointed at it. Leaves target/screen.png and
# target/screen.txt. POCKET_GOOGLE=<email> sets the account on the Google sign-in stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8765}
mvn -q -DskipTests install
mvn -q -f stubs/server/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/stubs/server/target/cp.txt"
java -cp "stubs/server/target/classes:$(cat stubs/server/target/cp.txt)" pocketserver.MainKt "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -q surefire:test -f app.pom.xml -Dtest=RunApp -Dpocket.server="http://127.0.0.1:$port/" \
    -Dpocket.google="${POCKET_GOOGLE:-}"
