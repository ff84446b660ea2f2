/*
 * Streams microphone audio to the server as raw 16-bit mono PCM over a chunked HTTP POST.
 * initAudioRecord sizes the buffer, builds the recorder and hands a polling loop to one background
 * thread. realTimeRecordStart starts capture and raises realTimeFlag, which makes the loop open a
 * connection and copy each read buffer into the request body. recordStop lowers the flag and
 * releases the recorder; the next failed read then closes the body, logs the server reply and
 * drops the connection.
 */
package com.obroro.doorbell.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioUtils {

    private static final String TAG = "AudioUtils";
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;  //指定音频来源，这里为麦克风
    /**
     * Read only by initAudioRecord, so setAudioSampleRate must run before it to affect the
     * recorder.
     */
    private static int AUDIO_SAMPLE_RATE = 8000;  //指定采样率 8000 12000 11025 16000 22050 24000 32000 44100 48000，
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;// 指定捕获音频的声道数目
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;     //指定音频量化位数
    /**
     * One worker thread, so every loop submitted by initAudioRecord runs on it, one after another.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static int bufferSizeInBytes;
    private static AudioRecord audioRecord;
    /**
     * Both flags are volatile because the caller's thread writes them and the loop thread reads
     * them on each pass.
     */
    private static volatile boolean realTimeFlag = false;
    private static volatile boolean isExit = false;

    public static void setAudioSampleRate(int rate){
        AudioUtils.AUDIO_SAMPLE_RATE = rate;
    }

    public static void initAudioRecord() {
        // The minimum size the platform allows for these settings. The loop's per-read buffer uses
        // the same size, so each upload write is at most this many bytes.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
        // The recorder exists before the loop is queued, but it captures nothing until
        // realTimeRecordStart.
        executor.execute(realTimeRecordLoop);
    }

    static Runnable realTimeRecordLoop = new Runnable(){
        public void run(){
            try {
                // Idle passes sleep 10 ms and recheck realTimeFlag. An exception thrown out of a
                // session ends this run entirely.
                while(!isExit){
                    if(realTimeFlag){
                        // This session's recorder and buffer. recordStop() releases the recorder and
                        // clears the field; reads of the released recorder fail, which ends the upload.
                        AudioRecord recorder = audioRecord;
                        byte[] buffer = new byte[bufferSizeInBytes];
                        if(!DeviceInfo.pushAudioPath.equals("")){
                            httpConnect("http://" + DeviceInfo.serverIp + ":8086" + DeviceInfo.pushAudioPath);
                        } else {
                            httpConnect("http://" + DeviceInfo.serverIp + ":8086/audio");
                        }
                        // With chunked streaming set in httpConnect, bytes written here go out as
                        // they are produced instead of being buffered until close.
                        DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
                        while (!isExit) {
                            int bufferReadResult = recorder.read(buffer, 0, buffer.length);
                            // A positive count is copied to the body. Zero or a negative error
                            // code, as from a stopped or released recorder, ends the session. A
                            // failed write is only logged, and reading continues.
                            if (bufferReadResult > 0) {
                                try {
                                    dos.write(buffer,0,bufferReadResult);
                                } catch (IOException e) {
                                    Log.e(TAG,e.getMessage());
                                }
                            } else {
                                try {
                                    dos.flush();
                                    dos.close();
                                    // The body must be closed before the response is requested;
                                    // the wait for the reply is bounded by the 5 s read timeout.
                                    Log.i(TAG, "respond : " + httpRespond());
                                } finally {
                                    httpDisConnect();
                                }
                                break;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.i(TAG,"receive file path fail: "+e);
            }
        }
    };

    public static void realTimeRecordStart(){

        // initAudioRecord must have run since the last recordStop, since the recorder is null
        // afterwards. Capture starts before the flag is raised, so the loop never reads from an
        // unstarted recorder.
        audioRecord.startRecording();//开始录制
        realTimeFlag = true;
    }

    public static int recordStop(){
        // Acts only while a session is running and otherwise does nothing; it always returns 0.
        if (audioRecord != null && realTimeFlag) {
            realTimeFlag = false;
            Log.i(TAG, "stop recording");
            audioRecord.stop();
            audioRecord.release();//释放资源
            audioRecord = null;
            isExit = false;
        }
        return 0;
    }

    private static HttpURLConnection httpConn = null;
    private static void httpConnect(String httpUrl)  {
        try {
            URL url = new URL(httpUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true); // 允许连接提交信息
            httpConn.setDoInput(true); // 允许输入
            httpConn.setUseCaches(false); // 不允许使用缓存
            httpConn.setRequestMethod("POST"); //设置URL请求方法
            // 4096-byte chunks let the body go out with no declared length, as the stream runs
            // until recording stops.
            httpConn.setChunkedStreamingMode(4096);
            httpConn.setRequestProperty("deviceCode",DeviceInfo.deviceId);
            httpConn.setRequestProperty("flag","11");
            httpConn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
            String boundary = UUID.randomUUID().toString();
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            httpConn.setRequestProperty("Charset", "UTF-8");
            httpConn.setRequestProperty("userid",DeviceInfo.phoneNum);
            //音频编码格式
            httpConn.setRequestProperty("codec", String.valueOf(AUDIO_ENCODING));
            // 音频采样率
            httpConn.setRequestProperty("rate", String.valueOf(8000));
            // 通道数
            httpConn.setRequestProperty("channel", String.valueOf(AUDIO_INPUT));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceCode", DeviceInfo.deviceId);
            jsonObject.put("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            jsonObject.put("Charset", "UTF-8");
            jsonObject.put("format", "s16le");
            jsonObject.put("userid", DeviceInfo.phoneNum);
            //音频编码格式
            jsonObject.put("codec", AUDIO_ENCODING);
            // 音频采样率
            jsonObject.put("rate", 8000);
            // 通道数
            jsonObject.put("channel", AUDIO_INPUT);
            // The whole metadata object travels as one header string alongside the separate
            // headers.
            httpConn.setRequestProperty("x-raw-metadata",String.valueOf(jsonObject));

            httpConn.setConnectTimeout(5000); //连接超时为5秒
            httpConn.setReadTimeout(5000); //读取超时为5秒
            httpConn.connect();

        }catch (IOException e){
            // Errors here are only printed. The loop then fails when it uses httpConn, which ends
            // that loop run.
            e.printStackTrace();
        }
    }

    /**
     * On HTTP 200, returns the body with each line ended by a newline. Any other status yields a
     * fixed error string instead. Throws if the status cannot be read.
     */
    private static String httpRespond() throws IOException {
        StringBuilder result = new StringBuilder();
        int respond = httpConn.getResponseCode();
        if(HttpURLConnection.HTTP_OK == respond){
            try (BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line).append("\n");
                }
            }
            Log.i(TAG, "http: "+ result.toString());
        } else {
            return "{code: -1, message: '响应失败'}";
        }
        return result.toString();
    }

    /**
     * Clears the shared field so each session opens its own connection.
     */
    private static void httpDisConnect(){
        httpConn.disconnect();
        httpConn = null;
    }

}
