#!/usr/bin/env bash
# Stand-in for the kernel's GPIO sysfs (/sys/class/gpio), a device interface not rebuilt here.
# Runs the given command, as root, in a private mount namespace where /sys/class is a tmpfs
# holding gpio/export and gpio/unexport, served by a small loop: a number written to export makes
# gpioN/ with direction and value (0) in it; one written to unexport removes gpioN/.
# Usage: stubs/gpio-sysfs.sh COMMAND [ARGS...]
if [ -z "$GPIO_STUB_NAMESPACE" ]; then
	exec env GPIO_STUB_NAMESPACE=1 unshare -m --propagation private bash "$0" "$@"
fi
gpio=/sys/class/gpio
mount -t tmpfs gpio-stub /sys/class && mkdir $gpio || exit 1
: > $gpio/export
: > $gpio/unexport
while true; do
	read -r pin < $gpio/export
	if [ -n "$pin" ]; then
		: > $gpio/export
		mkdir -p $gpio/gpio$pin
		echo in > $gpio/gpio$pin/direction
		echo 0 > $gpio/gpio$pin/value
	fi
	read -r pin < $gpio/unexport
	if [ -n "$pin" ]; then
		: > $gpio/unexport
		rm -rf $gpio/gpio$pin
	fi
	sleep 0.02
done &
"$@"
status=$?
kill $!
exit $status
