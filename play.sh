#!/usr/bin/env bash
# Starts the game as users run it: the packaged MIDlet jar in MicroEmulator's window, on a 240x320
# screen, with the stand-in connect server (stubs/ConnectServer.java) on 127.0.0.1:8090 beside it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java stubs/ConnectServer.java 8090 &
server=$!
trap 'kill $server' EXIT
java -cp target/microemulator-2.0.4.jar:target/InternetCafe.jar org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 --propertiesjad InternetCafe.jad SMIDlet
