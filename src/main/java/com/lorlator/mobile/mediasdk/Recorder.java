/*
 * Captures 16-bit mono PCM from an AudioRecord on one thread and hands it, in packets of
 * milisPerPack milliseconds, to an IRecordDataHandler on a second thread. start() launches the
 * encode thread, and that thread launches the capture thread. The capture thread pushes each
 * packet into a shared RingBuffer while holding its monitor, then notifies. The encode thread pops
 * whole packets and waits when less than one is buffered. The volatile running flag stops both
 * loops, and mSkipNearNum carries overflow counts from capture to the next delivered packet;
 * release() stops both threads and then frees the AudioRecord and the optional input file.
 */
package com.lorlator.mobile.mediasdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.os.SystemClock;

import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Recorder {
    /**
     * When true at construction, mRecordFileName is opened and each captured packet is overwritten
     * with bytes from that file, which then plays in a loop.
     */
    public static boolean RecordFromFile = false;

    public static final int SAMPLE_RATE = 16000;
    /**
     * Packet bytes are frames * CHANNEL * BIT_PER_SAMPLE / 8, matching the mono 16-bit format
     * passed to AudioRecord.
     */
    public static final int CHANNEL = 1;
    public static final int BIT_PER_SAMPLE = 16;

    AudioRecord recorder = null;
    /**
     * Holds one packet; only the capture thread uses it, reading into it and then copying it into
     * mRecordDataBuffer.
     */
    byte buffer[] = null;
    int bufferLength = 0;
    int timeInterval = 0;

    volatile boolean running = false;
    private RecordEncodeThread recordEncodeThread = null;

    /**
     * Read by both worker threads, so it can be replaced or cleared while recording; each use
     * checks for null first.
     */
    volatile IRecordDataHandler cb = null;

    private FileInputStream mRecordFile = null;
    private String mRecordFileName = "/sdcard/audioorg.wav";
    /**
     * Shared by the capture and encode threads; every push and pop happens while holding its
     * monitor, which also serves for wait/notify.
     */
    RingBuffer mRecordDataBuffer = null;
    /**
     * Capture adds bufferLength for each push that overflows, and encode reads and zeroes the
     * count when it pops a packet.
     */
    AtomicInteger mSkipNearNum = new AtomicInteger(0);

    public static interface IRecordDataHandler {
        public void onRecordData(final byte[] data, boolean slience, final int skipNearNum);
        public void onRecordError();
        public void reset();
    }

    public Recorder(int microSampleRate, int audioSource, int milisPerPack/*per read interval*/) throws Exception {
        Log.i("yy-audio-record", "create recorder: frequency=" + microSampleRate + ";micType=" + audioSource + ";timeInterval=" + milisPerPack);
        this.timeInterval = milisPerPack;
        // The division runs first, so the remainder of rates that are not a multiple of 1000 is
        // lost: 44100 Hz at 20 ms gives 44 * 20 = 880 frames, not 882.
        int frames = microSampleRate / 1000 * milisPerPack;
        int minBufferSize = AudioRecord.getMinBufferSize(microSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) Log.w("yy-audio-record", "AudioRecord.getMinBufferSize() failed: bufferSize=" + minBufferSize);

        // At 16000 Hz and 20 ms: 320 frames * 1 * 16 / 8 = 640 bytes per packet.
        bufferLength = frames * CHANNEL * BIT_PER_SAMPLE / 8;
        buffer = new byte[bufferLength];

        // The ring and the AudioRecord buffer hold ten packets (6400 bytes in the example above)
        // unless the platform minimum is larger.
        int ringBufferSize = bufferLength * 10;
        if (minBufferSize > ringBufferSize) {
            // round the minimum buffer size up to a multiple of 20 ms of audio
            int bufferLength = microSampleRate * CHANNEL * BIT_PER_SAMPLE * 20 / 1000 / 8;
            // The local bufferLength shadows the field, so the packet size is unchanged. At 16000
            // Hz the step is 640 bytes, and a minimum of 7000 becomes (10 + 1) * 640 = 7040 bytes;
            // an exact multiple keeps its value.
            ringBufferSize = (minBufferSize / bufferLength + (minBufferSize % bufferLength != 0 ? 1 : 0)) * bufferLength;
        }
        mRecordDataBuffer = new RingBuffer(ringBufferSize);
        recorder = new AudioRecord(audioSource, microSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, ringBufferSize);
        Log.i("yy-audio-record", "AudioRecord created: bufferSize=" + ringBufferSize + ",minBufferSize=" + minBufferSize);
        // A failed native init is released here and thrown, so a constructed Recorder starts with
        // an initialized AudioRecord.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            throw new Exception("Record initialized failed");
        }

        if (RecordFromFile) {
            mRecordFile = new FileInputStream(mRecordFileName);
            // Skips the 44-byte canonical WAV header so that only sample data is read.
            mRecordFile.skip(44);
        }
    }

    public void setRecordDataHandler(IRecordDataHandler cb) {
        this.cb = cb;
    }

    /**
     * Only logs if already running or after release(). running is set before the thread starts, so
     * the new loops don't exit at once, and the ring is cleared so data from an earlier run is not
     * delivered.
     */
    public void start() {
        if (running) {
            Log.w("yy-audio-record", "Recorder is already running");
        } else if (recorder == null) {
            Log.e("yy-audio-record", "Recorder already released");
        } else {
            recorder.startRecording();
            running = true;
            mRecordDataBuffer.clear();
            Log.d("yy-audio-record", "Record start record & encode thread.");
            recordEncodeThread = new RecordEncodeThread();
            recordEncodeThread.start();
        }
    }

    /**
     * Clearing running ends both loops, and the interrupt wakes the encode thread if it is blocked
     * in wait(). The join makes the caller wait until that thread has also joined the capture
     * thread, so neither thread can call the handler afterwards.
     */
    private void stop() {
        if (!running) {
            Log.w("yy-audio-record", "Recorder already stopped");
        } else {
            running = false;
            Log.d("yy-audio-record", "Recorder stop native recorder");
            recorder.stop();
            Log.d("yy-audio-record", "Recorder stop record thread");

            if (recordEncodeThread != null) {
                recordEncodeThread.interrupt();
                try {
                    recordEncodeThread.join();
                } catch (InterruptedException e) {
                    Log.e("yy-audio-record", "Stop recorder encode thread was interrupted.");
                }
                recordEncodeThread = null;
            }

            Log.d("yy-audio-record", "Stop record thread done.");
        }
    }

    /**
     * A second call only logs in stop() and finds recorder and mRecordFile already null.
     */
    public void release() {
        stop();

        if (recorder != null) {
            Log.d("yy-audio-record", "Releasing native recorder.");
            recorder.release();
            recorder = null;
        }

        if (mRecordFile != null) {
            try {
                mRecordFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRecordFile = null;
        }
    }

    /**
     * Consumer side: it owns the capture thread's lifetime and delivers each popped packet to the
     * handler.
     */
    class RecordEncodeThread extends Thread {
        private RecordRecordThread recordRecordThread = null;

        public RecordEncodeThread() {
            super("Record & Encode thread");
        }

        @Override
        public void run() {
            // On Android, a negative value raises the thread's scheduling priority.
            Process.setThreadPriority(-12);

            int readSize = 0;
            // The same array is passed to the handler for every packet, and the next pop
            // overwrites it; a handler that keeps the data must copy it before returning.
            byte encodeData[] = new byte[bufferLength];

            recordRecordThread = new RecordRecordThread();
            recordRecordThread.start();

            while (running) {
                readSize = 0;
                int skipNum = 0;
                synchronized (mRecordDataBuffer) {
                    // pop returns either bufferLength or 0, never part of a packet.
                    readSize = mRecordDataBuffer.pop(bufferLength, encodeData);
                    if (readSize <= 0) {
                        try {
                            // Woken by the capture thread's notify or by the interrupt from
                            // stop(); either way the loop checks running again and retries the
                            // pop.
                            mRecordDataBuffer.wait();
                        } catch (InterruptedException e) {
                            Log.e("yy-audio-record", "record data buffer wait is interrupted.");
                        }
                    } else {
                        // Taken in the same locked section as the pop, so the count belongs to the
                        // packet about to be delivered.
                        skipNum = mSkipNearNum.getAndSet(0);
                    }
                }

                if (readSize > 0 && cb != null) {
                    // The mute state is read from SdkConfig for each packet and passed as the
                    // silence flag.
                    cb.onRecordData(encodeData, SdkConfig.instance().isMuted(), skipNum);
                }
            }

            if (recordRecordThread != null) {
                // The capture loop also ends on its own once running is false; the interrupt and
                // join make sure it has exited before this thread ends.
                recordRecordThread.interrupt();
                // The interrupt from stop can arrive before or during the join, so the join is
                // retried until capture has ended.
                while (recordRecordThread.isAlive()) {
                    try {
                        recordRecordThread.join();
                    } catch (InterruptedException e) {
                        Log.e("yy-audio-record", "Stop recorder record thread was interrupted.");
                    }
                }
                recordRecordThread = null;
            }
        }
    }

    /**
     * Producer side: it reads one packet at a time from AudioRecord and pushes each full packet
     * into the ring.
     */
    class RecordRecordThread extends Thread {
        private static final int READ_FAIL_THRESHOLD = 100;

        private int mReadFailCount = 0;

        public RecordRecordThread() {
            super("Record & Record thread");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // Receives the bytes the ring drops on overflow; they are not used afterwards.
            byte[] tmp = new byte[bufferLength];
            while (running) {
                if (recorder == null) {
                    Log.e("yy-audio-record", "[record thread] audio record instance is null!");
                    break;
                }

                // Only a full-length read is pushed; short reads go to the retry branch below.
                int result = recorder.read(buffer, 0, bufferLength);
                if (result == bufferLength) {
                    if (mRecordFile != null) {
                        int len = 0;
                        try {
                            len = mRecordFile.read(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A short file read reopens the file past its header, so the next read
                        // starts from the beginning; the partly refilled packet is still pushed.
                        if (len != bufferLength) {
                            try {
                                mRecordFile.close();
                                mRecordFile = new FileInputStream(mRecordFileName);
                                mRecordFile.skip(44);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mRecordDataBuffer) {
                        int skippedNum = mRecordDataBuffer.push(buffer, bufferLength, tmp);
                        if (skippedNum > 0) {
                            // Adds bufferLength whatever number of bytes push actually dropped;
                            // the log shows the running total.
                            skippedNum = mSkipNearNum.addAndGet(bufferLength);
                            Log.e("yy-audio-record", "buffer full!!! skippedNum=" + skippedNum);
                        }
                        // Wakes the encode thread if it is waiting for data.
                        mRecordDataBuffer.notify();
                    }
                } else if (result == AudioRecord.ERROR_BAD_VALUE ||
                        result == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e("yy-audio-record", "audio record read error:" + result);
                    // These read errors end the capture thread; the handler is told only if stop()
                    // has not already cleared running.
                    if (running && cb != null) {
                        cb.onRecordError();
                    }
                    break;
                } else {
                    // Other results, including short reads, are counted. Successful reads don't
                    // reset the counter, so every 100th such result calls onRecordError and
                    // restarts the count.
                    if (++mReadFailCount < READ_FAIL_THRESHOLD) {
                        Log.w("yy-audio-record", "recorder: read " + result + " bytes, error");
                    } else {
                        if (cb != null) {
                            cb.onRecordError();
                        }
                        mReadFailCount = 0;
                    }
                    // Waits one packet interval before trying again.
                    SystemClock.sleep(timeInterval);
                }
            }
        }
    }
}
