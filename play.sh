#!/usr/bin/env bash
# Starts the game as users run it: the packaged MIDlet jar in MicroEmulator's window, on a 240x320 screen.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java -cp target/microemulator-2.0.4.jar:target/InternetCafe.jar org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 --propertiesjad InternetCafe.jad SMIDlet
