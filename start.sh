#!/bin/sh
# Builds the MIDlet, starts the stand-in servers on loopback and runs GameMIDlet in MicroEmulator's
# window on a 360x360 screen, with the emulator's HTTP proxy pointed at the stand-in login server.
# The stand-in reads STANDIN_UPDATE_URL and STANDIN_LOCKED from the environment (README).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
CP="target/classes:$(cat target/classpath.txt)"
PORT=${STANDIN_PORT:-18080}
java -cp "$CP" standin.StandIn "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 360 360 GameMIDlet
