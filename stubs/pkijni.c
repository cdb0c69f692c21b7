/*
 * Stand-in for the native libraries pkisinst and pkijni, whose real versions work on a
 * directory tree's server. It keeps the install contexts, and each tree's Organizational CA
 * with its trusted root, in this process's memory; libpkisinst.so is built empty.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define J(name) JNICALL Java_com_novell_security_install_pki_JNIWrap_##name
#define MAX 16
#define LEN 256
#define BAD_CONTEXT -1
#define BAD_VALUE -2
#define NO_INFO -3
#define NO_ROOM -4
#define NO_CA -601

typedef struct
{
	int open, referralType, referralLength;
	char tree[LEN], server[LEN], address[LEN], admin[LEN], password[LEN], context[LEN];
	char dns[LEN], ip[LEN], referral[LEN];
} Context;

/* A tree with an empty root has no Organizational CA; one with an empty name is free. */
typedef struct
{
	char name[LEN], root[4 * LEN];
} Tree;

static Context contexts[MAX];
static Tree trees[MAX];

static Context *get(jint c)
{
	return c >= 0 && c < MAX && contexts[c].open ? &contexts[c] : NULL;
}

static Tree *tree(const char *name)
{
	int i;
	for (i = 0; i < MAX; i++)
		if (strcmp(trees[i].name, name) == 0)
			return &trees[i];
	return NULL;
}

/* The tree of open context c, when that tree has an Organizational CA */
static Tree *ca(jint c)
{
	Tree *t = tree(contexts[c].tree);
	return t && t->root[0] ? t : NULL;
}

/* Copies a Java string into dst; nonzero when it is null or empty. */
static int put(JNIEnv *env, jstring s, char *dst)
{
	const char *v;
	if (s == NULL || (*env)->GetStringUTFLength(env, s) == 0)
		return 1;
	v = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(dst, LEN, "%s", v);
	(*env)->ReleaseStringUTFChars(env, s, v);
	return 0;
}

/* Leaves the code in the caller's m_errorNumber, where JNIWrap reads it. */
static jint fail(JNIEnv *env, jobject self, jint code)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_errorNumber", "I"), code);
	return code;
}

JNIEXPORT jint J(StartInstall)(JNIEnv *env, jobject self)
{
	int c;
	for (c = 0; c < MAX; c++)
		if (!contexts[c].open)
		{
			memset(&contexts[c], 0, sizeof(Context));
			contexts[c].open = 1;
			return c;
		}
	return -1;
}

JNIEXPORT jint J(DestroyContext)(JNIEnv *env, jobject self, jint c)
{
	if (!get(c))
		return BAD_CONTEXT;
	contexts[c].open = 0;
	return 0;
}

JNIEXPORT jint J(SetTreeName)(JNIEnv *env, jobject self, jint c, jstring name)
{
	if (!get(c))
		return BAD_CONTEXT;
	return put(env, name, contexts[c].tree) ? BAD_VALUE : 0;
}

JNIEXPORT jint J(SetServerInfo)(JNIEnv *env, jobject self, jint c, jstring name, jstring address)
{
	if (!get(c))
		return BAD_CONTEXT;
	return put(env, name, contexts[c].server) || put(env, address, contexts[c].address) ? BAD_VALUE : 0;
}

JNIEXPORT jint J(SetUserInfo)(JNIEnv *env, jobject self, jint c, jstring admin, jstring password, jstring context)
{
	Context *x = get(c);
	if (!x)
		return BAD_CONTEXT;
	return put(env, admin, x->admin) || put(env, password, x->password)
		|| put(env, context, x->context) ? BAD_VALUE : 0;
}

JNIEXPORT jint J(SetDNSAddress)(JNIEnv *env, jobject self, jint c, jstring dns)
{
	if (!get(c))
		return BAD_CONTEXT;
	return put(env, dns, contexts[c].dns) ? BAD_VALUE : 0;
}

JNIEXPORT jint J(SetIPAddress)(JNIEnv *env, jobject self, jint c, jstring ip)
{
	if (!get(c))
		return BAD_CONTEXT;
	return put(env, ip, contexts[c].ip) ? BAD_VALUE : 0;
}

/* Types 0, 1 and 2 are JNIWrap's MASTER_REFERRAL, LOCAL_REFERRAL and TREE_REFERRAL. */
JNIEXPORT jint J(DSConnectToReferral)(JNIEnv *env, jobject self, jint c, jbyteArray referral, jint type)
{
	Context *x = get(c);
	jsize n = referral ? (*env)->GetArrayLength(env, referral) : 0;
	if (!x)
		return BAD_CONTEXT;
	if (n == 0 || type < 0 || type > 2)
		return BAD_VALUE;
	x->referralLength = n < LEN ? n : LEN;
	(*env)->GetByteArrayRegion(env, referral, 0, x->referralLength, (jbyte *) x->referral);
	x->referralType = type;
	return 0;
}

/* Creates the tree's Organizational CA, hosted by this context's server, unless it has one. */
JNIEXPORT jint J(CreatePKIObjects)(JNIEnv *env, jobject self, jint c)
{
	Context *x = get(c);
	Tree *t;
	if (!x)
		return fail(env, self, BAD_CONTEXT);
	/* The last value that each of SetTreeName, SetServerInfo and SetUserInfo stores */
	if (!x->tree[0] || !x->address[0] || !x->context[0])
		return fail(env, self, NO_INFO);
	if (!(t = tree(x->tree)) && !(t = tree("")))
		return fail(env, self, NO_ROOM);
	if (!t->root[0])
	{
		snprintf(t->name, LEN, "%s", x->tree);
		snprintf(t->root, sizeof t->root, "Trusted root of tree %s, Organizational CA on %s (%s)",
			x->tree, x->server, x->address);
	}
	return 0;
}

JNIEXPORT jint J(FindOrganizationalCA)(JNIEnv *env, jobject self, jint c)
{
	if (!get(c))
		return BAD_CONTEXT;
	return ca(c) ? 0 : NO_CA;
}

JNIEXPORT jbyteArray J(ExportTrustedRoot)(JNIEnv *env, jobject self, jint c)
{
	Tree *t = get(c) ? ca(c) : NULL;
	jsize n;
	jbyteArray root;
	if (!t)
	{
		fail(env, self, get(c) ? NO_CA : BAD_CONTEXT);
		return NULL;
	}
	n = strlen(t->root);
	root = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, root, 0, n, (jbyte *) t->root);
	return root;
}
