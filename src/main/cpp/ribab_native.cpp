// The ribab's sound engine: each note plays the looped sample ribab.wav, resampled from its root
// note, through an AAudio output stream. The page's values are those of shared/bridge.md.
#include <jni.h>
#include <aaudio/AAudio.h>
#include <android/asset_manager.h>
#include <android/asset_manager_jni.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <mutex>
#include <vector>

namespace {

const int ROOT_NOTE = 57;  // ribab.wav is a tone at A3, 220 Hz
const int VOICES = 16;
const float SHORT_NOTE_SECONDS = 0.3f, ECHO_SECONDS = 0.3f;
const float COMBS[4] = {0.0253f, 0.0269f, 0.0290f, 0.0307f}, PASSES[2] = {0.0051f, 0.0126f};
const float ROOM_SIZES[4] = {0.5f, 0.75f, 1.0f, 1.4f};  // the reverb's programs
const char* PROFILES[3] = {"low", "balanced", "playback"};

struct Voice {
    int key = -1;  // the note as it came, which its note off names
    bool held = false;
    int stage = 0;  // 0 silent, 1 attack and hold, 2 release
    float level = 0, gain = 0, pos = 0, pitch = 0, target = 0, slide = 0;
    long age = 0;
};

struct Engine {
    std::vector<float> sample;
    float sampleRate = 44100, rate = 48000, peak = 0, lastPitch = -1;
    AAudioStream* stream = nullptr;
    Voice voices[VOICES];
    int latency = 0, volume = 80, attack = 10, release = 200, glide = 0, delay = 0, transpose = 0;
    int channel = 0, curve = 0, mode = 0;
    int reverbOn = 0, program = 0, mix = 30, decay = 50, damping = 50, predelay = 20, diffusion = 50;
    std::vector<float> echo, pre, comb[4], pass[2];
    size_t echoPos = 0, prePos = 0, combPos[4] = {}, passPos[2] = {};
    float combLow[4] = {};
};

// Guards the engine against the UI, bridge and MIDI threads while the stream's callback renders.
// The engine is never destroyed, so a stream still running when the process exits finds it whole.
std::mutex guard;
Engine& engine = *new Engine();

bool loadWav(const unsigned char* p, size_t n, Engine& e) {
    if (n < 12 || memcmp(p, "RIFF", 4) || memcmp(p + 8, "WAVE", 4)) return false;
    bool mono16 = false;
    for (size_t at = 12; at + 8 <= n;) {
        uint32_t size;
        memcpy(&size, p + at + 4, 4);
        const unsigned char* body = p + at + 8;
        if (size > n - at - 8) return false;
        uint16_t format[8];
        if (!memcmp(p + at, "fmt ", 4) && size >= 16) {
            memcpy(format, body, 16);  // format, channels, rate (2 words), byte rate, align, bits
            mono16 = format[0] == 1 && format[1] == 1 && format[7] == 16;
            e.sampleRate = format[2] | format[3] << 16;
        } else if (!memcmp(p + at, "data", 4) && mono16) {
            e.sample.resize(size / 2);
            for (size_t i = 0; i < e.sample.size(); i++) {
                int16_t s;
                memcpy(&s, body + 2 * i, 2);
                e.sample[i] = s / 32768.f;
            }
        }
        at += 8 + size + (size & 1);
    }
    return !e.sample.empty();
}

void applyLatency(Engine& e) {
    if (e.stream) AAudioStream_setBufferSizeInFrames(e.stream, AAudioStream_getFramesPerBurst(e.stream) << (e.latency + 1));
}

void sizeReverb(Engine& e) {
    for (int i = 0; i < 4; i++) e.comb[i].assign(size_t(COMBS[i] * ROOM_SIZES[e.program] * e.rate), 0), e.combPos[i] = 0;
}

void noteOn(Engine& e, int key, int velocity) {
    float note = std::clamp(key + e.transpose, 0, 127), v = velocity / 127.f;
    // A released note that sounds on, as sustain mode keeps it, ends at the next one.
    for (Voice& o : e.voices) if (o.stage && !o.held) o.stage = 2;
    Voice* chosen = nullptr;  // the key's own voice, else a silent one, else the oldest
    for (Voice& o : e.voices) {
        if (o.stage && o.key == key) { chosen = &o; break; }
        if (!chosen || (chosen->stage && (!o.stage || o.age > chosen->age))) chosen = &o;
    }
    Voice& o = *chosen;
    o = Voice();
    o.key = key;
    o.held = true;
    o.stage = 1;
    o.gain = e.curve == 1 ? std::sqrt(v) : e.curve == 2 ? v * v : v;
    o.target = note;
    o.pitch = e.glide > 0 && e.lastPitch >= 0 ? e.lastPitch : note;
    o.slide = e.glide > 0 ? std::fabs(note - o.pitch) / (e.glide * e.rate / 1000) : 0;
    e.lastPitch = note;
}

void noteOff(Engine& e, int key) {
    for (Voice& o : e.voices) {
        if (o.key != key || !o.held) continue;
        o.held = false;
        if (e.mode != 1 && o.stage) o.stage = 2;
    }
}

void midi(Engine& e, int status, int d1, int d2) {
    int type = status & 0xF0;
    if (type == 0xB0 && d1 == 123) {  // All Notes Off, on any channel
        for (Voice& o : e.voices) o.held = false, o.stage = o.stage ? 2 : 0;
        return;
    }
    if (e.channel && (status & 0x0F) != e.channel - 1) return;
    if (type == 0x90 && d2 > 0) noteOn(e, d1, d2);
    else if (type == 0x80 || type == 0x90) noteOff(e, d1);
}

float reverb(Engine& e, float x) {
    size_t n = e.pre.size();
    e.pre[e.prePos] = x;
    float in = e.pre[(e.prePos + n - std::min(n - 1, size_t(e.predelay * e.rate / 1000))) % n], out = 0;
    e.prePos = (e.prePos + 1) % n;
    float feedback = 0.7f + 0.28f * e.decay / 100, damp = 0.05f + 0.9f * e.damping / 100;
    for (int i = 0; i < 4; i++) {
        float& y = e.comb[i][e.combPos[i]];
        e.combPos[i] = (e.combPos[i] + 1) % e.comb[i].size();
        out += y / 4;
        e.combLow[i] = y * (1 - damp) + e.combLow[i] * damp;
        y = in + e.combLow[i] * feedback;
    }
    float g = 0.3f + 0.4f * e.diffusion / 100;
    for (int i = 0; i < 2; i++) {
        float& b = e.pass[i][e.passPos[i]];
        e.passPos[i] = (e.passPos[i] + 1) % e.pass[i].size();
        float y = b - g * out;
        b = out + g * y;
        out = y;
    }
    return out;
}

aaudio_data_callback_result_t render(AAudioStream*, void*, void* data, int32_t frames) {
    std::lock_guard<std::mutex> lock(guard);
    Engine& e = engine;
    float* out = static_cast<float*>(data);
    float attackStep = e.attack ? 1000 / (e.attack * e.rate) : 1, releaseStep = e.release ? 1000 / (e.release * e.rate) : 1;
    size_t n = e.sample.size();
    for (int f = 0; f < frames; f++) {
        float dry = 0;
        for (Voice& o : e.voices) {
            if (!o.stage) continue;
            if (e.mode == 2 && o.stage == 1 && o.age >= SHORT_NOTE_SECONDS * e.rate) o.stage = 2;
            if (o.stage == 1) o.level = std::min(1.f, o.level + attackStep);
            else if ((o.level -= releaseStep) <= 0) { o = Voice(); continue; }
            if (o.pitch < o.target) o.pitch = std::min(o.target, o.pitch + o.slide);
            if (o.pitch > o.target) o.pitch = std::max(o.target, o.pitch - o.slide);
            size_t i = size_t(o.pos);
            float frac = o.pos - i;
            dry += (e.sample[i] * (1 - frac) + e.sample[(i + 1) % n] * frac) * o.level * o.gain;
            o.pos = std::fmod(o.pos + std::exp2((o.pitch - ROOT_NOTE) / 12) * e.sampleRate / e.rate, float(n));
            o.age++;
        }
        float& echo = e.echo[e.echoPos];
        float amount = e.delay / 100.f, wet = echo;
        e.echoPos = (e.echoPos + 1) % e.echo.size();
        echo = dry + wet * amount * 0.6f;
        dry += wet * amount;
        if (e.reverbOn) dry += (reverb(e, dry) - dry) * e.mix / 100;
        float y = std::clamp(dry * e.volume / 100, -1.f, 1.f);
        e.peak = std::max(e.peak, std::fabs(y));
        out[f] = y;
    }
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

// Closes the stream outside the guard, since closing waits for a callback that may be waiting on it.
void closeStream() {
    AAudioStream* stream;
    {
        std::lock_guard<std::mutex> lock(guard);
        stream = engine.stream;
        engine.stream = nullptr;
    }
    if (stream) AAudioStream_close(stream);
}

bool open(JNIEnv* env, jobject assets) {
    std::lock_guard<std::mutex> lock(guard);
    Engine& e = engine;
    e = Engine();
    AAsset* asset = AAssetManager_open(AAssetManager_fromJava(env, assets), "ribab.wav", AASSET_MODE_BUFFER);
    if (!asset) return false;
    bool loaded = loadWav(static_cast<const unsigned char*>(AAsset_getBuffer(asset)), AAsset_getLength(asset), e);
    AAsset_close(asset);
    AAudioStreamBuilder* builder;
    if (!loaded || AAudio_createStreamBuilder(&builder) != AAUDIO_OK) return false;
    AAudioStreamBuilder_setFormat(builder, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setChannelCount(builder, 1);
    AAudioStreamBuilder_setPerformanceMode(builder, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    AAudioStreamBuilder_setDataCallback(builder, render, nullptr);
    aaudio_result_t result = AAudioStreamBuilder_openStream(builder, &e.stream);
    AAudioStreamBuilder_delete(builder);
    if (result != AAUDIO_OK) return e.stream = nullptr, false;
    e.rate = AAudioStream_getSampleRate(e.stream);
    e.echo.assign(size_t(ECHO_SECONDS * e.rate), 0);
    e.pre.assign(size_t(0.2f * e.rate) + 1, 0);
    for (int i = 0; i < 2; i++) e.pass[i].assign(size_t(PASSES[i] * e.rate), 0);
    sizeReverb(e);
    applyLatency(e);
    return true;
}

template <typename Change> void set(Change change) {
    std::lock_guard<std::mutex> lock(guard);
    change(engine);
}

}  // namespace

#define NATIVE(type, name, ...) extern "C" JNIEXPORT type JNICALL Java_com_ellenor_ribab_MainActivity_##name([[maybe_unused]] JNIEnv* env, jclass, ##__VA_ARGS__)
#define SETTER(name, field, low, high) NATIVE(void, name, jint v) { set([v](Engine& e) { e.field = std::clamp<int>(v, low, high); }); }

NATIVE(jboolean, nativeInit, jobject assets) {
    closeStream();
    return open(env, assets);
}

NATIVE(jboolean, nativeStart) {
    std::lock_guard<std::mutex> lock(guard);
    return engine.stream && AAudioStream_requestStart(engine.stream) == AAUDIO_OK;
}

NATIVE(void, nativeStop) {
    std::lock_guard<std::mutex> lock(guard);
    if (engine.stream) AAudioStream_requestPause(engine.stream);
}

NATIVE(void, nativeShutdown) {
    closeStream();
    set([](Engine& e) { e = Engine(); });
}

NATIVE(void, nativeMidi, jint status, jint d1, jint d2) {
    set([=](Engine& e) { midi(e, status, d1, d2); });
}

NATIVE(void, nativeSetLatency, jint v) {
    set([v](Engine& e) { e.latency = std::clamp(v, 0, 2); applyLatency(e); });
}

NATIVE(jint, nativeOutputPeak) {
    std::lock_guard<std::mutex> lock(guard);
    int peak = int(std::ceil(engine.peak * 100));
    engine.peak = 0;
    return peak;
}

SETTER(nativeSetVolume, volume, 0, 100)
SETTER(nativeSetAttack, attack, 0, 2000)
SETTER(nativeSetRelease, release, 0, 3000)
SETTER(nativeSetGlide, glide, 0, 1000)
SETTER(nativeSetDelay, delay, 0, 100)
SETTER(nativeSetTranspose, transpose, -12, 12)
SETTER(nativeSetChannel, channel, 0, 16)
SETTER(nativeSetCurve, curve, 0, 2)
SETTER(nativeSetMode, mode, 0, 2)

NATIVE(void, nativeSetReverb, jint enabled, jint program, jint mix, jint decay, jint damping, jint predelay, jint diffusion) {
    set([=](Engine& e) {
        auto percent = [](int v) { return std::clamp(v, 0, 100); };
        e.reverbOn = enabled != 0;
        e.mix = percent(mix), e.decay = percent(decay), e.damping = percent(damping), e.diffusion = percent(diffusion);
        e.predelay = std::clamp(predelay, 0, 200);
        if (std::clamp(program, 0, 3) != e.program) e.program = std::clamp(program, 0, 3), sizeReverb(e);
    });
}

NATIVE(jstring, nativeDiagnostics) {
    char line[160] = "AAudio: no stream";
    {
        std::lock_guard<std::mutex> lock(guard);
        Engine& e = engine;
        int notes = std::count_if(e.voices, e.voices + VOICES, [](const Voice& o) { return o.stage != 0; });
        if (e.stream)
            snprintf(line, sizeof line, "AAudio %d Hz, burst %d, buffer %d frames, latency %s, xruns %d, notes %d",
                     AAudioStream_getSampleRate(e.stream), AAudioStream_getFramesPerBurst(e.stream),
                     AAudioStream_getBufferSizeInFrames(e.stream), PROFILES[e.latency],
                     AAudioStream_getXRunCount(e.stream), notes);
    }
    return env->NewStringUTF(line);
}
