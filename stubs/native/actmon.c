/*
 * Stand-in for the native "actmon" library of landavio.presence.Actmon (a Windows
 * keyboard/mouse activity hook DLL). On Linux it watches the interrupt counts of
 * the PC keyboard (IRQ 1) and PS/2 mouse (IRQ 12) lines of /proc/interrupts: the
 * hook takes a snapshot, and each query says whether that line's count moved since
 * the previous snapshot. Hosts without those lines report no activity.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int s_hooked = 0;
static unsigned long long s_keyboard = 0;
static unsigned long long s_mouse = 0;

/* Sum of the per-CPU counts of IRQ line irq, or 0 when it is not listed. */
static unsigned long long irqCount(int irq)
{
    char line[4096];
    unsigned long long sum = 0;
    FILE *f = fopen("/proc/interrupts", "r");
    if (f == NULL)
        return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        char *p;
        long n = strtol(line, &p, 10);
        if (p == line || *p != ':' || n != irq)
            continue;
        for (p++;;) {
            char *q;
            unsigned long long c = strtoull(p, &q, 10);
            if (q == p)
                break;
            sum += c;
            p = q;
        }
        break;
    }
    fclose(f);
    return sum;
}

/* Whether the count of irq moved since *last; takes the new snapshot. */
static jboolean moved(int irq, unsigned long long *last)
{
    unsigned long long now;
    if (!s_hooked)
        return JNI_FALSE;
    now = irqCount(irq);
    if (now == *last)
        return JNI_FALSE;
    *last = now;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_landavio_presence_Actmon_setActMonHook(JNIEnv *env, jobject self, jboolean enable)
{
    s_hooked = enable ? 1 : 0;
    if (s_hooked) {
        s_keyboard = irqCount(1);
        s_mouse = irqCount(12);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_landavio_presence_Actmon_actMonHasKeyboardBeenPressed(JNIEnv *env, jobject self)
{
    return moved(1, &s_keyboard);
}

JNIEXPORT jboolean JNICALL
Java_landavio_presence_Actmon_actMonHasMouseMoved(JNIEnv *env, jobject self)
{
    return moved(12, &s_mouse);
}
