/*
 * Stand-in, for tests and tries only, for the serial device that these machines lack, with a loopback
 * plug: loaded with LD_PRELOAD over the pseudo-terminal that socat loops back.
 *
 * A pseudo-terminal has no modem lines and no line-error counts: where the device answers ENOTTY,
 * this keeps DTR and RTS for each open file as set through TIOCMSET, TIOCMBIS and TIOCMBIC, reports
 * them through TIOCMGET with DSR, CD and RI following DTR and CTS following RTS, as the plug wires
 * them, and answers TIOCGICOUNT with counts that never grow. A pseudo-terminal also resets the data
 * bits and parity enable that a UART keeps, so this gives back through TCGETS2 those set through
 * TCSETS2. Every other call passes through untouched.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <string.h>
#include <asm/termbits.h>
#include <sys/ioctl.h>
#include <linux/serial.h>

#define MAX_FILES 4096
#define KEPT_FORMAT 0x80000000u

static int aiLines[MAX_FILES];
static unsigned auFormat[MAX_FILES];

int ioctl(int iFd, unsigned long ulRequest, ...)
{
    static int (*pfnIoctl)(int, unsigned long, ...);
    va_list vaArgs;
    va_start(vaArgs, ulRequest);
    void *pArg = va_arg(vaArgs, void *);
    va_end(vaArgs);
    if (!pfnIoctl)
        pfnIoctl = dlsym(RTLD_NEXT, "ioctl");
    int iReturn = pfnIoctl(iFd, ulRequest, pArg);
    if (iFd < 0 || iFd >= MAX_FILES)
        return iReturn;
    struct termios2 *pt = pArg;
    if (iReturn == 0 && ulRequest == TCSETS2)
        auFormat[iFd] = KEPT_FORMAT | (pt->c_cflag & (CSIZE | PARENB));
    if (iReturn == 0 && ulRequest == TCGETS2 && auFormat[iFd])
        pt->c_cflag = (pt->c_cflag & ~(CSIZE | PARENB)) | (auFormat[iFd] & (CSIZE | PARENB));
    if (iReturn == 0 || errno != ENOTTY)
        return iReturn;
    int *piLines = pArg;
    switch (ulRequest)
    {
    case TIOCMSET:
        aiLines[iFd] = *piLines & (TIOCM_DTR | TIOCM_RTS);
        return 0;
    case TIOCMBIS:
        aiLines[iFd] |= *piLines & (TIOCM_DTR | TIOCM_RTS);
        return 0;
    case TIOCMBIC:
        aiLines[iFd] &= ~*piLines;
        return 0;
    case TIOCMGET:
        *piLines = aiLines[iFd] | (aiLines[iFd] & TIOCM_DTR ? TIOCM_DSR | TIOCM_CD | TIOCM_RI : 0)
                   | (aiLines[iFd] & TIOCM_RTS ? TIOCM_CTS : 0);
        return 0;
    case TIOCGICOUNT:
        memset(pArg, 0, sizeof(struct serial_icounter_struct));
        return 0;
    }
    return iReturn;
}

/* A file opened again starts with its lines off and the device's own format. */
int close(int iFd)
{
    static int (*pfnClose)(int);
    if (!pfnClose)
        pfnClose = dlsym(RTLD_NEXT, "close");
    if (iFd >= 0 && iFd < MAX_FILES)
        aiLines[iFd] = auFormat[iFd] = 0;
    return pfnClose(iFd);
}
