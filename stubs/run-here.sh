#!/usr/bin/env bash
# Starts the built program here on stand-ins: the Atmega stand-in (atmega_i2c_stub.c, preloaded)
# on the pty /tmp/atmega, and a socat pty pair standing for the UART link, /tmp/uart for -sd and
# /tmp/uart-peer for the board's side. Flags go to the program as they are.
# Usage: stubs/run-here.sh -v -i2c /tmp/atmega [-sd /tmp/uart -ps 2000]
cd "$(dirname "$0")/.." || exit 1
socat pty,raw,echo=0,link=/tmp/atmega pty,raw,echo=0,link=/tmp/atmega-peer &
atmega=$!
socat pty,raw,echo=0,link=/tmp/uart pty,raw,echo=0,link=/tmp/uart-peer &
uart=$!
trap 'kill $atmega $uart' EXIT
sleep 0.5
ATMEGA_STUB_TTY=/tmp/atmega LD_PRELOAD=$PWD/target/libatmega_i2c_stub.so \
	java -Dgnu.io.rxtx.SerialPorts=/tmp/atmega -jar target/board-link.jar "$@"
