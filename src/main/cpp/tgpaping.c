/*
 * libtgpaping: the network-diagnostics SDK's native probes for NativeManager.
 * ping: ICMP echoes, one "%.3f;" round-trip time in ms per packet ("-1.000;" when lost).
 * tracert: echoes with TTL 1..maxHops, one "hop address rtt;" per TTL.
 * An unprivileged ICMP datagram socket is used where the system allows it, a raw one otherwise;
 * "-10;" when neither can be opened, NULL for an address that is not IPv4.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <linux/errqueue.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/uio.h>
#include <time.h>
#include <unistd.h>

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static unsigned short checksum(const unsigned char *buf, int len) {
    unsigned long sum = 0;
    for (int i = 0; i + 1 < len; i += 2) sum += (buf[i] << 8) | buf[i + 1];
    if (len & 1) sum += buf[len - 1] << 8;
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    return htons((unsigned short) ~sum);
}

/* Opens an ICMP socket; *raw tells which kind. -1 when none can be had. */
static int open_icmp(int *raw) {
    int fd = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP);
    *raw = 0;
    if (fd < 0) {
        fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
        *raw = 1;
    }
    if (fd >= 0 && !*raw) {
        int on = 1;
        setsockopt(fd, IPPROTO_IP, IP_RECVERR, &on, sizeof(on));
    }
    return fd;
}

/*
 * Sends one echo with the given TTL (0: system default) and waits for its answer.
 * Returns 0 for an echo reply, 1 for "time exceeded" from a hop (address in *from), -1 otherwise.
 */
static int probe(int fd, int raw, struct sockaddr_in *dst, int ttl, const unsigned char *payload, int len,
                 unsigned short id, unsigned short seq, int timeout_ms, double *rtt, struct in_addr *from) {
    unsigned char pkt[8 + 65507];
    unsigned char buf[65536];
    if (len > (int) sizeof(pkt) - 8) len = sizeof(pkt) - 8;
    memset(pkt, 0, 8);
    pkt[0] = ICMP_ECHO;
    memcpy(pkt + 4, &id, 2);
    seq = htons(seq);
    memcpy(pkt + 6, &seq, 2);
    memcpy(pkt + 8, payload, len);
    unsigned short sum = checksum(pkt, 8 + len);
    memcpy(pkt + 2, &sum, 2);
    if (ttl > 0) setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
    double start = now_ms();
    if (sendto(fd, pkt, 8 + len, 0, (struct sockaddr *) dst, sizeof(*dst)) < 0) return -1;
    for (;;) {
        int left = timeout_ms - (int) (now_ms() - start);
        if (left <= 0) return -1;
        struct pollfd pfd = {fd, POLLIN, 0};
        if (poll(&pfd, 1, left) <= 0) continue;
        struct sockaddr_in src;
        if (!raw && (pfd.revents & POLLERR)) {
            char control[512];
            struct iovec iov = {buf, sizeof(buf)};
            struct msghdr msg = {&src, sizeof(src), &iov, 1, control, sizeof(control), 0};
            if (recvmsg(fd, &msg, MSG_ERRQUEUE) < 0) continue;
            for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c; c = CMSG_NXTHDR(&msg, c)) {
                if (c->cmsg_level != IPPROTO_IP || c->cmsg_type != IP_RECVERR) continue;
                struct sock_extended_err *ee = (struct sock_extended_err *) CMSG_DATA(c);
                if (ee->ee_origin == SO_EE_ORIGIN_ICMP && ee->ee_type == ICMP_TIME_EXCEEDED) {
                    *rtt = now_ms() - start;
                    *from = ((struct sockaddr_in *) SO_EE_OFFENDER(ee))->sin_addr;
                    return 1;
                }
            }
            continue;
        }
        socklen_t slen = sizeof(src);
        int n = recvfrom(fd, buf, sizeof(buf), 0, (struct sockaddr *) &src, &slen);
        if (n <= 0) continue;
        unsigned char *icmp = buf;
        if (raw) {
            int ihl = (buf[0] & 0x0f) * 4;
            if (n < ihl + 8) continue;
            icmp = buf + ihl;
            n -= ihl;
        }
        if (icmp[0] == ICMP_ECHOREPLY && memcmp(icmp + 6, &seq, 2) == 0 && (!raw || memcmp(icmp + 4, &id, 2) == 0)) {
            *rtt = now_ms() - start;
            *from = src.sin_addr;
            return 0;
        }
        if (raw && icmp[0] == ICMP_TIME_EXCEEDED && n >= 8 + 20 + 8) {
            unsigned char *inner = icmp + 8;
            unsigned char *orig = inner + (inner[0] & 0x0f) * 4;
            if (orig + 8 <= icmp + n && memcmp(orig + 4, &id, 2) == 0 && memcmp(orig + 6, &seq, 2) == 0) {
                *rtt = now_ms() - start;
                *from = src.sin_addr;
                return 1;
            }
        }
    }
}

static int parse_target(JNIEnv *env, jstring ip, struct sockaddr_in *dst) {
    if (ip == NULL) return 0;
    const char *text = (*env)->GetStringUTFChars(env, ip, NULL);
    memset(dst, 0, sizeof(*dst));
    dst->sin_family = AF_INET;
    int ok = inet_pton(AF_INET, text, &dst->sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, text);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_belmeno_tgpatask_transceivertool_cpp_NativeManager_nativePing(
        JNIEnv *env, jobject self, jstring ip, jbyteArray payload, jint count, jint interval, jint timeout) {
    struct sockaddr_in dst;
    if (!parse_target(env, ip, &dst) || count < 1) return NULL;
    int raw;
    int fd = open_icmp(&raw);
    if (fd < 0) return (*env)->NewStringUTF(env, "-10;");
    int len = payload ? (*env)->GetArrayLength(env, payload) : 0;
    unsigned char *data = calloc(len + 1, 1);
    if (len > 0) (*env)->GetByteArrayRegion(env, payload, 0, len, (jbyte *) data);
    size_t cap = (size_t) count * 16 + 16, used = 0;
    char *out = malloc(cap);
    out[0] = 0;
    unsigned short id = (unsigned short) (getpid() ^ (uintptr_t) out);
    for (int i = 0; i < count; i++) {
        double rtt = -1;
        struct in_addr from;
        if (probe(fd, raw, &dst, 0, data, len, id, (unsigned short) i, timeout, &rtt, &from) != 0) rtt = -1;
        used += snprintf(out + used, cap - used, "%.3f;", rtt);
        if (i + 1 < count && interval > 0) usleep((useconds_t) interval * 1000);
    }
    close(fd);
    free(data);
    jstring res = (*env)->NewStringUTF(env, out);
    free(out);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_belmeno_tgpatask_transceivertool_cpp_NativeManager_nativeTracert(
        JNIEnv *env, jobject self, jstring ip, jint maxHops, jint timeout) {
    struct sockaddr_in dst;
    if (!parse_target(env, ip, &dst) || maxHops < 1) return NULL;
    int raw;
    int fd = open_icmp(&raw);
    if (fd < 0) return (*env)->NewStringUTF(env, "-10;");
    size_t cap = (size_t) maxHops * 48 + 16, used = 0;
    char *out = malloc(cap);
    out[0] = 0;
    unsigned short id = (unsigned short) (getpid() ^ (uintptr_t) out);
    unsigned char data[32] = {0};
    for (int ttl = 1; ttl <= maxHops; ttl++) {
        double rtt = -1;
        struct in_addr from;
        int r = probe(fd, raw, &dst, ttl, data, sizeof(data), id, (unsigned short) ttl, timeout, &rtt, &from);
        if (r < 0) {
            used += snprintf(out + used, cap - used, "%d * -1.000;", ttl);
        } else {
            used += snprintf(out + used, cap - used, "%d %s %.3f;", ttl, inet_ntoa(from), rtt);
        }
        if (r == 0) break;
    }
    close(fd);
    jstring res = (*env)->NewStringUTF(env, out);
    free(out);
    return res;
}
