/*
 * Records mono 16-bit microphone audio on its own thread, passes each buffer to a native FFT
 * routine for a frequency, and derives a rough amplitude from the bytes. The constructor keeps the
 * first sample rate the device accepts. run loops on blocking reads until close clears isRecording
 * or a read returns nothing, publishing results in the public fields. It posts the given Runnable
 * to the Handler only for buffers with a positive frequency.
 */
package com.CymeRix.sightread.tuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

public class TunerEngine extends Thread
{
	public double currentFrequency=0.0;
	public double currentAmplitude=0.0;
    final Handler mHandler;
    Runnable callback;

	
	public TunerEngine(Handler h, Runnable cb)
	{
		mHandler = h;
		callback = cb;
		// Set here rather than in run(), so a close() before the thread runs still stops it.
		isRecording = true;
		initAudioRecord();
	}
	
	static {
        // Provides processSampleData; the library is loaded once, when the class is first used.
        System.loadLibrary("FFT");
    }
	
	/**
	 * Rates are tried in this order, and the buffer size at the same index goes with each rate.
	 */
	private static final int OPT_SAMPLE_RATES[] = { 11025, 8000, 22050, 44100 };
	private static final int BUFFERSIZE_PER_SAMPLE_RATE[] = { 8192, 4096, 16384, 32768};

    AudioRecord targetDataLine_;
    private boolean isRecording;
    
    /**
     * These are static, so the latest engine's choice is shared; they keep their old values if no
     * rate initializes.
     */
    static int SAMPLE_RATE = 8000;
    static int READ_BUFFERSIZE = 4096;

    /**
     * Initializes the AudioRecord. Optimal sample rate and buffersize will be set. 
     */
    private void initAudioRecord()
    {
        int counter = 0;
        
        // Find best possible sample rate and read buffersize 
        for (int tempSampleRate : OPT_SAMPLE_RATES)
        {
            initAudioRecord(tempSampleRate);
            
            // If no rate succeeds, targetDataLine_ is left as the last uninitialized attempt, and
            // run releases it and returns.
            if (targetDataLine_.getState() == AudioRecord.STATE_INITIALIZED)
            {
                // AudioRecord is initialized, so we can work with it
                SAMPLE_RATE = tempSampleRate;
                READ_BUFFERSIZE = BUFFERSIZE_PER_SAMPLE_RATE[counter];
                
                break;
            }
            
            counter++;
        }
    }

    private void initAudioRecord(int pSampleRate)
    {
        targetDataLine_ = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                pSampleRate, 
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 
                AudioRecord.getMinBufferSize(pSampleRate,
                                             AudioFormat.CHANNEL_IN_MONO,
                                             AudioFormat.ENCODING_PCM_16BIT));
    }
    byte bufferRead[];
    
    @Override
    public void run()
    {
        double dataSum;
        
        if (targetDataLine_.getState() != AudioRecord.STATE_INITIALIZED)
        {
            targetDataLine_.release();
            targetDataLine_ = null;
            return;
        }
        
        targetDataLine_.startRecording();
        
    	bufferRead = new byte[READ_BUFFERSIZE];
    	
    	dataSum = 0;
    	
        // The loop ends when read returns zero or less, or on the first read that completes after
        // close has run.
        while (targetDataLine_.read(bufferRead, 0, READ_BUFFERSIZE) > 0)
        {
            if (!isRecording) break;
           	
            currentFrequency = processSampleData(bufferRead, SAMPLE_RATE);
            
            int len = READ_BUFFERSIZE;
            // Only odd-index bytes are used, each adding ten times its magnitude, so one byte adds
            // at most 1280.
            for (int i = 1; i < bufferRead.length; i+=2)
            {
            	if(bufferRead[i] > 0){
            		dataSum += bufferRead[i]*10;
            	}
            	else if(bufferRead[i] < 0){
            		dataSum += (bufferRead[i] * -10);
            	}
            }
            
            
            // Averages over the sample count; with READ_BUFFERSIZE 4096 the sum is divided by
            // 2048.
            currentAmplitude = (dataSum/(len/2));
            dataSum = 0;
            
            if(currentFrequency > 0){
            	
            	mHandler.post(callback);
            	
            	// Pauses capture for 20 ms after each reported pitch before recording again.
            	try {
	            	targetDataLine_.stop();
	            	Thread.sleep(20);
	            	targetDataLine_.startRecording();
            	} catch (InterruptedException e) { }
            }
        }

        // clean up

        if (!isRecording && targetDataLine_ != null)
        {
            targetDataLine_.release();
            targetDataLine_ = null;
        }
    }

     /**
      * Native method which processes the sample data with fast fourier
      * transform and returns the detected frequency.
      */
     public native double processSampleData(byte[] pSampleData, int pSampleRate);
     
     
    public void close()
    {
      // run sees this only after its current read returns, and then it releases the recorder.
      isRecording = false;
    }
}
