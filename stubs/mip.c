/*
 * Stand-in for the native MiP engine (libmip), which cannot be had. A relay that decides nothing:
 * it opens UDP through Java, gives each request mail a transaction number and sends it to the
 * server inside UDP_SENDTO, mails the server's replies (RECVFROM payloads) to Java as they are,
 * and answers a request left unanswered for TIMEOUT ticks of mipTime() with its time-out (code 6).
 * Java mails back from inside mipSysMail, so every call works on its own copy on the stack.
 */
#include <jni.h>
#include <string.h>

#define SLOTS 16
#define TIMEOUT 5

static struct { int used, type, trans, age; } pend[SLOTS];
static jchar srvIp[4];
static int srvPort, lclPort, lastTrans;

static void mail(JNIEnv *env, jobject obj, const jchar *m, int n)
{
    jcharArray a;
    jclass cls;

    if ((*env)->ExceptionCheck(env))
        return;
    a = (*env)->NewCharArray(env, n);
    (*env)->SetCharArrayRegion(env, a, 0, n, m);
    cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "mipSysMail", "(I[C)V"), n, a);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, a);
}

JNIEXPORT void JNICALL Java_br_com_obroro_nomad_mip_MipController_initMip(JNIEnv *env, jobject obj)
{
    jchar m[3] = { 0x00, (lclPort >> 8) & 0xFF, lclPort & 0xFF };

    memset(pend, 0, sizeof(pend));
    mail(env, obj, m, 3);
}

JNIEXPORT void JNICALL Java_br_com_obroro_nomad_mip_MipController_configMip(JNIEnv *env, jobject obj,
        jcharArray localIP, jint localPort, jcharArray serverIP, jint serverPort)
{
    int i;

    (*env)->GetCharArrayRegion(env, serverIP, 0, 4, srvIp);
    for (i = 0; i < 4; i++)
        srvIp[i] &= 0xFF;
    srvPort = serverPort & 0xFFFF;
    lclPort = localPort & 0xFFFF;
}

JNIEXPORT void JNICALL Java_br_com_obroro_nomad_mip_MipController_sysMipMail(JNIEnv *env, jobject obj,
        jint n, jcharArray msg)
{
    int i, t, len;

    if (n > (*env)->GetArrayLength(env, msg))
        n = (*env)->GetArrayLength(env, msg);
    if (n < 1)
        return;

    jchar in[n], out[n + 11];
    (*env)->GetCharArrayRegion(env, msg, 0, n, in);
    for (i = 0; i < n; i++)
        in[i] &= 0xFF;

    switch (in[0]) {
    case 0x01: /* UDP_OPEN_OK: the engine is ready */
        out[0] = 0x07;
        out[1] = 1;
        out[2] = 0;
        mail(env, obj, out, 3);
        break;
    case 0x04: /* RECVFROM: 04 ip[4] port[2] len[2] payload[len] 00; the payload is a reply mail */
        if (n < 10)
            break;
        len = (in[7] << 8) | in[8];
        if (len > n - 9)
            len = n - 9;
        if (len < 1)
            break;
        if (in[9] != 0x14 && len >= 3) { /* all but RNG_OK carry the transaction at 1-2 */
            t = (in[10] << 8) | in[11];
            for (i = 0; i < SLOTS; i++)
                if (pend[i].used && pend[i].trans == t)
                    pend[i].used = 0;
        }
        mail(env, obj, in + 9, len);
        break;
    case 0x09: /* REG_REQ */
    case 0x0D: /* CAL_REQ */
    case 0x15: /* ACT_REQ */
    case 0x17: /* REQRNG_REQ */
        if (n < 3)
            break;
        if (++lastTrans > 0xFFFE)
            lastTrans = 1;
        t = lastTrans;
        for (i = 0; i < SLOTS && pend[i].used; i++)
            ;
        if (i < SLOTS) {
            pend[i].used = 1;
            pend[i].type = in[0];
            pend[i].trans = t;
            pend[i].age = 0;
        }
        in[1] = t >> 8;
        in[2] = t & 0xFF;
        /* UDP_SENDTO: 03 ip[4] port[2] 00 00 len[2] data[len] */
        out[0] = 0x03;
        memcpy(out + 1, srvIp, sizeof(srvIp));
        out[5] = srvPort >> 8;
        out[6] = srvPort & 0xFF;
        out[7] = out[8] = 0;
        out[9] = (n >> 8) & 0xFF;
        out[10] = n & 0xFF;
        memcpy(out + 11, in, n * sizeof(jchar));
        mail(env, obj, out, n + 11);
        break;
    }
}

JNIEXPORT jint JNICALL Java_br_com_obroro_nomad_mip_MipController_mipTime(JNIEnv *env, jobject obj)
{
    int i, count = 0;

    for (i = 0; i < SLOTS; i++)
        if (pend[i].used)
            pend[i].age++;

    for (i = 0; i < SLOTS; i++) {
        if (!pend[i].used || pend[i].age < TIMEOUT)
            continue;
        /* Time-out (code 6) in the reply layout of the request's kind; unused fields are 0 */
        jchar m[10] = { 0, pend[i].trans >> 8, pend[i].trans & 0xFF, 0, 6 };
        int len = 5;
        switch (pend[i].type) {
        case 0x09: m[0] = 0x0A; break;           /* REG_NOK  0A t t 00 06 */
        case 0x0D: m[0] = 0x0E; break;           /* CAL_NOK  0E t t 00 06 */
        case 0x15: m[0] = 0x16; len = 6; break;  /* ACT_RESP 16 t t 00 06 00 */
        default:   m[0] = 0x19; len = 10; break; /* REQRNG_NOK 19 t t 00 06 time[4] 00 */
        }
        pend[i].used = 0;
        mail(env, obj, m, len);
    }

    for (i = 0; i < SLOTS; i++)
        count += pend[i].used;
    return count;
}
