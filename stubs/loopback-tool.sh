#!/usr/bin/env bash
# Starts SerialTestTool on a stand-in loopback port (these machines have no serial device): a socat
# pseudo-terminal at the path given (default /tmp/ttyV0) that loops every byte back, with the
# loopback plug's modem lines (libloopbackplug.so) preloaded. Build first: mvn package -DskipTests
set -eu
cd "$(dirname "$0")/.."
szPort=${1:-/tmp/ttyV0}
socat pty,raw,echo=0,link="$szPort" pipe &
iSocat=$!
trap 'kill $iSocat' EXIT
while [ ! -e "$szPort" ]; do sleep 0.1; done
LD_PRELOAD=target/native/libloopbackplug.so \
    java -Djava.library.path=target/native -cp target/classes com.garreno.SerialTester.SerialTestTool "$szPort"
