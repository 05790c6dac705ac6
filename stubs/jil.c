/*
 * Stand-in for the database engine's native library "jil", built into libjil.so by the
 * project's build (pom.xml). JServer's natives are done for real on this machine: shared buffers
 * are mmap'ed files, events are counted signals keyed by the event bytes, exec times come from
 * getrusage, priorities are accepted and Exit exits. The host's side of the events is here too,
 * for the stand-in host stubs.ServerHost. The host's services to routines
 * (FNCcall.wrapper_FNC_function) are not rebuilt: such a call is reported as failing.
 */
#define _GNU_SOURCE /* RUSAGE_THREAD */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL Java_com_pribedex_fnc_FNCcall_wrapper_1FNC_1function(JNIEnv *env, jobject self, jbyteArray objs)
{
	jclass cls = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
	(*env)->ThrowNew(env, cls, "host service not available in the stand-in host");
	return NULL;
}

JNIEXPORT void JNICALL Java_com_pribedex_fnc_JServer_Exit(JNIEnv *env, jclass cls, jint status)
{
	exit(status);
}

/*
 * Events. Each key (the event bytes) has two counters: TO_SERVER is set by the host and waited
 * on by the server (JServer.event_wait), TO_HOST the other way (JServer.event_req_set). A set
 * before the wait is kept, not lost. A deleted event fails its waiters.
 */
enum { TO_SERVER, TO_HOST };
#define MAXEVENTS 256
#define MAXKEY 80

static struct event {
	int len, deleted;
	unsigned char key[MAXKEY];
	int count[2];
} events[MAXEVENTS];
static int nevents;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;

/* The event of this key, added if new; NULL if the table is full. Called with the lock held. */
static struct event *find(JNIEnv *env, jbyteArray key)
{
	unsigned char k[MAXKEY] = { 0 };
	int len = (*env)->GetArrayLength(env, key), i;

	if (len > MAXKEY)
		len = MAXKEY;
	(*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *) k);
	for (i = 0; i < nevents; i++)
		if (events[i].len == len && memcmp(events[i].key, k, len) == 0)
			return &events[i];
	if (nevents == MAXEVENTS)
		return NULL;
	events[nevents].len = len;
	memcpy(events[nevents].key, k, len);
	return &events[nevents++];
}

static int event_set(JNIEnv *env, jbyteArray key, int dir)
{
	struct event *ev;

	pthread_mutex_lock(&lock);
	ev = find(env, key);
	if (ev != NULL && !ev->deleted)
		ev->count[dir]++;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return ev != NULL && !ev->deleted ? 0 : -1;
}

/* 0 when the event came or the wait timed out (*timedout set), -2 when the event is gone. */
static int event_wait(JNIEnv *env, jbyteArray key, int dir, int seconds, int *timedout)
{
	struct timespec until;
	struct event *ev;
	int rc = 0;

	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += seconds;
	*timedout = 0;
	pthread_mutex_lock(&lock);
	ev = find(env, key);
	while (ev != NULL && !ev->deleted && ev->count[dir] == 0 && rc == 0)
		rc = seconds > 0 ? pthread_cond_timedwait(&cond, &lock, &until) : pthread_cond_wait(&cond, &lock);
	if (ev == NULL || ev->deleted) {
		rc = -2;
	} else if (ev->count[dir] > 0) {
		ev->count[dir]--;
		rc = 0;
	} else {
		*timedout = 1;
		rc = 0;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_event_1wait(JNIEnv *env, jclass cls, jbyteArray ev)
{
	int timedout;

	return event_wait(env, ev, TO_SERVER, 0, &timedout);
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_event_1req_1set(JNIEnv *env, jclass cls, jbyteArray ev)
{
	return event_set(env, ev, TO_HOST);
}

/* Waits msg.timeout_seconds (0: no limit) and reports a timeout in msg.timeout. */
JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_event_1wait_1timeout(JNIEnv *env, jclass cls, jbyteArray ev, jobject msg)
{
	jclass c = (*env)->GetObjectClass(env, msg);
	int seconds = (*env)->GetIntField(env, msg, (*env)->GetFieldID(env, c, "timeout_seconds", "I"));
	int timedout, rc = event_wait(env, ev, TO_SERVER, seconds, &timedout);

	if (timedout)
		(*env)->SetBooleanField(env, msg, (*env)->GetFieldID(env, c, "timeout", "Z"), JNI_TRUE);
	return rc;
}

/* The IPC id of an event is its own bytes; opening makes it usable again after a delete. */
JNIEXPORT jbyteArray JNICALL Java_com_pribedex_fnc_JServer_UDFOpenIPC(JNIEnv *env, jclass cls, jbyteArray key, jstring file)
{
	struct event *ev;
	jsize len = (*env)->GetArrayLength(env, key);
	jbyteArray id = (*env)->NewByteArray(env, len);
	jbyte *b = (*env)->GetByteArrayElements(env, key, NULL);

	(*env)->SetByteArrayRegion(env, id, 0, len, b);
	(*env)->ReleaseByteArrayElements(env, key, b, JNI_ABORT);
	pthread_mutex_lock(&lock);
	ev = find(env, id);
	if (ev != NULL)
		ev->deleted = 0;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_UDFDelIPC(JNIEnv *env, jclass cls, jbyteArray key)
{
	struct event *ev;

	pthread_mutex_lock(&lock);
	ev = find(env, key);
	if (ev != NULL)
		ev->deleted = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return ev != NULL ? 0 : -1;
}

/* The host's side: set an event for the server, wait (up to seconds) for the server's answer. */
JNIEXPORT jint JNICALL Java_stubs_ServerHost_eventSet(JNIEnv *env, jclass cls, jbyteArray ev)
{
	return event_set(env, ev, TO_SERVER);
}

/* 0 when answered, 1 on timeout, -2 when the event is gone. */
JNIEXPORT jint JNICALL Java_stubs_ServerHost_eventWait(JNIEnv *env, jclass cls, jbyteArray ev, jint seconds)
{
	int timedout, rc = event_wait(env, ev, TO_HOST, seconds, &timedout);

	return timedout ? 1 : rc;
}

/*
 * Shared buffers: the named file, mapped whole. The length the server passes (the host's
 * descriptor from the command segment, or 0) is not needed to map a named file.
 */
JNIEXPORT jobject JNICALL Java_com_pribedex_fnc_JServer_newSharedBuffer(JNIEnv *env, jclass cls, jstring path, jint length)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR);
	struct stat st;
	void *addr = MAP_FAILED;
	char msg[512];

	if (fd >= 0 && fstat(fd, &st) == 0 && st.st_size > 0)
		addr = mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	snprintf(msg, sizeof msg, "cannot map %s: %s", name, strerror(errno));
	if (fd >= 0)
		close(fd);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (addr == MAP_FAILED) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
		return NULL;
	}
	return (*env)->NewDirectByteBuffer(env, addr, st.st_size);
}

JNIEXPORT jlong JNICALL Java_com_pribedex_fnc_JServer_GetBufferAddress(JNIEnv *env, jclass cls, jobject buffer)
{
	return (jlong) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT void JNICALL Java_com_pribedex_fnc_JServer_unmapSharedBuffer(JNIEnv *env, jclass cls, jlong buffer, jlong length)
{
	munmap((void *) buffer, length);
}

/* Exec times: CPU milliseconds of the calling thread. */
static long thread_ms(long *utime, long *stime)
{
	struct rusage ru;

	getrusage(RUSAGE_THREAD, &ru);
	*utime = ru.ru_utime.tv_sec * 1000L + ru.ru_utime.tv_usec / 1000;
	*stime = ru.ru_stime.tv_sec * 1000L + ru.ru_stime.tv_usec / 1000;
	return *utime + *stime;
}

/* A "Name:   123 kB" line of /proc/self/status, in kB; 0 if absent. */
static int proc_status_kb(const char *name)
{
	char line[256];
	int kb = 0;
	size_t n = strlen(name);
	FILE *f = fopen("/proc/self/status", "r");

	while (f != NULL && fgets(line, sizeof line, f) != NULL)
		if (strncmp(line, name, n) == 0 && line[n] == ':')
			kb = atoi(line + n + 1);
	if (f != NULL)
		fclose(f);
	return kb;
}

/* field0 (if given) gets the user and system times, 8 bytes each, low byte first; msg the rest. */
JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_UDFtskgetexectimes2(JNIEnv *env, jclass cls, jbyteArray field0, jobject msg)
{
	long utime, stime, total = thread_ms(&utime, &stime);
	struct rusage ru;
	jclass c = (*env)->GetObjectClass(env, msg);
	jbyte b[16];
	int i;

	if (field0 != NULL && (*env)->GetArrayLength(env, field0) >= 16) {
		for (i = 0; i < 8; i++) {
			b[i] = (jbyte) (utime >> (8 * i));
			b[8 + i] = (jbyte) (stime >> (8 * i));
		}
		(*env)->SetByteArrayRegion(env, field0, 0, 16, b);
	}
	getrusage(RUSAGE_SELF, &ru);
	(*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "execTime", "I"), (jint) total);
	(*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "maxRSS", "I"), (jint) ru.ru_maxrss);
	(*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "vmPeak", "I"), proc_status_kb("VmPeak"));
	(*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "vmData", "I"), proc_status_kb("VmData"));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_getExecutionTime(JNIEnv *env, jclass cls, jint id)
{
	long utime, stime;

	return (jint) thread_ms(&utime, &stime);
}

/* Priorities are accepted. */
JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_setTaskPriority(JNIEnv *env, jclass cls, jint priority)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_setProcessPriority(JNIEnv *env, jclass cls, jint priority)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pribedex_fnc_JServer_setProcessPriorityWorkId(JNIEnv *env, jclass cls, jint priority, jobject workid)
{
	return 0;
}
