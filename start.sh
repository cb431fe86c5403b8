#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on loopback, then the launcher connected to them.
# On a machine with no display: xvfb-run -a ./start.sh
set -euo pipefail
cd "$(dirname "$0")"
COMPANION_PORT=${COMPANION_PORT:-12726}
VENDOR_PORT=${VENDOR_PORT:-12727}
TOKEN=${TOKEN:-$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')}
java stubs/NativeCompanion.java "$COMPANION_PORT" "$TOKEN" &
java stubs/VendorServer.java "$VENDOR_PORT" stubs &
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
sleep 3
mvn -q -B compile dependency:build-classpath -Dkotlin.compiler.daemon=false -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" top.myrest.myflow.MainKt "$COMPANION_PORT" "$TOKEN"
