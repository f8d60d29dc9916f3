// Native side of com.cydalin.jerrysports.SoundTouch, built on the SoundTouch library.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

#include <cstdint>
#include <cstdio>
#include <cstring>
#include <vector>

using namespace soundtouch;

// Kept by setSettings for the next modulateSound. Tempo and rate are changes in percent.
static float tempoChange = 0;
static int pitchSemiTones = 0;
static float rateChange = 0;
static bool useQuickSeek = false;

static uint32_t le32(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

static void put32(unsigned char *p, uint32_t v) {
	for (int i = 0; i < 4; i++) p[i] = (unsigned char)(v >> (8 * i));
}

// Reads a 16-bit PCM WAV file into samples; false if it can't be read.
static bool readWav(const char *path, std::vector<short> &samples, int &channels, int &sampleRate) {
	FILE *f = fopen(path, "rb");
	if (!f) return false;
	std::vector<unsigned char> data;
	unsigned char chunk[4096];
	size_t n;
	while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) data.insert(data.end(), chunk, chunk + n);
	fclose(f);
	if (data.size() < 12 || memcmp(&data[0], "RIFF", 4) || memcmp(&data[8], "WAVE", 4)) return false;
	channels = 0;
	for (size_t pos = 12; pos + 8 <= data.size();) {
		uint32_t size = le32(&data[pos + 4]);
		size_t body = pos + 8;
		if (!memcmp(&data[pos], "fmt ", 4) && body + 16 <= data.size()) {
			channels = data[body + 2] | (data[body + 3] << 8);
			sampleRate = (int)le32(&data[body + 4]);
		} else if (!memcmp(&data[pos], "data", 4) && channels > 0) {
			size_t end = body + size < data.size() ? body + size : data.size();
			for (size_t i = body; i + 1 < end; i += 2) samples.push_back((short)(data[i] | (data[i + 1] << 8)));
			return true;
		}
		pos = body + size + (size & 1);
	}
	return false;
}

static void writeWav(const char *path, const std::vector<short> &samples, int channels, int sampleRate) {
	FILE *f = fopen(path, "wb");
	if (!f) return;
	uint32_t dataSize = samples.size() * 2;
	unsigned char header[44];
	memcpy(header, "RIFF", 4);
	put32(header + 4, 36 + dataSize);
	memcpy(header + 8, "WAVEfmt ", 8);
	put32(header + 16, 16);
	header[20] = 1; header[21] = 0;
	header[22] = channels; header[23] = 0;
	put32(header + 24, sampleRate);
	put32(header + 28, sampleRate * channels * 2);
	header[32] = channels * 2; header[33] = 0;
	header[34] = 16; header[35] = 0;
	memcpy(header + 36, "data", 4);
	put32(header + 40, dataSize);
	fwrite(header, 1, sizeof header, f);
	for (short s : samples) {
		unsigned char b[2] = {(unsigned char)(s & 0xff), (unsigned char)((s >> 8) & 0xff)};
		fwrite(b, 1, 2, f);
	}
	fclose(f);
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_cydalin_jerrysports_SoundTouch_getVersionString(JNIEnv *env, jobject) {
	return env->NewStringUTF(SoundTouch::getVersionString());
}

extern "C" JNIEXPORT void JNICALL
Java_com_cydalin_jerrysports_SoundTouch_setSettings(JNIEnv *, jobject, jfloat newTempo, jint newPitchSemi,
		jfloat newRate, jboolean quickSeek) {
	tempoChange = newTempo;
	pitchSemiTones = newPitchSemi;
	rateChange = newRate;
	useQuickSeek = quickSeek;
}

extern "C" JNIEXPORT void JNICALL
Java_com_cydalin_jerrysports_SoundTouch_modulateSound(JNIEnv *env, jobject, jstring inputFile, jstring outputFile) {
	const char *in = env->GetStringUTFChars(inputFile, 0);
	const char *out = env->GetStringUTFChars(outputFile, 0);
	std::vector<short> input;
	int channels = 1, sampleRate = 44100;
	if (readWav(in, input, channels, sampleRate)) {
		SoundTouch st;
		st.setSampleRate(sampleRate);
		st.setChannels(channels);
		st.setTempoChange(tempoChange);
		st.setPitchSemiTones(pitchSemiTones);
		st.setRateChange(rateChange);
		st.setSetting(SETTING_USE_QUICKSEEK, useQuickSeek);

		std::vector<SAMPLETYPE> buffer(input.size());
		for (size_t i = 0; i < input.size(); i++) buffer[i] = input[i] / 32768.0f;
		st.putSamples(buffer.data(), input.size() / channels);
		st.flush();

		std::vector<short> output;
		SAMPLETYPE received[4096];
		uint32_t frames;
		while ((frames = st.receiveSamples(received, 4096 / channels)) > 0) {
			for (uint32_t i = 0; i < frames * channels; i++) {
				float v = received[i] * 32768.0f;
				output.push_back((short)(v > 32767 ? 32767 : (v < -32768 ? -32768 : v)));
			}
		}
		writeWav(out, output, channels, sampleRate);
	}
	env->ReleaseStringUTFChars(inputFile, in);
	env->ReleaseStringUTFChars(outputFile, out);
}
