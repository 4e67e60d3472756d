/*
 * Stand-in for the native tty library "portio" that the Java curses port (the class
 * com.welbenex.term.jcurses.jniportio) loads: it opens, reads, writes and closes a terminal device
 * and gets and sets its modes (termios), translating the port's own flag values and control
 * character indices (term.jcurses.termios) to those of this system.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

struct flag { int java; tcflag_t local; };

static const struct flag IFLAGS[] = {
    {01, BRKINT}, {02, ICRNL}, {04, IGNBRK}, {010, IGNCR}, {020, IGNPAR}, {040, INLCR},
    {0100, INPCK}, {0200, ISTRIP}, {0400, IXOFF}, {01000, IXON}, {02000, PARMRK}, {0, 0}};
static const struct flag OFLAGS[] = {
    {01, OPOST}, {02, ONLCR}, {04, ONLRET}, {010, OCRNL}, {020, ONOCR}, {040, TAB3}, {0, 0}};
static const struct flag CFLAGS[] = {
    {01, CLOCAL}, {02, CREAD}, {0100, CSTOPB}, {0200, HUPCL}, {0400, PARENB}, {01000, PARODD}, {0, 0}};
static const struct flag LFLAGS[] = {
    {01, ECHO}, {02, ECHOE}, {04, ECHOK}, {010, ECHONL}, {020, ICANON}, {040, IEXTEN},
    {0100, ISIG}, {0200, NOFLSH}, {0400, TOSTOP}, {0, 0}};
/* control character index of the port -> of this system (-1: none here) */
static const int CC[20] = {-1, VDISCARD, VEOL, VEOL2, VEOF, VERASE, VINTR, VKILL, VLNEXT, VMIN,
                           VQUIT, VREPRINT, VSTART, VSTOP, VSUSP, -1, VTIME, VWERASE, -1, -1};
static const tcflag_t CSIZES[4] = {CS5, CS6, CS7, CS8};

static tcflag_t to_local(const struct flag *f, int java, tcflag_t current) {
    for (; f->java; f++) {
        current &= ~f->local;
        if (java & f->java)
            current |= f->local;
    }
    return current;
}

static int to_java(const struct flag *f, tcflag_t local) {
    int java = 0;
    for (; f->java; f++)
        if (local & f->local)
            java |= f->java;
    return java;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_open(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_close(JNIEnv *env, jobject self, jint fd) {
    return close(fd);
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_read(JNIEnv *env, jobject self, jint fd,
        jbyteArray buf, jint count) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = read(fd, b, count);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_write(JNIEnv *env, jobject self, jint fd,
        jbyteArray buf, jint count) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = write(fd, b, count);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return n;
}

/* A descriptor has no stdio buffer to set. */
JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_setvbuf(JNIEnv *env, jobject self, jint fd,
        jcharArray buf, jint mode, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_tcgetattr(JNIEnv *env, jobject self, jint fd,
        jobject t) {
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0)
        return -1;
    int csize = 0;
    for (int i = 0; i < 4; i++)
        if ((tio.c_cflag & CSIZE) == CSIZES[i])
            csize = i << 3;
    (*env)->SetIntField(env, t, field(env, t, "c_iflag", "I"), to_java(IFLAGS, tio.c_iflag));
    (*env)->SetIntField(env, t, field(env, t, "c_oflag", "I"), to_java(OFLAGS, tio.c_oflag));
    (*env)->SetIntField(env, t, field(env, t, "c_cflag", "I"), to_java(CFLAGS, tio.c_cflag) | csize);
    (*env)->SetIntField(env, t, field(env, t, "c_lflag", "I"), to_java(LFLAGS, tio.c_lflag));
    (*env)->SetIntField(env, t, field(env, t, "c_ispeed", "I"), (jint) cfgetispeed(&tio));
    (*env)->SetIntField(env, t, field(env, t, "c_ospeed", "I"), (jint) cfgetospeed(&tio));
    jcharArray cc = (jcharArray) (*env)->GetObjectField(env, t, field(env, t, "c_cc", "[C"));
    jchar *c = (*env)->GetCharArrayElements(env, cc, NULL);
    for (int i = 0; i < 20; i++)
        c[i] = CC[i] >= 0 ? tio.c_cc[CC[i]] : 0;
    (*env)->ReleaseCharArrayElements(env, cc, c, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_tcsetattr(JNIEnv *env, jobject self, jint fd,
        jint action, jobject t) {
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0)
        return -1;
    tio.c_iflag = to_local(IFLAGS, (*env)->GetIntField(env, t, field(env, t, "c_iflag", "I")), tio.c_iflag);
    tio.c_oflag = to_local(OFLAGS, (*env)->GetIntField(env, t, field(env, t, "c_oflag", "I")), tio.c_oflag);
    int cflag = (*env)->GetIntField(env, t, field(env, t, "c_cflag", "I"));
    tio.c_cflag = (to_local(CFLAGS, cflag, tio.c_cflag) & ~CSIZE) | CSIZES[(cflag >> 3) & 3];
    tio.c_lflag = to_local(LFLAGS, (*env)->GetIntField(env, t, field(env, t, "c_lflag", "I")), tio.c_lflag);
    jcharArray cc = (jcharArray) (*env)->GetObjectField(env, t, field(env, t, "c_cc", "[C"));
    jchar *c = (*env)->GetCharArrayElements(env, cc, NULL);
    for (int i = 0; i < 20; i++)
        if (CC[i] >= 0)
            tio.c_cc[CC[i]] = (cc_t) c[i];
    (*env)->ReleaseCharArrayElements(env, cc, c, JNI_ABORT);
    /* the port's TCSANOW, TCSADRAIN, TCSAFLUSH are 1, 2, 3 */
    int when = action == 2 ? TCSADRAIN : action == 3 ? TCSAFLUSH : TCSANOW;
    return tcsetattr(fd, when, &tio);
}

JNIEXPORT jint JNICALL Java_com_welbenex_term_jcurses_jniportio_tcflush(JNIEnv *env, jobject self, jint fd,
        jint queue) {
    return tcflush(fd, queue == 0 ? TCIFLUSH : queue == 1 ? TCOFLUSH : TCIOFLUSH);
}

JNIEXPORT jstring JNICALL Java_com_welbenex_term_jcurses_jniportio_getenv(JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = getenv(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}
