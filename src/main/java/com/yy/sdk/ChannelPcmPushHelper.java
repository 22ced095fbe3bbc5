/*
 * Feeds audio into the media layer from one of three sources, each on its own worker thread: raw
 * PCM files, decoded MP3 PCM sent as headed frames, or decoded MP3 PCM sent through
 * PushOuterAudioData. Callers set input with pushPcmFilePaths or pushMp3FilePath while idle, call
 * a start method, and later call stopPushing. The volatile mIsThreadRun flag is shared by the
 * caller, the worker and the main-looper runnables. Start methods set it; stopPushing or a worker
 * reaching the end of its data clears it. For MP3 sources, decode reads are posted to the main
 * looper and queued in mPcmDataCache, which the worker drains oldest first.
 */
package com.yy.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norletix.video.MediaVideoImp;
import com.bratevik.outlet.IProtoMgr;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ChannelPcmPushHelper {
    public ChannelPcmPushHelper() {
    }

    private static ChannelPcmPushHelper sPcmPushHelper = null;

    public static ChannelPcmPushHelper instance() {
        if (sPcmPushHelper == null) {
            sPcmPushHelper = new ChannelPcmPushHelper();
        }
        return sPcmPushHelper;
    }


    /**
     * Bound to the main looper, so the MP3 tasks' read runnables run on the UI thread rather than
     * on the worker.
     */
    private static final Handler gMainHandler = new Handler(Looper.getMainLooper());


    private static final String TAG = "ChannePcmPushThread";

    /**
     * pushPcmFilePaths keeps at most this many paths, and buildAudioHeader returns null for more
     * than 2.
     */
    private static final int kMaxPcmFileCount = 2;
    private ArrayList<String> mPcmFilePaths = new ArrayList<String>();
    private ArrayList<DataInputStream> mDataInputStreams = new ArrayList<DataInputStream>();

    /**
     * Volatile because it is written and polled from the caller's thread, the worker and
     * main-looper runnables; each worker loop exits on the next pass after it turns false.
     */
    private volatile boolean mIsThreadRun = false;

    /**
     * Each path's header is 8 bytes: a 4-byte big-endian sampling rate, the channel count, the
     * precision, then a 2-byte big-endian read size.
     */
    private final int mHeaderBytes = 8;
    private final int mSamplingFrequency = 44100;
    private final byte mChannels = 2;
    private final byte mPrecision = 2;
    /**
     * 3528 bytes is 20 ms of audio: 44100 samples/s × 2 channels × 2 bytes × 0.02 s. This matches
     * the 20 ms push interval of the PCM and MP3 tasks.
     */
    private final int mReadBytes = 3528;

    /**
     * Half a frame, 1764 bytes or 10 ms, matching the 10 ms interval of the MP3 plus microphone
     * task.
     */
    private final int mMp3MicphoneReadBytes = 1764;

    private String mCurrentMp3FilePath = null;
    private Thread mCurrentThread = null;
    /**
     * Queue of decoded MP3 chunks. Main-looper runnables append to it and the worker removes index
     * 0; every access locks on the list itself.
     */
    private ArrayList<byte[]> mPcmDataCache = new ArrayList<byte[]>();

    /**
     * Linear gain used by updateMp3DataByFactor, kept within 0..1 by updateMp3VolumeFactor.
     */
    private float mVolumeFactor = 1.0f;

    /****************************************************
     * 设置pcm文件路径
     * pcmFilePaths:支持多说话人,最多支持为kMaxPcmFileCount
     ****************************************************/
    public void pushPcmFilePaths(ArrayList<String> pcmFilePaths) {
        // Ignored while a worker runs, so the list read by openPcmInputStreams cannot change under
        // it. Otherwise the old paths are replaced by the first kMaxPcmFileCount given; with three
        // paths, only the first two are kept.
        if (mIsThreadRun == false) {
            mPcmFilePaths.clear();
            for (int i = 0; i < pcmFilePaths.size() && mPcmFilePaths.size() < kMaxPcmFileCount; ++i) {
                mPcmFilePaths.add(pcmFilePaths.get(i));
            }
        }
    }


    /****************************************************
     * 设置mp3文件路径(转换为pcm格式)
     ****************************************************/
    public void pushMp3FilePath(String mp3FilePath) {
        if (mIsThreadRun == false) {
            // The decoder is set up with this helper's fixed rate and precision, and the path is
            // remembered only if that succeeds.
            boolean result = ChannelModel.setMp3FilePath(mp3FilePath, mSamplingFrequency, mPrecision);
            if (result == true) {
                mCurrentMp3FilePath = mp3FilePath;
            }
        }
    }



    /****************************************************
     * 更新mp3播放进度
     ****************************************************/
    public void updateMp3FileProcess(String mp3FilePath) {
        // Forwarded to the decoder only while a worker runs; ignored otherwise.
        if (mIsThreadRun == true) {
            ChannelModel.updateMp3FileProcess(mp3FilePath);
        }
    }

    /****************************************************
     * 销毁mp3->pcm数据
     ****************************************************/
    public void destroyPcmDataStream() {
        // Closes every open stream, logging and skipping any close failure, then empties the cache
        // under its lock. Each task's finally block and stopPushing both call this, so it can run
        // twice per session; the second call finds empty lists.
        for (int i = 0; i < mDataInputStreams.size(); ++i) {
            DataInputStream is = mDataInputStreams.get(i);
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "destroyPcmDataStream ioexception");
            }
        }
        mDataInputStreams.clear();
        synchronized (mPcmDataCache) {
            mPcmDataCache.clear();
        }
        // Resets the remembered MP3 path to an empty string, not null.
        mCurrentMp3FilePath = "";
    }

    /****************************************************
     * 打开音频文件流
     ****************************************************/
    private void openPcmInputStreams() {
        // Missing files are skipped silently and failed opens only print a trace, so
        // mDataInputStreams can hold fewer streams than there are paths. The PCM task takes its
        // path count from this list.
        for (int i = 0; i < mPcmFilePaths.size(); ++i) {
            File file = new File(mPcmFilePaths.get(i));
            if (file.exists() == true) {
                FileInputStream instream;
                try {
                    instream = new FileInputStream(file);
                    DataInputStream dataInputStream = new DataInputStream(instream);
                    mDataInputStreams.add(dataInputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /****************************************************
     * 启动pcm推送线程
     ****************************************************/
    public void startPushingPcm() {
        if (mIsThreadRun == false) {
            // An empty path list logs an error and a false canSpeak returns quietly; in both cases
            // no thread starts.
            if (mPcmFilePaths.size() == 0) {
                Log.e(TAG, "pcm file paths is empty!");
            } else if (ChannelModel.canSpeak() == false) {
            } else {
                mIsThreadRun = true;

                // Encoded live audio is started on the caller's thread, with 2 channels at 44100
                // Hz, before the worker begins pushing.
                MediaVideoImp mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());
                mediaVideoImp.startEncodedAudioLive(mChannels, mSamplingFrequency);

                PcmPushingTask pcmPushingTask = new PcmPushingTask();
                Thread pcmPushingThread = new Thread(pcmPushingTask, "pcmPushing");
                pcmPushingThread.start();

                // Kept so stopPushing can join this worker.
                mCurrentThread = pcmPushingThread;
            }
        }
    }

    /****************************************************
     * 启动mp3推送线程
     ****************************************************/
    public void startPushingMp3() {
        if (mIsThreadRun == false && ChannelModel.canSpeak() == true) {
            mIsThreadRun = true;

            Mp3PushingTask mp3PushingTask = new Mp3PushingTask();
            Thread mp3PushingThread = new Thread(mp3PushingTask, "mp3Pushing");
            mp3PushingThread.start();

            // Also read by the posted MP3 reads to tell whether they belong to the current worker.
            mCurrentThread = mp3PushingThread;

            MediaVideoImp mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());
            mediaVideoImp.startEncodedAudioLive(mChannels, mSamplingFrequency);
        }
    }

    /****************************************************
     * 启动mp3+麦克风推送线程
     ****************************************************/
    public void startPushingMp3Micphone() {
        // Unlike the other start methods, this one does not start encoded live audio; its task
        // sends data through PushOuterAudioData instead.
        if (mIsThreadRun == false && ChannelModel.canSpeak() == true) {
            mIsThreadRun = true;

            Mp3MicphonePushingTask mp3MicphonePushingTask = new Mp3MicphonePushingTask();
            Thread mp3MicphonePushingThread = new Thread(mp3MicphonePushingTask, "mp3MicphonePushing");
            mp3MicphonePushingThread.start();

            mCurrentThread = mp3MicphonePushingThread;
        }
    }

    /****************************************************
     * 是否主播正在推送数据
     ****************************************************/
    public boolean isPushing() {
        return mIsThreadRun;
    }

    /****************************************************
     * 停止pcm推送线程
     ****************************************************/
    public void stopPushing() {
        if (mIsThreadRun == true) {
            try {
                // Clearing the flag first lets the worker leave its loop. join then waits for the
                // worker's finally block to finish before this method tears down the media layer
                // and the decoder.
                mIsThreadRun = false;//停止运行

                if (mCurrentThread != null) {
                    mCurrentThread.join();//等待线程结束
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            MediaVideoImp mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());
            mediaVideoImp.stopEncodedAudioLive();

            destroyPcmDataStream();//销毁mp3 pcm数据流
            ChannelModel.destroyMp3FileToPcm();//销毁mp3 pcm播放
        }
    }


    /****************************************************
     * 创建音频头部(采样率:44100,声道数:2,采样精度:2,每次读取字节数:3528)
     ****************************************************/
    private byte[] buildAudioHeader(int realPathNum) {
        byte[] parameter_array;
        if (realPathNum > 2) {
            parameter_array = null;
        } else {
            // For one path the 8 bytes are 00 00 AC 44 (44100), 02, 02, 0D C8 (3528); for two
            // paths the same 8 bytes repeat.
            parameter_array = new byte[realPathNum * mHeaderBytes];
            for (int i = 0; i < realPathNum; ++i) {
                // j runs from 3 down to 0, so the highest byte of the rate lands at offset 0,
                // giving big-endian order at offsets 0..3.
                for (int j = (mHeaderBytes / 2) - 1; j >= 0; j--) {
                    parameter_array[i * mHeaderBytes + (mHeaderBytes / 2) - 1 - j] = (byte) ((mSamplingFrequency >> (j * 8)) & 0xFF);
                }
                parameter_array[i * mHeaderBytes + 4] = mChannels;
                parameter_array[i * mHeaderBytes + 5] = mPrecision;
                // j runs from 1 down to 0, filling offsets 6 and 7 with the high and then the low
                // byte of mReadBytes.
                for (int j = (mHeaderBytes / 4) - 1; j >= 0; j--) {
                    parameter_array[i * mHeaderBytes + mHeaderBytes - 1 - j] = (byte) ((mReadBytes >> (j * 8)) & 0xFF);
                }
            }
        }
        return parameter_array;
    }


    /****************************************************
     * 主播端推送PCM音频
     ****************************************************/
    private class PcmPushingTask implements Runnable {

        @Override
        public void run() {

            MediaVideoImp mediaVideoImp = null;

            try {
                //创建音频流
                openPcmInputStreams();

                // The path count comes from the streams actually opened, not from mPcmFilePaths.
                // If none opened, the flag is cleared and finally still stops live audio.
                int realPathNum = mDataInputStreams.size();
                if (realPathNum == 0) {
                    mIsThreadRun = false;
                    return;
                }

                //创建音频头部
                final byte[] headerBytes = buildAudioHeader(realPathNum);

                //准备音频数据
                byte[] mergeStreamBytes = new byte[realPathNum * mReadBytes + realPathNum * mHeaderBytes];
                byte[] pushPcmBytes = new byte[mReadBytes];

                long prevTick = System.currentTimeMillis();

                //推送音频数据

                mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());

                while (mIsThreadRun == true) {
                    long currentTick = System.currentTimeMillis();
                    // The loop polls every 10 ms and sends a frame once 20 ms have passed since
                    // prevTick.
                    if (currentTick - prevTick >= 20) {

                        int finishPathCount = 0;
                        // Headers are recopied for every frame. For two paths the layout is 16
                        // header bytes, path 0 audio at offset 16 and path 1 at 3544, 7072 bytes
                        // in all.
                        System.arraycopy(headerBytes, 0, mergeStreamBytes, 0, realPathNum * mHeaderBytes);//拷贝头部

                        //读取音频数据
                        for (int i = 0; i < realPathNum; ++i) {

                            DataInputStream is = mDataInputStreams.get(i);

                            final int readLength = is.read(pushPcmBytes, 0, mReadBytes);
                            if (readLength < mReadBytes) {
                                // A short read is zero-padded so every path always contributes a
                                // full 3528 bytes. At end of stream read returns -1, so padding
                                // starts at 0.
                                Arrays.fill(pushPcmBytes, Math.max(readLength, 0), mReadBytes, (byte) 0);
                            }
                            // A path counts as finished only when it returns no data. The task
                            // ends once every path is finished, so a last partial frame has
                            // already gone out on an earlier pass.
                            if (readLength <= 0) {
                                ++finishPathCount;//统计读取完成个数
                            }

                            //合并音频(所有头部之后依次存放各路数据)
                            System.arraycopy(pushPcmBytes, 0, mergeStreamBytes, realPathNum * mHeaderBytes + i * mReadBytes, mReadBytes);//拷贝音频
                        }

                        //读取完成退出
                        if (finishPathCount == mDataInputStreams.size()) {
                            // Returning runs finally, which clears the flag, stops live audio and
                            // closes the streams.
                            return;
                        }

                        int timeStamp = mediaVideoImp.getTickCount();
                        mediaVideoImp.pushPcmAudioData(mergeStreamBytes, realPathNum, timeStamp, 0);

                        // Advancing by exactly 20 ms, rather than to currentTick, keeps the
                        // average rate. After a stall the loop sends frames back to back until it
                        // catches up.
                        prevTick = prevTick + 20;//重制20ms
                    }

                    Thread.sleep(10);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs however the task ends, including an IOException from read or an interrupt,
                // so the flag and the media layer are reset even on failure.
                mIsThreadRun = false;

                mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());
                mediaVideoImp.stopEncodedAudioLive();

                destroyPcmDataStream();
            }
        }
    }

    //====================================================  mp3  ====================================================


    public void updateMp3DataByFactor(byte[] mp3DataBytes) {

        //16-bits(小端模式)
        int len = mp3DataBytes.length - 1;
        // Samples are 16-bit little-endian, and len is length - 1 so a trailing odd byte is left
        // as is. Example: bytes 10 80 form 0x8010 = -32752; at factor 0.5 this becomes -16376 =
        // 0xC008, written back as 08 C0.
        for (int i = 0; i < len; i += 2) {
            short sample = (short) (((mp3DataBytes[i] & 0xFF) | (mp3DataBytes[i + 1] << 8) & 0xff00));
            // The factor is never above 1, so the scaled value stays inside the short range.
            sample = (short) (sample * mVolumeFactor);//修改音量大小

            mp3DataBytes[i] = (byte) (sample & 0xFF);//低8bits
            mp3DataBytes[i + 1] = (byte) (sample >> 8 & 0xFF);//高8bits
        }
    }

    /****************************************************
     * 主播端推送Mp3音频
     ****************************************************/
    private class Mp3PushingTask implements Runnable {

        @Override
        public void run() {

            MediaVideoImp mediaVideoImp = null;

            try {

                // Single path: the header is 8 bytes and each frame is 8 + 3528 = 3536 bytes.
                int realPathNum = 1;
                //创建音频头部
                final byte[] headerBytes = buildAudioHeader(realPathNum);

                //准备音频数据
                final byte[] mergeStreamBytes = new byte[realPathNum * mReadBytes + realPathNum * mHeaderBytes];

                long prevTick = System.currentTimeMillis();

                //推送音频数据

                mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());

                while (mIsThreadRun == true) {
                    long currentTick = System.currentTimeMillis();
                    if (currentTick - prevTick >= 20) {

                        final Thread ownerThread = Thread.currentThread();
                        // Each 20 ms tick posts one decode read to the main looper, then sends the
                        // oldest cached chunk. Reading and sending are therefore decoupled through
                        // one queue.
                        gMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops reads posted by a worker that has since stopped or been
                                // replaced, so a stale runnable cannot feed a newer session.
                                if (mIsThreadRun == false || mCurrentThread != ownerThread) {
                                    return;
                                }
                                byte[] pushMp3Bytes = ChannelModel.readPcmData(mReadBytes);//读取mp3数据
                                // An empty read means the decoder has no more data; clearing the
                                // flag ends the worker loop on its next pass.
                                if (pushMp3Bytes.length > 0) {
                                    synchronized (mPcmDataCache) {
                                        // Rechecked under the lock so no chunk is added after a
                                        // stop; destroyPcmDataStream clears the cache under the
                                        // same lock.
                                        if (mIsThreadRun == true) {
                                            mPcmDataCache.add(pushMp3Bytes);
                                        }
                                    }
                                } else {
                                    mIsThreadRun = false;
                                }
                            }
                        });


                        System.arraycopy(headerBytes, 0, mergeStreamBytes, 0, mHeaderBytes);//拷贝头部

                        //读取音频数据
                        for (int i = 0; i < realPathNum; ++i) {

                            synchronized (mPcmDataCache) {
                                if (mPcmDataCache.size() > 0) {

                                    byte[] pushMp3Bytes = mPcmDataCache.get(0);
                                    mPcmDataCache.remove(0);

                                    if (pushMp3Bytes != null) {

                                        // Copies exactly mReadBytes from the chunk, so each queued
                                        // chunk must hold at least 3528 bytes.
                                        System.arraycopy(pushMp3Bytes, 0, mergeStreamBytes, i * mReadBytes + mHeaderBytes, mReadBytes);//拷贝音频

                                    }
                                }
                            }
                        }

                        int timeStamp = mediaVideoImp.getTickCount();
                        mediaVideoImp.pushPcmAudioData(mergeStreamBytes, realPathNum, timeStamp, 0);

                        prevTick = prevTick + 20;//重制20ms
                    }

                    Thread.sleep(10);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Same teardown as the PCM task: reset the flag, stop live audio, then clear
                // streams and cache.
                mIsThreadRun = false;

                mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());
                mediaVideoImp.stopEncodedAudioLive();

                destroyPcmDataStream();
            }
        }
    }


    /****************************************************
     * 主播端推送Mp3+Micphone音频
     ****************************************************/
    private class Mp3MicphonePushingTask implements Runnable {

        @Override
        public void run() {

            MediaVideoImp mediaVideoImp = null;

            try {

                // One path, 10 ms ticks and 1764-byte reads. No header is built because
                // PushOuterAudioData takes rate and precision as arguments.
                int realPathNum = 1;

                long prevTick = System.currentTimeMillis();

                mediaVideoImp = (MediaVideoImp) (IProtoMgr.instance().getMedia());

                while (mIsThreadRun == true) {
                    long currentTick = System.currentTimeMillis();
                    if (currentTick - prevTick >= 10) {

                        final Thread ownerThread = Thread.currentThread();
                        gMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsThreadRun == false || mCurrentThread != ownerThread) {
                                    return;
                                }
                                // Volume scaling happens here on the main thread before queuing,
                                // so the worker sends samples that are already scaled.
                                byte[] pushMp3Bytes = ChannelModel.readPcmData(mMp3MicphoneReadBytes);//读取mp3数据
                                if (pushMp3Bytes.length > 0) {
                                    //更新音量
                                    updateMp3DataByFactor(pushMp3Bytes);
                                    synchronized (mPcmDataCache) {
                                        if (mIsThreadRun == true) {
                                            mPcmDataCache.add(pushMp3Bytes);
                                        }
                                    }
                                } else {
                                    mIsThreadRun = false;
                                }
                            }
                        });


                        byte[] pushMp3Bytes;
                        synchronized (mPcmDataCache) {
                            // 缓存为空时不休眠,立即重试
                            if (mPcmDataCache.size() <= 0) {
                                continue;
                            }

                            pushMp3Bytes = mPcmDataCache.get(0);
                            mPcmDataCache.remove(0);
                        }

                        // A null entry is skipped without advancing prevTick.
                        if (pushMp3Bytes == null) {
                            continue;
                        }

                        //推送Pcm数据
                        mediaVideoImp.PushOuterAudioData(pushMp3Bytes, realPathNum, mSamplingFrequency, mPrecision);

                        // prevTick moves 10 ms per pushed buffer, matching the audio it holds. Once
                        // behind, the loop pushes on every pass until prevTick is back within 10 ms
                        // of the clock.
                        prevTick = prevTick + 10;
                    }

                    Thread.sleep(5);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // This teardown does not stop encoded live audio, matching
                // startPushingMp3Micphone, which never started it.
                mIsThreadRun = false;

                destroyPcmDataStream();
            }
        }
    }


    //=================================================== mix  ====================================================


    public void updateMp3VolumeFactor(int volume) {
        // Maps a 0..100 volume to a linear factor: values at or below 0 mute, 100 and above give
        // full volume, and 50 gives 0.5. Only the MP3 plus microphone task applies it, through
        // updateMp3DataByFactor.
        if (volume <= 0) {
            mVolumeFactor = 0;
        } else if (volume >= 100) {
            mVolumeFactor = 1.0f;
        } else {

            float factor = volume / 100.0f;
            mVolumeFactor = factor;
        }
    }

}
