/*
 * Stand-in for the native library travelerca (libtravelerca.so) that
 * com.pelrara.sync.dca.access.NativeAccess loads: every native method of NativeAccess hands its
 * arguments to the static method of the same name of the stand-in's Java side (package
 * travelercastub, found through the class loader of NativeAccess) and returns its result; an
 * exception of the Java side goes on to NativeAccess's caller.
 * Written by generate.py from the native declarations of NativeAccess.java; do not edit.
 */
#include <jni.h>

#define COUNT 98

static const struct { const char *cls; const char *name; const char *sig; } TARGETS[COUNT] = {
    { "travelercastub/Library", "jniInitDll", "(IZZILjava/lang/String;)I" },
    { "travelercastub/Library", "jniCloseDll", "(ZZ)I" },
    { "travelercastub/Library", "jniInitThread", "()I" },
    { "travelercastub/Library", "jniTermThread", "()I" },
    { "travelercastub/Library", "jniStartSession", "(Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Library", "jniEndSession", "(Ljava/lang/String;)I" },
    { "travelercastub/Memcached", "jniAddMemcachedValue", "(Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Memcached", "jniSetMemcachedValue", "(Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Memcached", "jniGetMemcachedValue", "(Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Directory", "jniLookupUser", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;Z)I" },
    { "travelercastub/Directory", "jniNameLookup", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;IILjava/util/Map;)I" },
    { "travelercastub/Directory", "jniGetServerName", "(Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Bodies", "jniPutAttachment", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[BJLjava/lang/String;)I" },
    { "travelercastub/Bodies", "jniGetAttachmentData", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Bodies", "jniClearAttachments", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Bodies", "jniStreamAttachment", "(Ljava/lang/String;Ljava/lang/Object;ZZ)I" },
    { "travelercastub/Databases", "jniSetDocRead", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)I" },
    { "travelercastub/Databases", "jniSetDocReadArray", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Databases", "jniGetDocRead", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I" },
    { "travelercastub/Library", "jniTraceControl", "(I)I" },
    { "travelercastub/Library", "jniStopTracing", "()I" },
    { "travelercastub/Library", "jniGetNotesSession", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;" },
    { "travelercastub/Changes", "jniGetModifiedDocList", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIZZ)I" },
    { "travelercastub/Access", "jniValidateUser", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/StringBuilder;Ljava/lang/StringBuilder;)I" },
    { "travelercastub/Changes", "jniGetChangedDbs", "(Ljava/lang/String;[BIIIZLjava/lang/Object;)I" },
    { "travelercastub/ServerInfo", "jniProcessTravelerStats", "(ILjava/lang/String;Ljava/lang/String;Ljava/util/Map;)I" },
    { "travelercastub/Databases", "jniGetProfileDocNoteId", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)I" },
    { "travelercastub/Notices", "jniProcessNotice", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;ZZLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Bodies", "jniCopyRichTextItem", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;)I" },
    { "travelercastub/Access", "jniHasTravelerPolicy", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/ServerInfo", "jniGetDominoServerLevel", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Access", "jniUpdatePolicy", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z" },
    { "travelercastub/Access", "jniCheckTravelerAccessRights", "(Ljava/lang/String;)I" },
    { "travelercastub/Databases", "jniFindFolderForNoteId", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/StringBuilder;)Z" },
    { "travelercastub/Security", "jniProcessEncryptedNote", "(Ljava/lang/String;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;ZZ)I" },
    { "travelercastub/Security", "jniAttachIdFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)I" },
    { "travelercastub/Directory", "jniConvertFullNameToInternetAddress", "(Ljava/lang/String;Ljava/lang/StringBuilder;)I" },
    { "travelercastub/Security", "jniValidateEncryptionRecipients", "(Ljava/lang/String;Ljava/lang/Object;Ljava/util/Map;ILjava/lang/String;Ljava/lang/String;ZZ)I" },
    { "travelercastub/Security", "jniShimmerProfileDelete", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Security", "jniSetIdFilePassword", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)I" },
    { "travelercastub/Bodies", "jniConvertBodyToHtml", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Library", "jniGetAPIErrorString", "(I)Ljava/lang/String;" },
    { "travelercastub/Databases", "jniReplaceDesign", "(Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Security", "jniIsUserVaultedUser", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Directory", "jniGetRemoteNamesList", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;" },
    { "travelercastub/Notices", "jniGetNotices", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/Object;" },
    { "travelercastub/Library", "jniCancelThreadsForUser", "(Ljava/lang/String;)I" },
    { "travelercastub/ServerInfo", "jniGetMemory", "()Ljava/lang/Object;" },
    { "travelercastub/ServerInfo", "jniGetDiskBusy", "()Z" },
    { "travelercastub/Library", "jniGetCurrentThreadId", "()J" },
    { "travelercastub/Databases", "jniGetQuotaOverage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J" },
    { "travelercastub/ServerInfo", "jniGetActualProcessTime", "()J" },
    { "travelercastub/Directory", "jniGetNameNsfName", "(Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Library", "jniDominoOSLoadProgram", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IJZ)I" },
    { "travelercastub/Databases", "jniRenameFolder", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/ServerInfo", "jniGetServerVersion", "(Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Library", "jniRefreshNotesIniSettings", "()V" },
    { "travelercastub/Library", "jniProcessShouldQuit", "()Z" },
    { "travelercastub/Library", "jniSetQuitRequested", "(Z)V" },
    { "travelercastub/Library", "jniIsServerRunning", "()Z" },
    { "travelercastub/ServerInfo", "jniGetRemoteStat", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Changes", "jniGetModifiedDocListContinued", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)I" },
    { "travelercastub/Databases", "jniGetDatabaseDesignFlags", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" },
    { "travelercastub/Library", "jniStartQOSProbe", "()V" },
    { "travelercastub/Library", "jniSetSaaSSite", "(I)V" },
    { "travelercastub/ServerInfo", "jniGetServerPingInfo", "(Ljava/lang/Object;)I" },
    { "travelercastub/Databases", "jniSearch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Set;)I" },
    { "travelercastub/Databases", "jniDoesDatabaseExist", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)I" },
    { "travelercastub/OutOfOffice", "jniGetOutOfOffice", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Z)I" },
    { "travelercastub/OutOfOffice", "jniSetOutOfOffice", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIII)I" },
    { "travelercastub/OutOfOffice", "jniSetOOOState", "(Ljava/lang/String;Ljava/lang/String;I)I" },
    { "travelercastub/Databases", "jniSetKeepSent", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)I" },
    { "travelercastub/Databases", "jniGetDominoFolderUnid", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/StringBuilder;)I" },
    { "travelercastub/Databases", "jniRemoveDeleteStubs", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Security", "jniValidateNotesIdPassword", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)I" },
    { "travelercastub/Bodies", "jniIsSMIMESignedOrSealed", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Security", "jniGetUserCertificates", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Databases", "jniOpenDatabase", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;" },
    { "travelercastub/Databases", "jniGetDbOpenStatus", "(Ljava/lang/String;)I" },
    { "travelercastub/Databases", "jniCopyDatabase", "(Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Access", "jniIsTrustedServer", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Databases", "jniDoesDocumentExist", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Bodies", "jniGetAttachmentFileName", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/String;" },
    { "travelercastub/Library", "jniFCListener", "()J" },
    { "travelercastub/Library", "jniShutDownFCListener", "()V" },
    { "travelercastub/Library", "jniCrash", "(Ljava/lang/String;)V" },
    { "travelercastub/Bodies", "jniGetFieldAsSummary", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Databases", "jniSetOutlookDevice", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Bodies", "jniMimeStreamRead", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/Bodies", "jniMimeStreamWrite", "(Ljava/lang/String;Ljava/lang/Object;)I" },
    { "travelercastub/ServerInfo", "jniInsightsAddEntry", "(Ljava/lang/String;Ljava/lang/String;)V" },
    { "travelercastub/Databases", "jniCloseNote", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Bodies", "jniCreateLMBCSByteArray", "(Ljava/util/Set;Ljava/io/ByteArrayOutputStream;)I" },
    { "travelercastub/Access", "jniRefreshServerACL", "()V" },
    { "travelercastub/Saas", "jniActiveActiveUserRequiredSite", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Saas", "jniActiveActiveUserPreferredSite", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I" },
    { "travelercastub/Saas", "jniGetSaaSUserCanEmptyTrash", "(Ljava/lang/String;)Z" },
    { "travelercastub/Bodies", "jniGetMimeHeaderParamValue", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" },
};

static jclass classes[COUNT];
static jmethodID methods[COUNT];

/* Finds the Java side when NativeAccess loads the library (in its class loader). */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    int i;
    (void) reserved;
    if (JNI_OK != (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8)) {
        return JNI_ERR;
    }
    for (i = 0; i < COUNT; i++) {
        jclass c = (*env)->FindClass(env, TARGETS[i].cls);
        if (NULL == c) {
            return JNI_ERR;
        }
        classes[i] = (jclass) (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
        methods[i] = (*env)->GetStaticMethodID(env, classes[i], TARGETS[i].name, TARGETS[i].sig);
        if (NULL == methods[i]) {
            return JNI_ERR;
        }
    }
    return JNI_VERSION_1_8;
}

JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    int i;
    (void) reserved;
    if (JNI_OK == (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8)) {
        for (i = 0; i < COUNT; i++) {
            if (NULL != classes[i]) {
                (*env)->DeleteGlobalRef(env, classes[i]);
            }
        }
    }
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniInitDll(JNIEnv *env, jobject self, jint a0, jboolean a1, jboolean a2, jint a3, jstring a4)
{
    (void) self;
    jvalue v[5];
    v[0].i = a0;
    v[1].z = a1;
    v[2].z = a2;
    v[3].i = a3;
    v[4].l = a4;
    return (*env)->CallStaticIntMethodA(env, classes[0], methods[0], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCloseDll(JNIEnv *env, jobject self, jboolean a0, jboolean a1)
{
    (void) self;
    jvalue v[2];
    v[0].z = a0;
    v[1].z = a1;
    return (*env)->CallStaticIntMethodA(env, classes[1], methods[1], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniInitThread(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticIntMethodA(env, classes[2], methods[2], NULL);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniTermThread(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticIntMethodA(env, classes[3], methods[3], NULL);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniStartSession(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[4], methods[4], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniEndSession(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticIntMethodA(env, classes[5], methods[5], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniAddMemcachedValue(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[6], methods[6], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetMemcachedValue(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[7], methods[7], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetMemcachedValue(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[8], methods[8], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniLookupUser(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jobject a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].l = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[9], methods[9], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniNameLookup(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jobjectArray a4, jobjectArray a5, jobjectArray a6, jobjectArray a7, jint a8, jint a9, jobject a10)
{
    (void) self;
    jvalue v[11];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].l = a4;
    v[5].l = a5;
    v[6].l = a6;
    v[7].l = a7;
    v[8].i = a8;
    v[9].i = a9;
    v[10].l = a10;
    return (*env)->CallStaticIntMethodA(env, classes[10], methods[10], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetServerName(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[11], methods[11], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniPutAttachment(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jbyteArray a4, jlong a5, jstring a6)
{
    (void) self;
    jvalue v[7];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].j = a5;
    v[6].l = a6;
    return (*env)->CallStaticIntMethodA(env, classes[12], methods[12], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetAttachmentData(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[13], methods[13], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniClearAttachments(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[14], methods[14], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniStreamAttachment(JNIEnv *env, jobject self, jstring a0, jobject a1, jboolean a2, jboolean a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].z = a2;
    v[3].z = a3;
    return (*env)->CallStaticIntMethodA(env, classes[15], methods[15], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetDocRead(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jint a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].i = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[16], methods[16], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetDocReadArray(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobject a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    return (*env)->CallStaticIntMethodA(env, classes[17], methods[17], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDocRead(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jint a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].i = a4;
    return (*env)->CallStaticIntMethodA(env, classes[18], methods[18], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniTraceControl(JNIEnv *env, jobject self, jint a0)
{
    (void) self;
    jvalue v[1];
    v[0].i = a0;
    return (*env)->CallStaticIntMethodA(env, classes[19], methods[19], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniStopTracing(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticIntMethodA(env, classes[20], methods[20], NULL);
}

JNIEXPORT jobject JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetNotesSession(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (jobject) (*env)->CallStaticObjectMethodA(env, classes[21], methods[21], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetModifiedDocList(JNIEnv *env, jobject self, jstring a0, jobject a1, jstring a2, jstring a3, jstring a4, jint a5, jint a6, jint a7, jboolean a8, jboolean a9)
{
    (void) self;
    jvalue v[10];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].i = a5;
    v[6].i = a6;
    v[7].i = a7;
    v[8].z = a8;
    v[9].z = a9;
    return (*env)->CallStaticIntMethodA(env, classes[22], methods[22], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniValidateUser(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobject a4, jobject a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].l = a5;
    return (*env)->CallStaticIntMethodA(env, classes[23], methods[23], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetChangedDbs(JNIEnv *env, jobject self, jstring a0, jbyteArray a1, jint a2, jint a3, jint a4, jboolean a5, jobject a6)
{
    (void) self;
    jvalue v[7];
    v[0].l = a0;
    v[1].l = a1;
    v[2].i = a2;
    v[3].i = a3;
    v[4].i = a4;
    v[5].z = a5;
    v[6].l = a6;
    return (*env)->CallStaticIntMethodA(env, classes[24], methods[24], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniProcessTravelerStats(JNIEnv *env, jobject self, jint a0, jstring a1, jstring a2, jobject a3)
{
    (void) self;
    jvalue v[4];
    v[0].i = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[25], methods[25], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetProfileDocNoteId(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[26], methods[26], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniProcessNotice(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jint a4, jstring a5, jboolean a6, jboolean a7, jstring a8, jstring a9, jobject a10, jstring a11, jstring a12)
{
    (void) self;
    jvalue v[13];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].i = a4;
    v[5].l = a5;
    v[6].z = a6;
    v[7].z = a7;
    v[8].l = a8;
    v[9].l = a9;
    v[10].l = a10;
    v[11].l = a11;
    v[12].l = a12;
    return (*env)->CallStaticIntMethodA(env, classes[27], methods[27], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCopyRichTextItem(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jint a4, jstring a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].i = a4;
    v[5].l = a5;
    return (*env)->CallStaticIntMethodA(env, classes[28], methods[28], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniHasTravelerPolicy(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jobject a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[29], methods[29], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDominoServerLevel(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticIntMethodA(env, classes[30], methods[30], v);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniUpdatePolicy(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticBooleanMethodA(env, classes[31], methods[31], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCheckTravelerAccessRights(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticIntMethodA(env, classes[32], methods[32], v);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniFindFolderForNoteId(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jobject a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].l = a4;
    return (*env)->CallStaticBooleanMethodA(env, classes[33], methods[33], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniProcessEncryptedNote(JNIEnv *env, jobject self, jstring a0, jint a1, jobject a2, jstring a3, jstring a4, jboolean a5, jboolean a6)
{
    (void) self;
    jvalue v[7];
    v[0].l = a0;
    v[1].i = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].z = a5;
    v[6].z = a6;
    return (*env)->CallStaticIntMethodA(env, classes[34], methods[34], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniAttachIdFile(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[35], methods[35], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniConvertFullNameToInternetAddress(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[36], methods[36], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniValidateEncryptionRecipients(JNIEnv *env, jobject self, jstring a0, jobject a1, jobject a2, jint a3, jstring a4, jstring a5, jboolean a6, jboolean a7)
{
    (void) self;
    jvalue v[8];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].l = a4;
    v[5].l = a5;
    v[6].z = a6;
    v[7].z = a7;
    return (*env)->CallStaticIntMethodA(env, classes[37], methods[37], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniShimmerProfileDelete(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[38], methods[38], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetIdFilePassword(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jboolean a6)
{
    (void) self;
    jvalue v[7];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].l = a5;
    v[6].z = a6;
    return (*env)->CallStaticIntMethodA(env, classes[39], methods[39], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniConvertBodyToHtml(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[40], methods[40], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetAPIErrorString(JNIEnv *env, jobject self, jint a0)
{
    (void) self;
    jvalue v[1];
    v[0].i = a0;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[41], methods[41], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniReplaceDesign(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[42], methods[42], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniIsUserVaultedUser(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticIntMethodA(env, classes[43], methods[43], v);
}

JNIEXPORT jobject JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetRemoteNamesList(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (jobject) (*env)->CallStaticObjectMethodA(env, classes[44], methods[44], v);
}

JNIEXPORT jobject JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetNotices(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    return (jobject) (*env)->CallStaticObjectMethodA(env, classes[45], methods[45], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCancelThreadsForUser(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticIntMethodA(env, classes[46], methods[46], v);
}

JNIEXPORT jobject JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetMemory(JNIEnv *env, jobject self)
{
    (void) self;
    return (jobject) (*env)->CallStaticObjectMethodA(env, classes[47], methods[47], NULL);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDiskBusy(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticBooleanMethodA(env, classes[48], methods[48], NULL);
}

JNIEXPORT jlong JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetCurrentThreadId(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticLongMethodA(env, classes[49], methods[49], NULL);
}

JNIEXPORT jlong JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetQuotaOverage(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticLongMethodA(env, classes[50], methods[50], v);
}

JNIEXPORT jlong JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetActualProcessTime(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticLongMethodA(env, classes[51], methods[51], NULL);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetNameNsfName(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[52], methods[52], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniDominoOSLoadProgram(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jlong a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].j = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[53], methods[53], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniRenameFolder(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    return (*env)->CallStaticIntMethodA(env, classes[54], methods[54], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetServerVersion(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[55], methods[55], v);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniRefreshNotesIniSettings(JNIEnv *env, jobject self)
{
    (void) self;
    (*env)->CallStaticVoidMethodA(env, classes[56], methods[56], NULL);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniProcessShouldQuit(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticBooleanMethodA(env, classes[57], methods[57], NULL);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetQuitRequested(JNIEnv *env, jobject self, jboolean a0)
{
    (void) self;
    jvalue v[1];
    v[0].z = a0;
    (*env)->CallStaticVoidMethodA(env, classes[58], methods[58], v);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniIsServerRunning(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticBooleanMethodA(env, classes[59], methods[59], NULL);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetRemoteStat(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[60], methods[60], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetModifiedDocListContinued(JNIEnv *env, jobject self, jstring a0, jobject a1, jstring a2, jstring a3, jint a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].i = a4;
    return (*env)->CallStaticIntMethodA(env, classes[61], methods[61], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDatabaseDesignFlags(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[62], methods[62], v);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniStartQOSProbe(JNIEnv *env, jobject self)
{
    (void) self;
    (*env)->CallStaticVoidMethodA(env, classes[63], methods[63], NULL);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetSaaSSite(JNIEnv *env, jobject self, jint a0)
{
    (void) self;
    jvalue v[1];
    v[0].i = a0;
    (*env)->CallStaticVoidMethodA(env, classes[64], methods[64], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetServerPingInfo(JNIEnv *env, jobject self, jobject a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticIntMethodA(env, classes[65], methods[65], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSearch(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jobject a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[66], methods[66], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniDoesDatabaseExist(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jint a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].i = a4;
    return (*env)->CallStaticIntMethodA(env, classes[67], methods[67], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetOutOfOffice(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobject a4, jboolean a5)
{
    (void) self;
    jvalue v[6];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].z = a5;
    return (*env)->CallStaticIntMethodA(env, classes[68], methods[68], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetOutOfOffice(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jint a8, jint a9, jint a10, jint a11)
{
    (void) self;
    jvalue v[12];
    v[0].l = a0;
    v[1].l = a1;
    v[2].i = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].l = a5;
    v[6].l = a6;
    v[7].l = a7;
    v[8].i = a8;
    v[9].i = a9;
    v[10].i = a10;
    v[11].i = a11;
    return (*env)->CallStaticIntMethodA(env, classes[69], methods[69], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetOOOState(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].i = a2;
    return (*env)->CallStaticIntMethodA(env, classes[70], methods[70], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetKeepSent(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jint a3, jstring a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].i = a3;
    v[4].l = a4;
    return (*env)->CallStaticIntMethodA(env, classes[71], methods[71], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDominoFolderUnid(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobject a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    return (*env)->CallStaticIntMethodA(env, classes[72], methods[72], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniRemoveDeleteStubs(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticIntMethodA(env, classes[73], methods[73], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniValidateNotesIdPassword(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jboolean a5, jboolean a6)
{
    (void) self;
    jvalue v[7];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].l = a4;
    v[5].z = a5;
    v[6].z = a6;
    return (*env)->CallStaticIntMethodA(env, classes[74], methods[74], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniIsSMIMESignedOrSealed(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[75], methods[75], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetUserCertificates(JNIEnv *env, jobject self, jint a0, jstring a1, jstring a2, jobject a3)
{
    (void) self;
    jvalue v[4];
    v[0].i = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[76], methods[76], v);
}

JNIEXPORT jobject JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniOpenDatabase(JNIEnv *env, jobject self, jstring a0, jobject a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (jobject) (*env)->CallStaticObjectMethodA(env, classes[77], methods[77], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetDbOpenStatus(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticIntMethodA(env, classes[78], methods[78], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCopyDatabase(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[79], methods[79], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniIsTrustedServer(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[80], methods[80], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniDoesDocumentExist(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[81], methods[81], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetAttachmentFileName(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jint a4)
{
    (void) self;
    jvalue v[5];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    v[4].i = a4;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[82], methods[82], v);
}

JNIEXPORT jlong JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniFCListener(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->CallStaticLongMethodA(env, classes[83], methods[83], NULL);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniShutDownFCListener(JNIEnv *env, jobject self)
{
    (void) self;
    (*env)->CallStaticVoidMethodA(env, classes[84], methods[84], NULL);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCrash(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    (*env)->CallStaticVoidMethodA(env, classes[85], methods[85], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetFieldAsSummary(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[86], methods[86], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniSetOutlookDevice(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticIntMethodA(env, classes[87], methods[87], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniMimeStreamRead(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[88], methods[88], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniMimeStreamWrite(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[89], methods[89], v);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniInsightsAddEntry(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    (*env)->CallStaticVoidMethodA(env, classes[90], methods[90], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCloseNote(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    (void) self;
    jvalue v[3];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    return (*env)->CallStaticIntMethodA(env, classes[91], methods[91], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniCreateLMBCSByteArray(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (*env)->CallStaticIntMethodA(env, classes[92], methods[92], v);
}

JNIEXPORT void JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniRefreshServerACL(JNIEnv *env, jobject self)
{
    (void) self;
    (*env)->CallStaticVoidMethodA(env, classes[93], methods[93], NULL);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniActiveActiveUserRequiredSite(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[94], methods[94], v);
}

JNIEXPORT jint JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniActiveActiveUserPreferredSite(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    (void) self;
    jvalue v[4];
    v[0].l = a0;
    v[1].l = a1;
    v[2].l = a2;
    v[3].l = a3;
    return (*env)->CallStaticIntMethodA(env, classes[95], methods[95], v);
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetSaaSUserCanEmptyTrash(JNIEnv *env, jobject self, jstring a0)
{
    (void) self;
    jvalue v[1];
    v[0].l = a0;
    return (*env)->CallStaticBooleanMethodA(env, classes[96], methods[96], v);
}

JNIEXPORT jstring JNICALL Java_com_pelrara_sync_dca_access_NativeAccess_jniGetMimeHeaderParamValue(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    (void) self;
    jvalue v[2];
    v[0].l = a0;
    v[1].l = a1;
    return (jstring) (*env)->CallStaticObjectMethodA(env, classes[97], methods[97], v);
}
