// Stand-in for the NDK's AAudio (aaudio/AAudio.h) on machines without Android: the members that
// the engine calls. A stream is a thread of its own that calls the data callback one burst at a
// time at the stream's rate, and discards what it renders.
#pragma once
#include <algorithm>
#include <atomic>
#include <chrono>
#include <condition_variable>
#include <cstdint>
#include <mutex>
#include <thread>
#include <vector>

typedef int32_t aaudio_result_t;
typedef int32_t aaudio_data_callback_result_t;
enum { AAUDIO_OK = 0, AAUDIO_CALLBACK_RESULT_CONTINUE = 0 };
enum { AAUDIO_FORMAT_PCM_FLOAT = 2, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY = 12 };

struct AAudioStream;
typedef aaudio_data_callback_result_t (*AAudioStream_dataCallback)(AAudioStream*, void* userData, void* audioData,
                                                                   int32_t numFrames);

struct AAudioStreamBuilder {
    int32_t channels = 2;
    AAudioStream_dataCallback callback = nullptr;
    void* userData = nullptr;
};

struct AAudioStream {
    AAudioStreamBuilder settings;
    int32_t rate = 48000, burst = 192, capacity = 192 * 16;
    std::atomic<int32_t> buffer{192 * 2}, xruns{0};
    bool running = false, closing = false;
    std::mutex mutex;
    std::condition_variable wake;
    std::thread thread;

    void loop() {
        std::vector<float> sound(burst * settings.channels);
        auto due = std::chrono::steady_clock::now();
        std::unique_lock<std::mutex> lock(mutex);
        while (!closing) {
            if (!running) {
                wake.wait(lock);
                due = std::chrono::steady_clock::now();
                continue;
            }
            lock.unlock();
            settings.callback(this, settings.userData, sound.data(), burst);
            due += std::chrono::microseconds(1000000LL * burst / rate);
            // A burst rendered later than the buffer could cover is an underrun.
            auto now = std::chrono::steady_clock::now();
            if (now > due + std::chrono::microseconds(1000000LL * buffer / rate)) xruns++, due = now;
            lock.lock();
            wake.wait_until(lock, due, [this] { return closing; });
        }
    }
};

inline aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder** builder) {
    *builder = new AAudioStreamBuilder();
    return AAUDIO_OK;
}
// The stand-in renders floats, the one format that the engine asks for.
inline void AAudioStreamBuilder_setFormat(AAudioStreamBuilder*, int32_t) {}
inline void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder* builder, int32_t channels) { builder->channels = channels; }
inline void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder*, int32_t) {}
inline void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder* builder, AAudioStream_dataCallback callback, void* userData) {
    builder->callback = callback;
    builder->userData = userData;
}
inline aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder* builder, AAudioStream** stream) {
    *stream = new AAudioStream();
    (*stream)->settings = *builder;
    (*stream)->thread = std::thread(&AAudioStream::loop, *stream);
    return AAUDIO_OK;
}
inline aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder* builder) {
    delete builder;
    return AAUDIO_OK;
}
inline aaudio_result_t AAudioStream_requestStart(AAudioStream* stream) {
    std::lock_guard<std::mutex> lock(stream->mutex);
    stream->running = true;
    stream->wake.notify_all();
    return AAUDIO_OK;
}
inline aaudio_result_t AAudioStream_requestPause(AAudioStream* stream) {
    std::lock_guard<std::mutex> lock(stream->mutex);
    stream->running = false;
    return AAUDIO_OK;
}
inline aaudio_result_t AAudioStream_close(AAudioStream* stream) {
    {
        std::lock_guard<std::mutex> lock(stream->mutex);
        stream->closing = true;
        stream->wake.notify_all();
    }
    stream->thread.join();
    delete stream;
    return AAUDIO_OK;
}
inline int32_t AAudioStream_getSampleRate(AAudioStream* stream) { return stream->rate; }
inline int32_t AAudioStream_getFramesPerBurst(AAudioStream* stream) { return stream->burst; }
inline int32_t AAudioStream_getBufferSizeInFrames(AAudioStream* stream) { return stream->buffer; }
inline int32_t AAudioStream_getXRunCount(AAudioStream* stream) { return stream->xruns; }
inline aaudio_result_t AAudioStream_setBufferSizeInFrames(AAudioStream* stream, int32_t frames) {
    return stream->buffer = std::clamp(frames, stream->burst, stream->capacity);
}
