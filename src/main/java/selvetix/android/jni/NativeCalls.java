/*
 * Declares the JNI entry points into three native libraries: live stream connection, frame storage
 * and rendering, playback navigation and progress, and audio. Every method is static native, so
 * callers use the class without an instance. The static block loads the libraries when the class
 * is first initialised, before any method can be bound. Many methods take an int position first;
 * the audio players pass their own position argument to the open and ID calls.
 */
package selvetix.android.jni;

import android.graphics.Bitmap;

public class NativeCalls
{
    static {
        // The three loads run in this order once, at class initialisation. If any load fails, the
        // class fails to initialise and no method here can be called.
        System.loadLibrary("ffmpeg");   //Connect with FFMpeg Library
        System.loadLibrary("live555");  //Connect with RtspClient Library
        System.loadLibrary("selvetix");  //Connect with Standard Library
    }
    
    //Main Function
    public static native void    initFrameStorage(int position, int width, int height);
    public static native void    initOpenGLes(int position);
    public static native void    initVariable(int position);
    
    //Life Thread control
    public static native void    setID(int position);
    public static native int     connection(int position, String IP, String ID, String PW);  //Connect with RtspClient
    public static native int     playback(int position);             //Play stream data
    public static native int     playbackStart(int position);        //Play stream data
    public static native int     playbackStop();                     //Stop play
    public static native void    deAlloc(int position);              //Release memory
    
    //Draw Main Screen
    public static native void    renderSreaming(int position);
    
    //Background control
    public static native void    setCoordinate(int position, float startX, float startY);
    public static native void    setScale(int position, float mScale, float zScale);
    
    //Init Playback
    public static native void    initPlaybackFrameStorage(int position, int width, int height);
    public static native void    initPlaybackOpenGLes(int position);
    public static native void    initPlaybackVariable(int position);
    public static native void    dePlaybackAlloc(int position);

    //Playback Display
    public static native void    showEmptyFrame(int position);
    public static native void    playbackDisplay(int position);
    public static native void    playbackAction(int position);
    
    //Playback Configuration
    public static native float   getPlaybackReadProgress(int position);
    public native static float   getPlaybackWriteProgress(int position);
    public native static float   getPlaybackDownloadProgress(int position);
    public static native void    setPlaybackReadProgress(int position, float progress);
    /**
     * Read, write and download progress are per position, but play progress takes no position, so
     * one value covers all positions.
     */
    public static native void    setPlaybackPlayProgress(float progress);
    public static native float   getPlaybackPlayProgress();
    public static native float   getSlowestPlaybackReadProgress();
    public static native float   getSlowestPlaybackWriteProgress();
    public static native int     getPlaybackStaus();
    public static native void    setPlaybackScale(int position, float mScale, float zScale);
    public static native void    setPlaybackCoordinate(int position, float startX, float startY);
    
    //Draw Playback Screen
    public static native void    renderPlaybackSreaming(int position);

    /**
     * PlaybackAudioPlayer.setID calls setPlaybackID, and AudioPlayer.setID calls setID.
     */
    public static native void    setPlaybackID(int position);
    public static native int     connectionPlayback(int position, String IP, String ID, String PW);
    public static native int     playPlaybackNextIFrame(int position);
    public static native int     playPlaybackPreviousIFrame(int position);
    public static native int     playPlaybackNextFrame(int position);

    //Audio Life Thread
    public static native void    initPlaybackAudio(int channels, int size);
    /**
     * PlaybackAudioPlayer.open calls this with its fixed 8000 Hz rate before it starts the thread
     * that calls playPlaybackSound.
     */
    public static native void    openPlaybackAudio(int position, int sampleRate);
    /**
     * PlaybackAudioPlayer.delete calls closePlaybackAudio and then deletePlaybackAudio, while
     * close calls only the first.
     */
    public static native void    closePlaybackAudio();
    public static native void    deletePlaybackAudio();
    
    //Render Audio
    public static native byte[]  playSound();
    /**
     * Each sound getter returns a new array or null. The Java caller writes a non-null array whole
     * to a 16-bit mono track and sleeps 10 ms on null.
     */
    public static native byte[]  playPlaybackSound();
    
    //Draw Main Screen
    public static native void    drawBitmap (Bitmap bitmap, int position);
    
    //Audio Life Thread
    public static native void    openAudio(int position, int sampleRate);
    /**
     * AudioPlayer.delete calls closeAudio before deleteAudio, while close calls only closeAudio.
     */
    public static native void    closeAudio();
    public static native void    deleteAudio();
    
    //Audio buffers
    public static native int     getAudioBuffer(int position, byte[] buffer, int length);
    /**
     * Unlike the sound getters, these take an array the caller allocates and a length, and return
     * an int instead of a new array.
     */
    public static native int     getPlaybackAudioBuffer(int position, byte[] buffer, int length);
}
