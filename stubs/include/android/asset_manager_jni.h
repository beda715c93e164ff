// Stand-in for the NDK's android/asset_manager_jni.h: AAssetManager_fromJava is in asset_manager.h.
#pragma once
#include <android/asset_manager.h>
