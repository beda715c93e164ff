// Stand-in for the NDK's asset manager (android/asset_manager.h, asset_manager_jni.h) on machines
// without Android: the members that the engine calls, reading an asset whole through the Java
// AssetManager that the engine is handed.
#pragma once
#include <jni.h>
#include <sys/types.h>
#include <vector>

struct AAssetManager {
    JNIEnv* env;
    jobject assets;
};
struct AAsset {
    std::vector<jbyte> bytes;
};
enum { AASSET_MODE_BUFFER = 3 };

// Like the local reference it holds, the manager serves during the native call it was made in.
inline AAssetManager* AAssetManager_fromJava(JNIEnv* env, jobject assets) {
    thread_local AAssetManager manager;
    manager = {env, assets};
    return &manager;
}
inline AAsset* AAssetManager_open(AAssetManager* manager, const char* name, int) {
    JNIEnv* env = manager->env;
    jmethodID open = env->GetMethodID(env->GetObjectClass(manager->assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = env->CallObjectMethod(manager->assets, open, env->NewStringUTF(name));
    if (env->ExceptionCheck()) return env->ExceptionClear(), nullptr;
    jclass stream = env->GetObjectClass(in);
    auto data = static_cast<jbyteArray>(env->CallObjectMethod(in, env->GetMethodID(stream, "readAllBytes", "()[B")));
    bool failed = env->ExceptionCheck();
    env->ExceptionClear();
    env->CallVoidMethod(in, env->GetMethodID(stream, "close", "()V"));
    env->ExceptionClear();
    if (failed) return nullptr;
    AAsset* asset = new AAsset{std::vector<jbyte>(env->GetArrayLength(data))};
    env->GetByteArrayRegion(data, 0, asset->bytes.size(), asset->bytes.data());
    return asset;
}
inline off_t AAsset_getLength(AAsset* asset) { return asset->bytes.size(); }
inline const void* AAsset_getBuffer(AAsset* asset) { return asset->bytes.data(); }
inline void AAsset_close(AAsset* asset) { delete asset; }
