/*
 * Stand-in for the llama-jni library.
 *
 * The real library wraps llama.cpp and is not rebuilt here. This file gives
 * LlamaJNI the natives the app calls, so the app and its tests run on a host
 * without it:
 *   loadModel   - checks that the file starts with "GGUF" and hands out a handle
 *   generate    - streams the last user turn of the prompt back, one word per token
 *   unloadModel - releases the handle
 * It runs no model. Text is kept in JNI's modified UTF-8 both ways
 * (GetStringUTFChars in, NewStringUTF out), so any Java string round-trips.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 16

/* Live handles; 0 marks a free slot. */
static jlong live[MAX_HANDLES];
static jlong next_handle = 1;

static int find_handle(jlong h)
{
    for (int i = 0; i < MAX_HANDLES; i++)
        if (h > 0 && live[i] == h)
            return i;
    return -1;
}

static int is_space(char c)
{
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
}

/* Makes a Java String from len bytes of modified UTF-8 at s. */
static jstring new_string(JNIEnv *env, const char *s, size_t len)
{
    char *buf = malloc(len + 1);
    memcpy(buf, s, len);
    buf[len] = '\0';
    jstring str = (*env)->NewStringUTF(env, buf);
    free(buf);
    return str;
}

/* Returns a new handle if the file starts with "GGUF", else -1. */
JNIEXPORT jlong JNICALL
Java_com_pelmelio_lfm2_native_1_LlamaJNI_loadModel(JNIEnv *env, jobject thiz,
                                                   jstring path, jboolean useMmap)
{
    (void)thiz;
    (void)useMmap;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL)
        return -1;
    char magic[4];
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0)
        return -1;
    int slot = -1;
    for (int i = 0; i < MAX_HANDLES && slot < 0; i++)
        if (live[i] == 0)
            slot = i;
    if (slot < 0)
        return -1;
    live[slot] = next_handle++;
    return live[slot];
}

/*
 * Echoes the last user turn: the text after the last "<|im_start|>user\n" up
 * to its "<|im_end|>". Each token is a word with the whitespace after it,
 * passed to callback.invoke; "max_gen_tokens" in the config caps the count.
 * Returns the text streamed. An unknown handle throws IllegalStateException.
 */
JNIEXPORT jstring JNICALL
Java_com_pelmelio_lfm2_native_1_LlamaJNI_generate(JNIEnv *env, jobject thiz, jlong handle,
                                                  jstring prompt, jstring config,
                                                  jobject callback)
{
    (void)thiz;
    if (find_handle(handle) < 0) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ise, "Model not loaded");
        return NULL;
    }

    /* No "max_gen_tokens" in the config means no limit. */
    long max_tokens = -1;
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    const char *key = strstr(c, "\"max_gen_tokens\"");
    if (key != NULL && (key = strchr(key, ':')) != NULL)
        max_tokens = strtol(key + 1, NULL, 10);
    (*env)->ReleaseStringUTFChars(env, config, c);

    /* Find the last user turn; without one the reply is empty. */
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    const char *marker = "<|im_start|>user\n";
    const char *start = NULL;
    for (const char *s = strstr(p, marker); s != NULL; s = strstr(s + 1, marker))
        start = s + strlen(marker);
    if (start == NULL)
        start = p + strlen(p);
    const char *end = strstr(start, "<|im_end|>");
    if (end == NULL)
        end = start + strlen(start);

    jclass fn = (*env)->GetObjectClass(env, callback);
    jmethodID invoke = (*env)->GetMethodID(env, fn, "invoke",
                                           "(Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->DeleteLocalRef(env, fn);

    /* One token: leading whitespace, a word, then the whitespace after it. */
    const char *pos = start;
    for (long count = 0; pos < end && (max_tokens < 0 || count < max_tokens); count++) {
        const char *q = pos;
        while (q < end && is_space(*q))
            q++;
        while (q < end && !is_space(*q))
            q++;
        while (q < end && is_space(*q))
            q++;
        jstring token = new_string(env, pos, (size_t)(q - pos));
        jobject ret = (*env)->CallObjectMethod(env, callback, invoke, token);
        (*env)->DeleteLocalRef(env, token);
        if (ret != NULL)
            (*env)->DeleteLocalRef(env, ret);
        if ((*env)->ExceptionCheck(env)) {
            /* The callback threw: stop and let the exception reach Kotlin. */
            (*env)->ReleaseStringUTFChars(env, prompt, p);
            return NULL;
        }
        pos = q;
    }

    /* The tokens streamed are one run of the prompt, from start to pos. */
    jstring result = new_string(env, start, (size_t)(pos - start));
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    return result;
}

/* Releases the handle; unknown handles are ignored. */
JNIEXPORT void JNICALL
Java_com_pelmelio_lfm2_native_1_LlamaJNI_unloadModel(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    int slot = find_handle(handle);
    if (slot >= 0)
        live[slot] = 0;
}
