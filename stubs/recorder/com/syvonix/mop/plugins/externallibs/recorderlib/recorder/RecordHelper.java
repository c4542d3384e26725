// Replaces RecordHelper of the ZlwAudioRecorder library (served by no registry here), with only
// what the recorder plug-ins call: one process-wide recorder that reads 16-bit PCM from AudioRecord
// on its own thread and writes it as PCM, WAV, AAC (ADTS, through MediaCodec) or MP3 (through
// jump3r, a Java port of the LAME encoder).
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

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.Closeable;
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
            case MP3:
                return new Mp3Sink(file, config);
            default:
                return new PcmSink(file);
        }
    }

    /** Closes a sink's output when its recording failed (abort); a failure to close is ignored. */
    private static void closeQuietly(Closeable out) {
        try {
            out.close();
        } catch (IOException ignored) {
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
            closeQuietly(out);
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
            closeQuietly(out);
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

    /**
     * MPEG layer III frames from LAME (jump3r). Its parts are wired here as its own LameEncoder
     * wires them, since that class takes javax.sound formats, which Android doesn't have.
     */
    private static class Mp3Sink implements Sink {
        private final FileOutputStream out;
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;

        /**
         * The library itself hands MP3 encoding to a separate encoder thread built on a native
         * LAME build; here Mp3Sink encodes inside write, on the recording thread between
         * AudioRecord reads, so a slow encode delays the next read.
         */
        Mp3Sink(File file, RecordConfig config) throws IOException {
            channels = config.getChannelCount();
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version version = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            Interface intf = new Interface();
            Common common = new Common();
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
            bs.setModules(ga, mpg, version, vbr);
            id3.setModules(bs, version);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, version);
            mpg.setModules(intf, common);
            intf.setModules(vbr, common);
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = config.getSampleRate();
            flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("mp3 encoder init failed");
            }
            out = new FileOutputStream(file);
        }

        @Override
        public void write(byte[] data, int size) throws IOException {
            // 16-bit little-endian samples, interleaved, as LAME's 32-bit ints.
            int samples = size / 2 / channels;
            int[] left = new int[samples];
            int[] right = new int[samples];
            for (int i = 0; i < samples; i++) {
                int at = i * 2 * channels;
                left[i] = ((data[at] & 0xFF) << 16) | (data[at + 1] << 24);
                right[i] = channels == 2 ? ((data[at + 2] & 0xFF) << 16) | (data[at + 3] << 24) : left[i];
            }
            // LAME's worst case for a buffer: 1.25 times the samples plus 7200 bytes.
            byte[] mp3 = new byte[samples * 5 / 4 + 7200];
            int encoded = lame.lame_encode_buffer_int(flags, left, right, samples, mp3, 0, mp3.length);
            if (encoded < 0) {
                throw new IOException("mp3 encode error " + encoded);
            }
            out.write(mp3, 0, encoded);
        }

        @Override
        public void finish() throws IOException {
            byte[] mp3 = new byte[7200];
            int encoded = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (encoded > 0) {
                out.write(mp3, 0, encoded);
            }
            lame.lame_close(flags);
            out.close();
        }

        @Override
        public void abort() {
            closeQuietly(out);
        }
    }
}
