// Replaces RecordHelper of the ZlwAudioRecorder library (served by no registry here), with only
// what the recorder plug-ins call: one process-wide recorder that reads 16-bit PCM from AudioRecord
// on its own thread and writes it as PCM, WAV or AAC (ADTS, through MediaCodec). MP3 needs an
// encoder that no package here serves, so an MP3 recording ends at once with an error.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RecordHelper {

    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    private static volatile RecordHelper instance;

    public static RecordHelper getInstance() {
        if (instance == null) {
            synchronized (RecordHelper.class) {
                if (instance == null) {
                    instance = new RecordHelper();
                }
            }
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private volatile RecordState state = RecordState.IDLE;
    private RecordDataListener recordDataListener;
    private RecordStateListener recordStateListener;
    private RecordResultListener recordResultListener;

    private RecordHelper() {
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        recordDataListener = listener;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        recordStateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        recordResultListener = listener;
    }

    /** Bytes of PCM one second of this recording takes. */
    public int calculateByteRate(RecordConfig config) {
        return config.getSampleRate() * config.getChannelCount() * config.getSampleBytes();
    }

    public void start(String filePath, RecordConfig config) {
        if (state != RecordState.IDLE && state != RecordState.STOP) {
            return;
        }
        if (filePath == null) {
            notifyError("no record file");
            return;
        }
        if (config.getFormat() == RecordConfig.RecordFormat.MP3) {
            notifyError("mp3 encoder unavailable");
            return;
        }
        setState(RecordState.RECORDING);
        new RecordThread(new File(filePath), config).start();
    }

    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private void setState(final RecordState newState) {
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordStateListener != null) {
                    recordStateListener.onStateChange(newState);
                }
            }
        });
    }

    private void notifyError(final String error) {
        state = RecordState.IDLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordStateListener != null) {
                    recordStateListener.onError(error);
                }
            }
        });
    }

    private void notifyFinish(final File file, final long duration) {
        state = RecordState.FINISH;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordStateListener != null) {
                    recordStateListener.onStateChange(RecordState.FINISH);
                }
                if (recordResultListener != null) {
                    recordResultListener.onResult(file, duration);
                }
                state = RecordState.IDLE;
            }
        });
    }

    private class RecordThread extends Thread {
        private final File file;
        private final RecordConfig config;

        RecordThread(File file, RecordConfig config) {
            super("RecordHelper");
            this.file = file;
            this.config = config;
        }

        @Override
        public void run() {
            int byteRate = calculateByteRate(config);
            int minBuffer = AudioRecord.getMinBufferSize(config.getSampleRate(), config.getChannelConfig(), config.getEncodingConfig());
            if (minBuffer <= 0) {
                notifyError("unsupported audio parameters");
                return;
            }
            int bufferSize = Math.max(minBuffer, byteRate / 10);
            AudioRecord audioRecord;
            try {
                audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(),
                        config.getChannelConfig(), config.getEncodingConfig(), bufferSize);
            } catch (RuntimeException e) {
                notifyError("audio record init failed: " + e.getMessage());
                return;
            }
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                notifyError("audio record init failed");
                return;
            }
            long maxBytes = config.getMaxDuration() > 0 ? config.getMaxDuration() * byteRate / 1000 : Long.MAX_VALUE;
            long recorded = 0;
            Sink sink = null;
            try {
                sink = openSink(file, config);
                byte[] buffer = new byte[bufferSize];
                audioRecord.startRecording();
                while (state != RecordState.STOP && recorded < maxBytes) {
                    if (state == RecordState.PAUSE) {
                        audioRecord.stop();
                        synchronized (lock) {
                            while (state == RecordState.PAUSE) {
                                lock.wait();
                            }
                        }
                        if (state == RecordState.RECORDING) {
                            audioRecord.startRecording();
                        }
                        continue;
                    }
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("audio record read error " + read);
                    }
                    if (read == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int size = (int) Math.min(read, maxBytes - recorded);
                    sink.write(buffer, size);
                    recorded += size;
                    RecordDataListener dataListener = recordDataListener;
                    if (dataListener != null) {
                        dataListener.onData(Arrays.copyOf(buffer, size));
                    }
                }
                if (state != RecordState.STOP) {
                    setState(RecordState.STOP);
                }
                sink.finish();
                sink = null;
            } catch (Exception e) {
                if (sink != null) {
                    sink.abort();
                }
                notifyError(String.valueOf(e.getMessage()));
                return;
            } finally {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
            notifyFinish(file, byteRate > 0 ? recorded * 1000 / byteRate : 0);
        }
    }

    private static Sink openSink(File file, RecordConfig config) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        switch (config.getFormat()) {
            case WAV:
                return new WavSink(file, config);
            case AAC:
                return new AacSink(file, config);
            default:
                return new PcmSink(file);
        }
    }

    private interface Sink {
        void write(byte[] data, int size) throws IOException;

        void finish() throws IOException;

        void abort();
    }

    private static class PcmSink implements Sink {
        private final FileOutputStream out;

        PcmSink(File file) throws IOException {
            out = new FileOutputStream(file);
        }

        @Override
        public void write(byte[] data, int size) throws IOException {
            out.write(data, 0, size);
        }

        @Override
        public void finish() throws IOException {
            out.close();
        }

        @Override
        public void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** PCM behind a 44-byte RIFF header whose sizes are filled in at the end. */
    private static class WavSink implements Sink {
        private final RandomAccessFile out;
        private final RecordConfig config;
        private long dataSize;

        WavSink(File file, RecordConfig config) throws IOException {
            this.config = config;
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[44]);
        }

        @Override
        public void write(byte[] data, int size) throws IOException {
            out.write(data, 0, size);
            dataSize += size;
        }

        @Override
        public void finish() throws IOException {
            int channels = config.getChannelCount();
            int bits = config.getSampleBytes() * 8;
            int byteRate = config.getSampleRate() * channels * config.getSampleBytes();
            ByteBuffer header = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(config.getSampleRate()).putInt(byteRate)
                    .putShort((short) (channels * config.getSampleBytes())).putShort((short) bits);
            header.put("data".getBytes()).putInt((int) dataSize);
            out.seek(0);
            out.write(header.array());
            out.close();
        }

        @Override
        public void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** AAC-LC frames from MediaCodec, each behind an ADTS header. */
    private static class AacSink implements Sink {
        private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        private final FileOutputStream out;
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final int sampleRateIndex;
        private final int channels;
        private final int byteRate;
        private long presentationUs;
        private long written;

        AacSink(File file, RecordConfig config) throws IOException {
            channels = config.getChannelCount();
            byteRate = config.getSampleRate() * channels * config.getSampleBytes();
            int index = Arrays.binarySearch(reverse(SAMPLE_RATES), config.getSampleRate());
            sampleRateIndex = index >= 0 ? SAMPLE_RATES.length - 1 - index : 4;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.getSampleRate(), channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, byteRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            out = new FileOutputStream(file);
        }

        private static int[] reverse(int[] values) {
            int[] copy = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                copy[i] = values[values.length - 1 - i];
            }
            return copy;
        }

        @Override
        public void write(byte[] data, int size) throws IOException {
            int offset = 0;
            while (offset < size) {
                int inIndex = codec.dequeueInputBuffer(10000);
                if (inIndex < 0) {
                    drain(false);
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(inIndex);
                int chunk = Math.min(size - offset, input.remaining());
                input.put(data, offset, chunk);
                codec.queueInputBuffer(inIndex, 0, chunk, presentationUs, 0);
                written += chunk;
                presentationUs = written * 1000000L / byteRate;
                offset += chunk;
                drain(false);
            }
        }

        private void drain(boolean endOfStream) throws IOException {
            int waits = 0;
            while (true) {
                int outIndex = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // At the end the codec gets about a second to hand back its last frames.
                    if (!endOfStream || ++waits > 100) {
                        return;
                    }
                    continue;
                }
                if (outIndex < 0) {
                    continue;
                }
                boolean codecConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (info.size > 0 && !codecConfig) {
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    byte[] frame = new byte[info.size + 7];
                    writeAdtsHeader(frame, frame.length);
                    output.position(info.offset);
                    output.get(frame, 7, info.size);
                    out.write(frame);
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }

        private void writeAdtsHeader(byte[] packet, int length) {
            int profile = 2; // AAC LC
            packet[0] = (byte) 0xFF;
            packet[1] = (byte) 0xF1;
            packet[2] = (byte) (((profile - 1) << 6) + (sampleRateIndex << 2) + (channels >> 2));
            packet[3] = (byte) (((channels & 3) << 6) + (length >> 11));
            packet[4] = (byte) ((length & 0x7FF) >> 3);
            packet[5] = (byte) (((length & 7) << 5) + 0x1F);
            packet[6] = (byte) 0xFC;
        }

        @Override
        public void finish() throws IOException {
            int inIndex = codec.dequeueInputBuffer(10000);
            if (inIndex >= 0) {
                codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            codec.stop();
            codec.release();
            out.close();
        }

        @Override
        public void abort() {
            try {
                codec.release();
                out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
