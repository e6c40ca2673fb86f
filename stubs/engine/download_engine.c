/* Stand-in for the native download/sign-in engine (the sign-in service is not rebuilt; any account signs in). */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static jobject engine_ref;
static char user_name[256];
static unsigned int counter;

#define FN(name) Java_com_cyvolio_mobilepay_service_DownloadEngine_##name

JNIEXPORT jint JNICALL FN(initEtm)(JNIEnv *env, jobject thiz, jobject context, jobject engine,
		jstring filePath, jstring appVersion, jint partnerId, jint isVip,
		jstring osver, jstring platform, jint width, jint height)
{
	if (engine_ref == NULL)
		engine_ref = (*env)->NewGlobalRef(env, engine != NULL ? engine : thiz);
	return 0;
}

JNIEXPORT jint JNICALL FN(userLogin)(JNIEnv *env, jobject thiz, jstring name, jstring password)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	jclass cls;
	jmethodID cb;

	if (s == NULL)
		return -1;
	snprintf(user_name, sizeof(user_name), "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	cls = (*env)->GetObjectClass(env, thiz);
	cb = (*env)->GetMethodID(env, cls, "jniCall_loginCallBack", "(III)V");
	if (cb == NULL)
		return -1;
	(*env)->CallVoidMethod(env, thiz, cb, 0, 0, 0);
	return 0;
}

JNIEXPORT jint JNICALL FN(setNetType)(JNIEnv *env, jobject thiz, jint type)
{
	return 0;
}

JNIEXPORT jint JNICALL FN(userLogout)(JNIEnv *env, jobject thiz)
{
	user_name[0] = '\0';
	return 0;
}

static void set_string(JNIEnv *env, jobject obj, jclass cls, const char *field, const char *value)
{
	jfieldID f = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
	jstring s = (*env)->NewStringUTF(env, value);

	(*env)->SetObjectField(env, obj, f, s);
	(*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jint JNICALL FN(getMemberInfo)(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, cls, "memberInfo", "Lcom/cyvolio/mobilepay/model/MemberInfo;");
	jobject info;
	jclass icls;
	unsigned long long hash = 1469598103934665603ULL;
	const char *p;
	char session[40];

	if (f == NULL || user_name[0] == '\0')
		return -1;
	info = (*env)->GetObjectField(env, thiz, f);
	if (info == NULL)
		return -1;
	icls = (*env)->GetObjectClass(env, info);
	for (p = user_name; *p; p++)
		hash = (hash ^ (unsigned char)*p) * 1099511628211ULL;
	hash = (hash % 2000000000ULL) + 1;
	snprintf(session, sizeof(session), "%lx%08x", (unsigned long)time(NULL), ++counter);
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, icls, "userid", "J"), (jlong)hash);
	set_string(env, info, icls, "_username", user_name);
	set_string(env, info, icls, "_nickname", user_name);
	set_string(env, info, icls, "session_id", session);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, icls, "session_id_len", "I"), (jint)strlen(session));
	return 0;
}

JNIEXPORT jint JNICALL FN(keepMemberAlive)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jstring JNICALL FN(getPeerId)(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "0123456789ABCDEF");
}

JNIEXPORT jstring JNICALL FN(getAccountKey)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "mobilepay-account");
}

JNIEXPORT void JNICALL FN(sendMessageHandler)(JNIEnv *env, jclass cls, jint callBack, jint userData)
{
}
