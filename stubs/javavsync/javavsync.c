/*
 * Stand-in for the native vsync library of scm.raw.JavaVSync: in place of the display's vertical
 * retrace it waits for the next 1/60 s tick of CLOCK_MONOTONIC.
 */
#include <jni.h>
#include <time.h>

#define PERIOD_NS (1000000000LL / 60)

JNIEXPORT void JNICALL Java_scm_raw_JavaVSync_waitForVSync(JNIEnv *env, jclass cls)
{
    struct timespec now, next;
    long long ns, tick;

    clock_gettime(CLOCK_MONOTONIC, &now);
    ns = now.tv_sec * 1000000000LL + now.tv_nsec;
    tick = (ns / PERIOD_NS + 1) * PERIOD_NS;
    next.tv_sec = tick / 1000000000LL;
    next.tv_nsec = tick % 1000000000LL;
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL) != 0)
        ;
}
