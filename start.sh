#!/usr/bin/env bash
# Starts CKWSearch in MicroEmulator's window (under Xvfb when no display is set), with JSR-75 on, a
# "Memory card" root, the stand-ins of stubs/ and the keyword server stand-in on 127.0.0.1:8000.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package dependency:build-classpath -DskipTests -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/emulator.classpath
mkdir -p "$HOME/.microemulator/filesystem/Memory card"
python3 -m http.server --bind 127.0.0.1 8000 --directory stubs/keywords &
trap 'kill $!' EXIT
phone=(java -cp "$(cat target/emulator.classpath):target/CKWSearch-stubs.jar" org.microemu.app.Main
       --impl org.microemu.cldc.file.FileSystem target/CKWSearch.jad)
if [ -n "${DISPLAY:-}" ]; then "${phone[@]}"; else xvfb-run -a "${phone[@]}"; fi
