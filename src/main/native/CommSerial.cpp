// The native side of com.garreno.JCommSerial.SerialPort, on Linux's tty interface (termios2 and
// ioctl). initCPP makes one CommSerial and hands its address to Java as the long that every other
// native takes back. An OS failure throws SerialOSException with errno as its text; a false return
// means that a setting was not applied.
#include "com_garreno_JCommSerial_SerialPort.h"
#include <asm/termbits.h>
#include <sys/ioctl.h>
#include <sys/file.h>
#include <linux/serial.h>
#include <fcntl.h>
#include <unistd.h>
#include <atomic>
#include <cerrno>
#include <string>
#include <vector>

// SerialPort's EV_ bits.
enum
{
    EV_RXCHAR = 1, EV_TXEMPTY = 4, EV_CTS = 8, EV_DSR = 16, EV_RLSD = 32, EV_BREAK = 64, EV_ERR = 128,
    EV_RING = 256, EV_FRAME_ERR = 8192, EV_OVERRUN_ERR = 16384, EV_PARITY_ERR = 32768, EV_RXOVER_ERR = 524288
};

#define JNI(tReturn, szName) extern "C" JNIEXPORT tReturn JNICALL Java_com_garreno_JCommSerial_SerialPort_##szName

class CommSerial
{
public:
    int iFd = -1;
    // Linux has no XON and XOFF limits: they are only kept and given back.
    int iXonLimit = 0;
    int iXoffLimit = 0;
    // What getCommEvent compares with: the events enabled, the bytes read and seen so far, whether a
    // write has not yet drained, and the modem lines and error counts at the previous poll.
    int iEventMask = 0;
    std::atomic<long long> llBytesRead{0};
    long long llBytesSeen = 0;
    std::atomic<bool> blTxPending{false};
    int iLines = 0;
    serial_icounter_struct sicCounts = {};

    ~CommSerial()
    {
        closePort();
    }

    // Opens szPort raw, with reads that never block, at 9600 baud, 8 data bits, no parity, one stop
    // bit and no flow control. Returns 0, 2 when the port does not exist, 5 when another open holds
    // it, or else errno.
    int openPort(std::string szPort)
    {
        if (szPort.compare(0, 4, "\\\\.\\") == 0)
            szPort.erase(0, 4);
        if (szPort.find('/') == std::string::npos)
            szPort = "/dev/" + szPort;
        iFd = open(szPort.c_str(), O_RDWR | O_NOCTTY | O_NONBLOCK);
        if (iFd < 0)
            return errno;
        // root passes TIOCEXCL, so the port is held by a lock instead.
        int iStatus = flock(iFd, LOCK_EX | LOCK_NB) == 0 ? 0 : errno == EWOULDBLOCK ? 5 : errno;
        termios2 t;
        if (iStatus == 0 && ioctl(iFd, TCGETS2, &t) != 0)
            iStatus = errno;
        t.c_iflag = t.c_oflag = t.c_lflag = 0;
        t.c_cflag = CS8 | CREAD | CLOCAL | BOTHER;
        t.c_ispeed = t.c_ospeed = 9600;
        t.c_cc[VMIN] = t.c_cc[VTIME] = 0;
        if (iStatus == 0 && (ioctl(iFd, TCSETS2, &t) != 0 || fcntl(iFd, F_SETFL, 0) != 0))
            iStatus = errno;
        // A good open takes the first lines and counts that getCommEvent compares with.
        if (iStatus != 0)
            closePort();
        else
            getCommEvent();
        return iStatus;
    }

    // The events since the previous call, masked by the ones enabled. A device without modem lines
    // or error counts gives none of their events.
    int getCommEvent()
    {
        int iEvents = 0;
        long long llArrived = llBytesRead;
        int iWaiting = 0, iQueued = 0, iNow = 0;
        if (ioctl(iFd, FIONREAD, &iWaiting) == 0 && llArrived + iWaiting > llBytesSeen)
        {
            llBytesSeen = llArrived + iWaiting;
            iEvents |= EV_RXCHAR;
        }
        if (blTxPending && ioctl(iFd, TIOCOUTQ, &iQueued) == 0 && iQueued == 0)
        {
            blTxPending = false;
            iEvents |= EV_TXEMPTY;
        }
        if (ioctl(iFd, TIOCMGET, &iNow) == 0)
        {
            int iChanged = iNow ^ iLines;
            iLines = iNow;
            iEvents |= (iChanged & TIOCM_CTS ? EV_CTS : 0) | (iChanged & TIOCM_DSR ? EV_DSR : 0)
                       | (iChanged & TIOCM_CD ? EV_RLSD : 0) | (iChanged & TIOCM_RI ? EV_RING : 0);
        }
        serial_icounter_struct sic;
        if (ioctl(iFd, TIOCGICOUNT, &sic) == 0)
        {
            int iErrors = (sic.frame > sicCounts.frame ? EV_FRAME_ERR : 0)
                          | (sic.overrun > sicCounts.overrun ? EV_OVERRUN_ERR : 0)
                          | (sic.parity > sicCounts.parity ? EV_PARITY_ERR : 0)
                          | (sic.buf_overrun > sicCounts.buf_overrun ? EV_RXOVER_ERR : 0);
            iEvents |= (sic.brk > sicCounts.brk ? EV_BREAK : 0) | (iErrors ? EV_ERR | iErrors : 0);
            sicCounts = sic;
        }
        int iErrorBits = EV_FRAME_ERR | EV_OVERRUN_ERR | EV_PARITY_ERR | EV_RXOVER_ERR;
        return iEvents & (iEventMask & EV_ERR ? iEventMask | iErrorBits : iEventMask);
    }

    bool closePort()
    {
        int iReturn = iFd < 0 ? 0 : close(iFd);
        iFd = -1;
        return iReturn == 0;
    }
};

static const tcflag_t atfParity[] = {0, PARENB | PARODD, PARENB, PARENB | PARODD | CMSPAR, PARENB | CMSPAR};
static const tcflag_t atfDataBits[] = {CS5, CS6, CS7, CS8};

static CommSerial *port(jlong lPtr)
{
    return (CommSerial *)lPtr;
}

static void throwOS(JNIEnv *env, int iStatus)
{
    env->ThrowNew(env->FindClass("com/garreno/JCommSerial/SerialOSException"), std::to_string(iStatus).c_str());
}

// Throws errno to Java and returns 0.
static int fail(JNIEnv *env)
{
    throwOS(env, errno);
    return 0;
}

// True when a call returned 0; else its errno is thrown to Java.
static bool ok(JNIEnv *env, int iReturn)
{
    return iReturn == 0 || fail(env);
}

static bool getTermios(JNIEnv *env, jlong lPtr, termios2 &t)
{
    return ok(env, ioctl(port(lPtr)->iFd, TCGETS2, &t));
}

// Lets fnChange alter the port's settings, then applies them; false when fnChange refuses.
template <class F> static jboolean changeTermios(JNIEnv *env, jlong lPtr, F fnChange)
{
    termios2 t;
    return getTermios(env, lPtr, t) && fnChange(t) && ok(env, ioctl(port(lPtr)->iFd, TCSETS2, &t));
}

JNI(jlong, initCPP)(JNIEnv *, jobject)
{
    return (jlong) new CommSerial();
}

JNI(void, destroyCPP)(JNIEnv *, jobject, jlong lPtr)
{
    delete port(lPtr);
}

JNI(jboolean, openPort)(JNIEnv *env, jobject, jstring szPort, jint, jint, jlong lPtr)
{
    const char *szName = env->GetStringUTFChars(szPort, nullptr);
    int iStatus = port(lPtr)->openPort(szName);
    env->ReleaseStringUTFChars(szPort, szName);
    if (iStatus != 0)
        throwOS(env, iStatus);
    return iStatus == 0;
}

JNI(jboolean, closePort)(JNIEnv *env, jobject, jlong lPtr)
{
    return port(lPtr)->closePort() || fail(env);
}

JNI(jint, readData)(JNIEnv *env, jobject, jbyteArray baData, jint iLength, jlong lPtr)
{
    std::vector<jbyte> vBuff(iLength);
    ssize_t iRead = read(port(lPtr)->iFd, vBuff.data(), iLength);
    if (iRead < 0)
        return fail(env);
    port(lPtr)->llBytesRead += iRead;
    env->SetByteArrayRegion(baData, 0, iRead, vBuff.data());
    return iRead;
}

JNI(jint, writeData)(JNIEnv *env, jobject, jbyteArray baData, jint iLength, jlong lPtr)
{
    std::vector<jbyte> vBuff(iLength);
    env->GetByteArrayRegion(baData, 0, iLength, vBuff.data());
    for (jint iDone = 0; iDone < iLength;)
    {
        ssize_t iWritten = write(port(lPtr)->iFd, vBuff.data() + iDone, iLength - iDone);
        if (iWritten < 0)
            return fail(env);
        iDone += iWritten;
        port(lPtr)->blTxPending = true;
    }
    return iLength;
}

JNI(jint, numInputBufferBytes)(JNIEnv *env, jobject, jlong lPtr)
{
    int iWaiting = 0;
    ok(env, ioctl(port(lPtr)->iFd, FIONREAD, &iWaiting));
    return iWaiting;
}

JNI(jboolean, setBaudRate)(JNIEnv *env, jobject, jint iBaud, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) {
        t.c_cflag = (t.c_cflag & ~(CBAUD | CIBAUD)) | BOTHER;
        t.c_ispeed = t.c_ospeed = iBaud;
        return true;
    });
}

JNI(jint, getBaudRate)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    return getTermios(env, lPtr, t) ? t.c_ospeed : 0;
}

JNI(jboolean, setParityMode)(JNIEnv *env, jobject, jbyte bParityMode, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) {
        if (bParityMode < 0 || bParityMode > 4)
            return false;
        t.c_cflag = (t.c_cflag & ~(PARENB | PARODD | CMSPAR)) | atfParity[bParityMode];
        return true;
    });
}

JNI(jbyte, getParityMode)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    if (!getTermios(env, lPtr, t) || !(t.c_cflag & PARENB))
        return 0;
    jbyte bMode = 4;
    while (bMode > 0 && atfParity[bMode] != (t.c_cflag & (PARENB | PARODD | CMSPAR)))
        bMode--;
    return bMode;
}

JNI(jboolean, setDataBits)(JNIEnv *env, jobject, jbyte bDataBits, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) {
        if (bDataBits < 5 || bDataBits > 8)
            return false;
        t.c_cflag = (t.c_cflag & ~CSIZE) | atfDataBits[bDataBits - 5];
        return true;
    });
}

JNI(jbyte, getDataBits)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    if (!getTermios(env, lPtr, t))
        return 0;
    jbyte bDataBits = 8;
    while (bDataBits > 5 && atfDataBits[bDataBits - 5] != (t.c_cflag & CSIZE))
        bDataBits--;
    return bDataBits;
}

// Stop-bit codes 0, 1 and 2 are one, one and a half and two. A UART sends one and a half for
// CSTOPB with 5 data bits and two with more, so one and a half is not applied with more.
JNI(jboolean, setStopBits)(JNIEnv *env, jobject, jbyte bStopBits, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) {
        if (bStopBits < 0 || bStopBits > 2 || (bStopBits == 1 && (t.c_cflag & CSIZE) != CS5))
            return false;
        t.c_cflag = bStopBits == 0 ? t.c_cflag & ~CSTOPB : t.c_cflag | CSTOPB;
        return true;
    });
}

JNI(jbyte, getStopBits)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    if (!getTermios(env, lPtr, t) || !(t.c_cflag & CSTOPB))
        return 0;
    return (t.c_cflag & CSIZE) == CS5 ? 1 : 2;
}

// Linux's single CRTSCTS flag serves hardware flow in both directions.
JNI(jboolean, setFlowControl)
(JNIEnv *env, jobject, jboolean blHwIn, jboolean blHwOut, jboolean blSwIn, jboolean blSwOut, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) {
        t.c_cflag = blHwIn || blHwOut ? t.c_cflag | CRTSCTS : t.c_cflag & ~CRTSCTS;
        t.c_iflag = (t.c_iflag & ~(IXOFF | IXON)) | (blSwIn ? IXOFF : 0) | (blSwOut ? IXON : 0);
        return true;
    });
}

// The FLOW_HW_IN, FLOW_HW_OUT, FLOW_SW_IN and FLOW_SW_OUT bits of SerialPort.
JNI(jint, getFlowControl)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    if (!getTermios(env, lPtr, t))
        return 0;
    return (t.c_cflag & CRTSCTS ? 1 | 2 : 0) | (t.c_iflag & IXOFF ? 4 : 0) | (t.c_iflag & IXON ? 8 : 0);
}

JNI(jboolean, setXonChar)(JNIEnv *env, jobject, jchar cXon, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) { return t.c_cc[VSTART] = cXon, true; });
}

JNI(jboolean, setXoffChar)(JNIEnv *env, jobject, jchar cXoff, jlong lPtr)
{
    return changeTermios(env, lPtr, [=](termios2 &t) { return t.c_cc[VSTOP] = cXoff, true; });
}

JNI(jchar, getXonChar)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    return getTermios(env, lPtr, t) ? t.c_cc[VSTART] : 0;
}

JNI(jchar, getXoffChar)(JNIEnv *env, jobject, jlong lPtr)
{
    termios2 t;
    return getTermios(env, lPtr, t) ? t.c_cc[VSTOP] : 0;
}

JNI(jboolean, setXonLimit)(JNIEnv *, jobject, jint iLimit, jlong lPtr)
{
    port(lPtr)->iXonLimit = iLimit;
    return true;
}

JNI(jint, getXonLimit)(JNIEnv *, jobject, jlong lPtr)
{
    return port(lPtr)->iXonLimit;
}

JNI(jboolean, setXoffLimit)(JNIEnv *, jobject, jint iLimit, jlong lPtr)
{
    port(lPtr)->iXoffLimit = iLimit;
    return true;
}

JNI(jint, getXoffLimit)(JNIEnv *, jobject, jlong lPtr)
{
    return port(lPtr)->iXoffLimit;
}

// Sets or clears a modem line through TIOCMBIS and TIOCMBIC.
static jboolean setLine(JNIEnv *env, jlong lPtr, jboolean blSet, int iLine)
{
    return ok(env, ioctl(port(lPtr)->iFd, blSet ? TIOCMBIS : TIOCMBIC, &iLine));
}

static jboolean getLine(JNIEnv *env, jlong lPtr, int iLine)
{
    int iLines = 0;
    return ok(env, ioctl(port(lPtr)->iFd, TIOCMGET, &iLines)) && (iLines & iLine);
}

// Each line getter reads its line through TIOCMGET.
#define GET_LINE(szName, iLine) \
    JNI(jboolean, szName)(JNIEnv *env, jobject, jlong lPtr) \
    { \
        return getLine(env, lPtr, iLine); \
    }
GET_LINE(getDTR, TIOCM_DTR)
GET_LINE(getRTS, TIOCM_RTS)
GET_LINE(getCTS, TIOCM_CTS)
GET_LINE(getDSR, TIOCM_DSR)
GET_LINE(getRI, TIOCM_RI)
GET_LINE(getCD, TIOCM_CD)

JNI(jboolean, setDTR)(JNIEnv *env, jobject, jboolean blSet, jlong lPtr)
{
    return setLine(env, lPtr, blSet, TIOCM_DTR);
}

JNI(jboolean, setRTS)(JNIEnv *env, jobject, jboolean blSet, jlong lPtr)
{
    return setLine(env, lPtr, blSet, TIOCM_RTS);
}

// Turns one event's bit of the mask that getCommEvent reports on or off.
static jboolean notifyOn(jlong lPtr, jboolean blNotify, int iEvent)
{
    int &iMask = port(lPtr)->iEventMask;
    iMask = blNotify ? iMask | iEvent : iMask & ~iEvent;
    return true;
}

// Each notifyOn native turns the bit of the SerialPort EV_ constant of its name on or off.
#define NOTIFY_ON(szEvent) \
    JNI(jboolean, notifyOn##szEvent)(JNIEnv *, jobject, jboolean blNotify, jlong lPtr) \
    { \
        return notifyOn(lPtr, blNotify, EV_##szEvent); \
    }
NOTIFY_ON(BREAK)
NOTIFY_ON(CTS)
NOTIFY_ON(DSR)
NOTIFY_ON(ERR)
NOTIFY_ON(RING)
NOTIFY_ON(RLSD)
NOTIFY_ON(RXCHAR)
NOTIFY_ON(TXEMPTY)

// Polled by SerialPort's event pump every 10 ms; it never blocks.
JNI(jint, getCommEvent)(JNIEnv *, jobject, jlong lPtr)
{
    return port(lPtr)->getCommEvent();
}
