/*
 * Stand-in for libcltapi, the native client library behind RtcService's natives. It keeps one
 * TCP connection to the call server (stubs/call_server.py) and speaks its line protocol:
 * commands "LOGIN user pwd", "LOGOUT", "MSG peer text", "CALL peer", "ANSWER", "REJECT",
 * "HANGUP"; events "<EV_ number> <text>". A reader thread hands each event to
 * RtcService.onMsgEvent on the observer; the end of the connection is EV_LOGOUT.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* RtcService's event numbers */
#define EV_LOGOUT 2
#define EV_CALL_IN 3
#define EV_CALL_HANGUP 5

static JavaVM *jvm;
static jobject observer;
static int sock = -1;
static int caller;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

/* Sends "cmd[ a[ b]]\n" on the connection; -1 when there is none or it fails. */
static int sendCmd(JNIEnv *env, const char *cmd, jstring a, jstring b)
{
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	size_t size = strlen(cmd) + (sa ? strlen(sa) + 1 : 0) + (sb ? strlen(sb) + 1 : 0) + 2;
	char *line = malloc(size);
	int len = snprintf(line, size, "%s%s%s%s%s\n", cmd, sa ? " " : "", sa ? sa : "", sb ? " " : "", sb ? sb : "");
	if (sa)
		(*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb)
		(*env)->ReleaseStringUTFChars(env, b, sb);
	pthread_mutex_lock(&lock);
	int ret = sock >= 0 && send(sock, line, len, MSG_NOSIGNAL) == len ? 0 : -1;
	pthread_mutex_unlock(&lock);
	free(line);
	return ret;
}

static void event(JNIEnv *env, int ev, const char *text)
{
	(*env)->PushLocalFrame(env, 8);
	pthread_mutex_lock(&lock);
	jobject obs = observer ? (*env)->NewLocalRef(env, observer) : NULL;
	pthread_mutex_unlock(&lock);
	if (obs) {
		jmethodID onMsgEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obs), "onMsgEvent", "(ILjava/lang/String;)V");
		(*env)->CallVoidMethod(env, obs, onMsgEvent, ev, (*env)->NewStringUTF(env, text));
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

static void *reader(void *arg)
{
	int fd = (int)(intptr_t)arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	FILE *in = fdopen(dup(fd), "r");
	char *line = NULL;
	size_t cap = 0;
	while (getline(&line, &cap, in) > 0) {
		line[strcspn(line, "\n")] = 0;
		char *text = strchr(line, ' ');
		int ev = atoi(line);
		if (ev == EV_CALL_IN || ev == EV_CALL_HANGUP)
			caller = 0;
		event(env, ev, text ? text + 1 : "");
	}
	free(line);
	fclose(in);
	pthread_mutex_lock(&lock);
	if (sock == fd)
		sock = -1;
	close(fd);
	pthread_mutex_unlock(&lock);
	event(env, EV_LOGOUT, "");
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeInit(JNIEnv *env, jclass cls, jstring osVersion)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeSetObserver(JNIEnv *env, jclass cls, jobject obs)
{
	pthread_mutex_lock(&lock);
	if (observer)
		(*env)->DeleteGlobalRef(env, observer);
	observer = (*env)->NewGlobalRef(env, obs);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Connects to ip:port and sends the login; the server's answer comes as EV_LOGIN or EV_LOGOUT. */
JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeConnectServer(JNIEnv *env, jclass cls,
		jstring ip, jint port, jstring user, jstring pwd)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
	const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
	int valid = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, host);
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (!valid || fd < 0 || connect(fd, (struct sockaddr *)&addr, sizeof addr) != 0) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	pthread_mutex_lock(&lock);
	if (sock >= 0)
		shutdown(sock, SHUT_RDWR);
	sock = fd;
	pthread_mutex_unlock(&lock);
	pthread_t thread;
	pthread_create(&thread, NULL, reader, (void *)(intptr_t)fd);
	pthread_detach(thread);
	return sendCmd(env, "LOGIN", user, pwd);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeDisConnectServer(JNIEnv *env, jclass cls)
{
	return sendCmd(env, "LOGOUT", NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeMakeCall(JNIEnv *env, jclass cls, jstring peer)
{
	caller = 1;
	return sendCmd(env, "CALL", peer, NULL);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeHangup(JNIEnv *env, jclass cls)
{
	return sendCmd(env, "HANGUP", NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeAnswerCall(JNIEnv *env, jclass cls)
{
	return sendCmd(env, "ANSWER", NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeRejectCall(JNIEnv *env, jclass cls)
{
	return sendCmd(env, "REJECT", NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeIsCaller(JNIEnv *env, jclass cls)
{
	return caller;
}

JNIEXPORT jint JNICALL Java_com_norravo_service_RtcService_nativeSendP2PMsg(JNIEnv *env, jclass cls, jstring peer, jstring msg)
{
	return sendCmd(env, "MSG", peer, msg);
}
