/*
 * Stand-in for the Atmega board on the I2C link (a device, not rebuilt here).
 *
 * I2CConnectionService bit-bangs I2C on a serial port's modem lines: RTS drives SCL, DTR drives
 * SDA, DSR reads SDA back. A pty has no modem lines, so this library, loaded with LD_PRELOAD,
 * answers ioctl TIOCMGET/TIOCMSET for the one tty named in ATMEGA_STUB_TTY and plays the slave at
 * I2C address 2 on them (address byte 5 to read, 4 to write); every other ioctl goes to the real
 * one.
 *   - START: SDA falls while SCL is high; STOP: SDA rises while SCL is high.
 *   - 8 bits MSB first, sampled as SCL rises; on the 9th clock the slave acknowledges (DSR low).
 *   - The first byte after START is the address: its top 7 bits are compared with 2 and its lowest
 *     bit asks for a read (1) or a write (0); any other address is not acknowledged and the slave
 *     waits for the next START.
 *   - After a write address, each byte is a command; after a read address, each byte gets the
 *     register, MSB first, on DSR while SCL is high.
 *   - GET_CURRENT_SLEEP_DURATION (24) loads the register with the sleep duration;
 *     INCREMENT_SLEEP_COUNTER_FACTOR (21) and DECREMENT_SLEEP_COUNTER_FACTOR (22) change it by one.
 *   - Idle, DSR follows DTR.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

#define SLAVE_ADDRESS 2

enum { IDLE, ADDRESS, DATA };

static int lines = 0;		/* TIOCM_RTS (SCL) and TIOCM_DTR (SDA) as the master set them */
static int state = IDLE;
static int bitCount = 0;	/* SCL rises since the last byte; 9 is the acknowledge clock */
static int shifted = 0;
static int acknowledge = 0;
static int reading = 0;
static int reg = 0;
static int sleepDuration = 8;

static int isStubTty(int fd) {
	const char *path = getenv("ATMEGA_STUB_TTY");
	char link[64], target[PATH_MAX], wanted[PATH_MAX];
	if (path == NULL || realpath(path, wanted) == NULL)
		return 0;
	snprintf(link, sizeof link, "/proc/self/fd/%d", fd);
	ssize_t n = readlink(link, target, sizeof target - 1);
	if (n < 0)
		return 0;
	target[n] = 0;
	return strcmp(target, wanted) == 0;
}

static void command(int code) {
	if (code == 24)
		reg = sleepDuration;
	else if (code == 21)
		sleepDuration++;
	else if (code == 22)
		sleepDuration--;
}

static void setLines(int next) {
	int sclWas = lines & TIOCM_RTS, scl = next & TIOCM_RTS;
	int sdaWas = lines & TIOCM_DTR, sda = next & TIOCM_DTR;
	lines = next;
	if (sclWas && scl && sdaWas != sda) {
		if (!sda) {
			state = ADDRESS;
			bitCount = 0;
			shifted = 0;
		} else {
			state = IDLE;
		}
	} else if (!sclWas && scl && state != IDLE) {
		bitCount++;
		if (bitCount <= 8) {
			shifted = (shifted << 1) | (sda ? 1 : 0);
		} else if (state == ADDRESS) {
			acknowledge = (shifted >> 1) == SLAVE_ADDRESS;
			reading = shifted & 1;
		} else {
			acknowledge = !reading;
			if (acknowledge)
				command(shifted);
		}
	} else if (sclWas && !scl && bitCount == 9) {
		state = (state == ADDRESS && !acknowledge) ? IDLE : DATA;
		bitCount = 0;
		shifted = 0;
	}
}

static int dsr(void) {
	int sda = lines & TIOCM_DTR;
	if (!(lines & TIOCM_RTS) || state == IDLE)
		return sda;
	if (bitCount == 9)
		return acknowledge ? 0 : sda;
	if (state == DATA && reading && bitCount >= 1)
		return sda && ((reg >> (8 - bitCount)) & 1);
	return sda;
}

int ioctl(int fd, unsigned long request, ...) {
	static int (*realIoctl)(int, unsigned long, ...);
	va_list ap;
	va_start(ap, request);
	void *arg = va_arg(ap, void *);
	va_end(ap);
	if ((request == TIOCMGET || request == TIOCMSET) && isStubTty(fd)) {
		if (request == TIOCMSET)
			setLines(*(int *) arg & (TIOCM_RTS | TIOCM_DTR));
		else
			*(int *) arg = lines | (dsr() ? TIOCM_DSR : 0);
		return 0;
	}
	if (realIoctl == NULL)
		realIoctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	return realIoctl(fd, request, arg);
}
