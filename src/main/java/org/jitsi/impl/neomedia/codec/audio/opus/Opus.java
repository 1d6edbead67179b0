/*
 * Wraps a native Opus encoder or decoder behind a background thread that loads the native library
 * and creates one codec handle. configure stores the shared ConfigStore, picks preset parameters
 * from the payload type plus config overrides, and starts the thread. run calls tryInit, which
 * holds host.opusLoadLock while it loads the library (web cache, download, system path or local
 * path) and then runs initCodec to create the handle. encodePacket and decodePacket do nothing
 * until state is 4; they count consecutive failures in errorStreak and, past a threshold, set
 * resetPending, which the thread's 200 ms polling loop turns into retryInit. releaseCodec zeroes
 * the handles before destroying them and sets terminated, which ends the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.ConfigStore;

/**
 * configure must run before anything else, because it sets host, which almost every method
 * dereferences, and it is what calls start().
 */
public class Opus extends Thread
{
   
    /**
     * These codes are passed straight to encoder_set_bandwidth and compared with what
     * encoder_get_bandwidth returns, so they share the native library's bandwidth numbering.
     */
    public final static int BANDWIDTH_NARROWBAND     = 1101;
    public final static int BANDWIDTH_MEDIUMBAND     = 1102;
    public final static int BANDWIDTH_WIDEBAND       = 1103;
    public final static int BANDWIDTH_SUPERWIDEBAND  = 1104;
    public final static int BANDWIDTH_FULLBAND       = 1105;
   
    /**
     * initCodec also accepts the indexes 0..4 in maxBandwidth for narrow through full band; only
     * index 0 has a named constant.
     */
    public final static int BANDWIDTH_INDEX_NARROWBAND = 0;
    
    /**
     * configure sets this when host.opusAutoBiw > 0; initCodec has no case for it, so
     * encoderBandwidth stays AUTO and the log shows "auto".
     */
    public final static int BANDWIDTH_AUTO           = -1000;
    
    public final static int UNSET_VALUE = -4;
    /**
     * Passed to encode as the output capacity, so any outputBuffer handed to encodePacket must
     * hold at least this many bytes.
     */
    public final static int MAX_PACKET_SIZE = 1276;

    /**
     * Zero means no native decoder exists; initCodec and releaseCodec check this before
     * destroying.
     */
    private long decoderHandle = 0;
    /**
     * Read only when a handle is created, so a change after initCodec takes effect only on the
     * next reinit.
     */
    public int   channels = 1;
    private long sessionHandle;
    
    private boolean initialized = false;    
    /**
     * Counts successful decodes that were made with fecBoost > 0.
     */
    public int fecDecodeCount = 0;
    private byte[] buffer = null;
    
    private int pendingCount = 0;
    
    private long encoderHandle = 0;
    private double frameSizeMs = 20;
    private int frameCount = 1;    
    
    /**
     * Bits per second, derived from bitrateKbps in initCodec.
     */
    private int  bitrate;
    private boolean vbrConstraint;
    private boolean lowDelay;
    private int encoderBandwidth;   
    /**
     * Shared config, logging and platform helper; the process-wide flags initFailed, initState and
     * cycleIndex live here and are shared by every instance that uses the same store.
     */
    ConfigStore host = null;
    int complexity = 10;
    int inbandFec = 0;     
      
   boolean terminated = false;
   /**
    * If true when run starts, the codec is released right after init, so encode and decode always
    * return 0 afterwards.
    */
   public boolean autoTerminate = false;
   
   private int state = 0; // 1=created, 2=initialising, 3=library loaded, 4=ready, 5=destroyed, -1=error
  
   public boolean isEncoder = false;
   public int sampleRate = 48000;
   public int maxBandwidth = -1;
   /**
    * initCodec treats values below 1000 as kbit/s and values of 1000 or more as bit/s.
    */
   public int bitrateKbps = 32;
   public int dtx = 0;
   public int vbr = -1;
   public int packetLossPerc = 0;
      
   /**
    * Set by the encode and decode paths after repeated errors; the run loop consumes it.
    */
   boolean resetPending = false;   
   /**
    * Never reset, so after 10 reinit attempts further reset requests do nothing.
    */
   int initAttempts = 0;
   int errorStreak = 0;
   
   /**
    * Only marks the object as created; nothing works until configure has run.
    */
   public Opus()
   {
       state = 1;
   }
   
   /**
    * The native entry points bind only after loadNativeLibrary has loaded the library; calling one
    * earlier throws UnsatisfiedLinkError.
    */
   public static native int encoder_get_size(int channels);  
   
   public static native long encoder_create(int sampleRate, int channels);
   
   public static native void encoder_destroy(long handle);
   
   public static native int encoder_set_bitrate(long handle, int bitrate);
   
   public static native int encoder_get_bitrate(long handle);
   
   public static native int encoder_set_bandwidth(long handle, int bandwidth);   
   
   public static native int encoder_get_bandwidth(long handle);   
   
   public static native int encoder_set_vbr(long handle, int vbr);
   
   public static native int encoder_get_vbr(long handle);
   
   public static native int encoder_set_vbr_constraint(long handle, int vbr_constraint);
   
   public static native int encoder_get_vbr_constraint(long handle);
   
   public static native int encoder_set_complexity(long handle, int complexity);
   
   public static native int encoder_set_inband_fec(long handle, int enabled);
   
   public static native int encoder_set_force_channels(long handle, int force_channels);
   
   public static native int encoder_set_dtx(long handle, int dtx);
   
   public static native int encoder_get_dtx(long handle);
   
   public static native int encoder_set_packet_loss_perc(long handle, int packetloss);
   
   public static native int encoder_set_max_bandwidth(long handle, int max_bandwidth);
   
   /**
    * frameCount is the number of samples per channel; encodePacket passes length/2, treating the
    * input as 16-bit mono PCM.
    */
   public static native int encode(long encoder, byte[] pcm, int offset, int frameCount, byte[] encodedPacket, int maxPacketSize);
   
   public static native int decoder_get_size(int channels);
   
   public static native long decoder_create(int sampleRate, int channels);
   
   public static native void decoder_destroy(long decoder);
   
   /**
    * decode_fec receives the fecBoost value from decodePacket unchanged.
    */
   public static native int decode(long decoder,byte[] packet, int offset, int length, byte[] pcm, int frame_size, int decode_fec);
   
   public static native int packet_get_bandwidth(byte[] packet,int offset);
   
   public static native int packet_get_nb_channels(byte[] packet,int offset);
   
   public static native int packet_get_nb_frames(byte[] packet,int offset, int length);
   
   public static native int decoder_get_nb_samples(long decoder, byte[] packet,int offset, int length);
   
   /**
    * Runs on the codec thread and moves state from 2 to 3 when the library loads, then to 4 when a
    * handle is created, or to -1 on failure. It returns true only when state is 4. Any failure
    * sets host.initFailed, so every later instance sharing the store skips loading.
    */
   private boolean tryInit()
   {
       try
       {
        try
        { 
           state = 2;        
           this.host.logAt(5, "EVENT,opus thread started"); 
           // Once any instance has failed, every later tryInit, including those from retryInit,
           // takes this branch and reports failure.
           if (this.host.initFailed)
           {
              this.host.logAt(5, "WARNING,skip opus because init failed before");
           } 
           else
           {
              if (this.host.initState==0)
                 this.host.initState = this.host.currentMillis(); 
                   // The lock serializes library loading across instances that share host, so only
                   // one thread writes the cache files at a time.
                   synchronized (this.host.opusLoadLock)
                   {
                      if (loadNativeLibrary())   
                      {
                         state = 3;
                         this.host.cpuCount = 2;
                         if (initCodec())
                         {
                            state = 4;
                         }
                         else
                         { 
                            state = -1;
                         }
                      }
                      else
                      {
                         state = -1;
                      }
                   }
              // Clears the millis stamp written above: any initState other than 0 or 1 is set back
              // to 0, and 1 is left alone.
              if ((this.host.initState==0)||(this.host.initState==1))
                  ;
               else
                  this.host.initState = 0;
           } 
           // A failure here sets initFailed, so a later retryInit cannot recover through loading
           // either.
           if (state!=4)
           {
             this.host.logAt(5, "WARNING,opus init failed");
             this.host.initFailed = true;
           }
           this.host.logAt(5, "EVENT,opus thread init finished");
           return state == 4;
        }
        catch (Exception e)
        {              
           this.host.initFailed = true;
           this.host.logException(3, "opus.run",e);
        }
        return false;
       }
       catch (Exception e2)
       {              
          ConfigStore.logCrash("FATALCATCH: ggcr");       
       }
       return false;
   }
   
   /**
    * Clears errorStreak and resetPending whatever the outcome, so the next failure streak starts
    * from zero.
    */
   private void retryInit()
   {
       this.initAttempts +=1;
       if (this.initAttempts > 10) return;
       tryInit();
       this.errorStreak = 0;
       this.resetPending = false;
   }
   
   @Override
   public void run() 
   {
      try 
      {   
        try
        { 
          tryInit();
          try{this.setPriority(Thread.MIN_PRIORITY);}catch (Exception e5){}
                
          if (this.autoTerminate)
          {
             this.host.logAt(5, "EVENT,opus thread autoterminated");
             this.releaseCodec();
             this.terminated = true;
          }     
          // The loop holds the thread alive so that reset requests from the encode and decode
          // callers have somewhere to run.
          while (! this.terminated)
          {
             if (this.resetPending)
             {
                 // retryInit also clears this flag after it finishes.
                 this.resetPending = false;
                 
                 // get more priority while doing init
                 try{this.setPriority(Thread.NORM_PRIORITY);}catch (Exception e5){}
                 retryInit();   
                 try{this.setPriority(Thread.MIN_PRIORITY);}catch (Exception e5){}
             }
             this.host.sleepMillis(200);
          }
        }
        catch (Exception e)
        {              
           this.host.initFailed = true;
           this.host.logException(3, "opus.run",e);
        }

        // Reached after a normal end or an exception, so the native handles are always released
        // when the thread exits.
        try
        {
          this.host.logAt(5, "EVENT,opus thread terminated");
          this.releaseCodec();
          this.terminated = true;
        }
        catch (Exception e)
        {
        }  
      }
      catch (Exception e2)
      {              
         ConfigStore.logCrash("FATALCATCH: ggcr");       
      }
   }
        
    
   /**
    * Tries the numbered cache copy first, then the plain cached file (copied to the numbered name
    * and loaded, or loaded directly). If neither works it downloads the file to the plain cached
    * name, copies it to the numbered name and loads it. step records progress and appears in the
    * final warning log.
    */
   boolean loadFromWeb(String libName)
   {
    int step = 0;  
    String cacheTempDir = "";
    try
    {
      this.host.logAt(5, "EVENT,opus load from web starting...");
      step = 1;
      // host.opusExt overrides only the download file's extension; the local cache names always
      // use the JNI extension.
      String downloadName = this.host.opusExt;
      if (downloadName.length()>0) 
         downloadName = libName + "." + downloadName;
      else
         downloadName = libName + "." + this.host.getLibraryExtensionJni();
      String cachedName = libName + "." + this.host.getLibraryExtensionJni();
      cacheTempDir = this.host.configDir;
      // Falls back to the JVM temp directory when configDir is empty, then makes sure the path
      // ends with the separator.
      if (cacheTempDir.length()<1) cacheTempDir = System.getProperty("java.io.tmpdir");
      if (cacheTempDir.length()>0)
        if (cacheTempDir.charAt(cacheTempDir.length()-1)!=this.host.pathSeparator.charAt(0))     
           cacheTempDir = cacheTempDir + this.host.pathSeparator;
      // numbered cache copy, index rotates through 1..8
      this.host.cycleIndex ++;
      // cycleIndex is shared on host and advances on every call, wrapping from 9 back to 1. With
      // libName "opx64" and index 3 the numbered file is "opx643" plus the JNI extension.
      if (this.host.cycleIndex > 8) this.host.cycleIndex = 1;
      String numberedName = libName + this.host.intToString(this.host.cycleIndex) + "." + this.host.getLibraryExtensionJni();
      this.host.logAt(5, "EVENT,opus load from web checking file cache1 " + (cacheTempDir+numberedName));
      // A cache file is used only if it is at least 50000 bytes long and isHtmlFile does not flag
      // it.
      if (this.host.isFileOfMinLength(cacheTempDir+numberedName, 50000))
      if (!this.host.isHtmlFile(cacheTempDir+numberedName))  
      {              
         try
         {             
            this.host.logAt(5, "EVENT,opus load from web load from file cache1 " + (cacheTempDir+numberedName));
            this.host.loadVerifiedLibrary(cacheTempDir+numberedName, libName);
            this.host.logAt(5, "EVENT,opus loaded1 from " + (cacheTempDir+numberedName));           
            return true; 
         }
         catch (Throwable e)
         { 
            this.host.logWarningAt(3,"opusloadlib0 from " + (cacheTempDir+numberedName),e);   
         }  
      }
      this.host.logAt(5, "EVENT,opus load from web checking file cache2 " + (cacheTempDir+cachedName));
      if (this.host.isFileOfMinLength(cacheTempDir+cachedName, 50000))
      if (!this.host.isHtmlFile(cacheTempDir+cachedName))  
      {              
         this.host.logAt(5, "EVENT,opus load from web copy file cache2 " + (cacheTempDir+cachedName));
         // If the copy or its load fails, control falls through to loading the plain cached file
         // directly.
         if (this.host.copyFileByName(cacheTempDir+cachedName, cacheTempDir+numberedName))
         {
           try
           { 
              this.host.logAt(5, "EVENT,opus load from web load file cache2 " + (cacheTempDir+cachedName));
              this.host.loadVerifiedLibrary(cacheTempDir+numberedName, libName);
              this.host.logAt(5, "EVENT,opus loaded2 from " + (cacheTempDir+numberedName));
              return true; 
           }
           catch (Throwable e)
           { 
              this.host.logWarningAt(3,"loadlib1 from " + (cacheTempDir+numberedName),e);   
           }   
         }   
         try
         { 
            this.host.logAt(5, "EVENT,opus load from web load file cache3 " + (cacheTempDir+cachedName));
            this.host.loadVerifiedLibrary(cacheTempDir+cachedName, libName);
            this.host.logAt(5, "EVENT,opus loaded3 from " + (cacheTempDir+cachedName));
            return true; 
         }
         catch (Throwable e)
         { 
            this.host.logWarningAt(3,"loadlib2 from " + (cacheTempDir+cachedName),e);   
         }   
      }    
      step = 2;
      this.host.logAt(5, "EVENT,opus load from web 3");        
      step = 510;
      // The base is the app path, or host.encryptedUrlD when the app path is empty or starts with
      // "file"; a trailing slash is then ensured.
      String url = this.host.getAppPath();
      this.host.logAt(5, "EVENT,opus load from web4  " + url);  
      if (url.length() < 1) url = this.host.encryptedUrlD + "/";
      if (url.indexOf("file")==0) url = this.host.encryptedUrlD + "/";
      if (url.length()>0)
         if (url.charAt(url.length()-1)!='/')
            url = url + "/";
      url = url + downloadName;
      step = 511;
      URLConnection fallbackConnection = null;
      URL downloadUrl = new URL(url);
      DataInputStream inputstream =null;
      URLConnection urlconnection = downloadUrl.openConnection();     
      step = 512;
      // The connect timeout is 6 s and the read timeout 14 s; the same limits apply to the
      // fallback connection.
      urlconnection.setConnectTimeout(6000);
      urlconnection.setReadTimeout(14000);
      step = 513;
      this.host.logAt(5, "EVENT,opus load from web5");
      InputStream rawStream = null;
      // A failure to open is logged rather than thrown and leaves rawStream null, which lets the
      // fallback below run.
      try
      { 
         step = 514;
         rawStream = urlconnection.getInputStream();
      }               
      catch (Exception e)
      { 
         this.host.logWarningAt(3,"loadlib from " + url,e);   
      }  
      step = 515;
      // The fallback to host.encryptedUrlD runs only when the first attempt gave no stream and the
      // first URL does not contain the literal host string shown past position 0. Unlike the first
      // attempt, a failure here throws into the outer catch.
      if ((rawStream==null)&&(url.indexOf("softphone-vendor.example")<1))
      {          
         this.host.logAt(5, "EVENT,opus load from web6");   
         step = 516;
         fallbackConnection = null; 
         rawStream = null;
         url = this.host.encryptedUrlD;
         url = url + "/" + downloadName;
         downloadUrl = new URL(url);
         step = 517;
         fallbackConnection = downloadUrl.openConnection();
         fallbackConnection.setConnectTimeout(6000);
         fallbackConnection.setReadTimeout(14000);
         step = 518;
         rawStream = fallbackConnection.getInputStream();     
      }
      step = 519;
      if (rawStream==null)             
      {
         this.host.logAt(3, "WARNING,opus cannot download " + url);  
         return false;
      }
      else   
         this.host.logAt(5, "EVENT,opus download from " + url);
      step = 520;
      inputstream = new DataInputStream(new BufferedInputStream(rawStream));   
      this.host.logAt(5, "EVENT,opus load from web6");
      step = 3;        
      // A download always overwrites the plain cached file; the numbered copy made from it is
      // loaded first.
      File file = new File(cacheTempDir+cachedName);            
      step = 4;  
      OutputStream output = new FileOutputStream(file);
      step = 5;
      byte[] data = new byte[1024];
      int count;
      try
      {
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        while ((count = inputstream.read(data))>0)
        {
           output.write(data, 0, count);
        }
      }
      finally
      {
        // Closes all streams even if the copy throws; errors while closing are ignored.
        try
        {  
          step = 6;
          inputstream.close();
          rawStream.close();
        
          step = 66;
          output.close();
        }
        catch (Exception e){}
      }
      
      step = 7;
      this.host.logAt(5, "EVENT,opus load from web7 from " + (cacheTempDir+cachedName) + " to " + (cacheTempDir+numberedName));
      if (this.host.copyFileByName(cacheTempDir+cachedName, cacheTempDir+numberedName))
      {
        try
        {
           this.host.logAt(5, "EVENT,opus load from web8");
           this.host.loadVerifiedLibrary(cacheTempDir+numberedName, libName); 
           this.host.logAt(5, "EVENT,opus loaded5 from " + (cacheTempDir+numberedName));
           return true;           
        }
        catch (Throwable e)
        {
           this.host.logWarningAt(3,"loadlib5 from " + (cacheTempDir+numberedName),e);   
        } 
      }    
      try
      {
         this.host.logAt(5, "EVENT,opus load from web9");
         this.host.loadVerifiedLibrary(cacheTempDir+cachedName, libName);            
         this.host.logAt(5, "EVENT,opus loaded6 from " + (cacheTempDir+cachedName));
         return true;           
      }
      catch (Throwable e)
      {
         this.host.logWarningAt(3,"opusloadlib6 from " + (cacheTempDir+cachedName),e);   
      }            
      this.host.logAt(5, "EVENT,opus load from web ready"); 
      step = 77;
      return false;         
    }
    catch (Exception e)
    { 
        // Failures are logged only when verbosity > 3, with step showing how far the method got.
        if (this.host.verbosity>3) this.host.logWarningAt(3,"loadlib from " + cacheTempDir + " ("+this.host.intToString(step)+")",e);      
    }
    return false;
}
  
   /**
    * Searches java.library.path. Throwable is caught because a failed load raises
    * UnsatisfiedLinkError, which is an Error, not an Exception.
    */
   boolean loadFromLibrary(String libName)
   {       
     try
     {      
        System.loadLibrary(libName);
        return true;
     }
     catch (Throwable e)
     {   
       if (this.host.verbosity>3) this.host.logWarningAt(3, "loadlib from local",e);
     }
     return false;
    }
    
     /**
      * Tries, in order, the app directory, its lib subfolder, user.dir, and finally the bare file
      * name resolved against the working directory. The file name always gets ".dll", whatever the
      * platform.
      */
     boolean loadFromLocalPath(String libName)
     {    
        try
        {
           String ld = this.host.getAppPath();  
           if (ld.length()>1)
           {
              if (ld.indexOf("file:")==0) 
              {
                 // Drops "file:" plus one more character, so "file:/C:/app/" becomes "C:/app/".
                 ld = ld.substring(6);
              }
              else if (ld.charAt(1)!=':')
                 ld = ""; 
           }
           else
               ld = "";           
           if (ld.length()>0)
           {
              // Forward slashes become host.pathSeparator before file names are appended.
              ld = this.host.replace(ld,"/", this.host.pathSeparator, true);
              
              this.host.logAt(5, "EVENT,checking exact file path " + ld);        
              
              String rf = libName+".dll";
              String f = ld + rf;        
              if (this.host.isFileOfMinLength(f, 50000))
              {
                 try{System.load(f); return true;}catch (Throwable e){}
              }  
              rf = "lib"+this.host.pathSeparator+libName+".dll";
              f = ld + rf;  
              if (this.host.isFileOfMinLength(f, 50000)) 
              {
                 try{System.load(f); return true;}catch (Throwable e){}                   
              } 
           }   
           String curdir = this.host.getSysProperty("user.dir");
           
           if (curdir.length()>0) if (curdir.charAt(curdir.length()-1)!=this.host.pathSeparator.charAt(0))
              curdir = curdir + this.host.pathSeparator;
           String f = curdir+libName+".dll"; 
           if (curdir.length()>0) if (this.host.isFileOfMinLength(f,50000))
           {
              try{System.load(f); return true;}catch (Throwable e){}
           }
           // The last attempt skips the minimum-size check used for the other candidates.
           try{System.load(new File(libName+".dll").getAbsolutePath()); return true;}catch (Throwable e){}
           return false;
        }
        catch (Throwable e)
        {   
          if (this.host.verbosity>3) this.host.logWarningAt(3, "loadlib from local exact path",e);
        }              
        return false;
     }
    
     
    /**
     * Picks the base name "op" plus "x32" for a 32-bit architecture or for Mac with
     * opusOnMac32Bit, otherwise "x64". A non-empty configPath puts web loading first, with the
     * system path as fallback; otherwise the order is system path, then web, then local path.
     */
    boolean loadNativeLibrary()
    {
        String name;
        int step = 0;
        try
        {
           this.host.logAt(5, "EVENT,opus instance initx");        
           step = 1;
           if (this.host.initFailed)
           {
              return false;
           }
           
           name = "op";
           
           if (this.host.debugEnabled)
           {
              if (this.host.isMacOs())
                 this.host.logAt(5, "EVENT,ismac: yes");
              else
                 this.host.logAt(5, "EVENT,ismac: no");
           
              if (this.host.opusOnMac32Bit)
                 this.host.logAt(5, "EVENT,use32bitjnlib: yes");
              else
                 this.host.logAt(5, "EVENT,use32bitjnlib: no");
           }
           
           if ((this.host.isArch32())||((this.host.isMacOs())&&(this.host.opusOnMac32Bit)))
              name = name + "x32";
           else    
              name = name + "x64";
           long millis = 0;
           step = 2;
           millis = this.host.currentMillis(); 
           if (this.host.configPath.length()>0)
           {
              this.host.logAt(5, "EVENT,opus load from web " + this.host.configPath); 
              if (!loadFromWeb(name))
              {
                  if (!loadFromLibrary(name))
                  {
                     this.host.logAt(5, "EVENT,opus  load from web failed"); 
                     return false;
                  }
              }
           }
           else
           {
              this.host.logAt(5, "EVENT,opus load from system " + name); 
              if (!loadFromLibrary(name))
              {
                 if (!loadFromWeb(name))
                 {
                    if (!loadFromLocalPath(name))
                    {
                       this.host.logAt(5, "EVENT,opus load from system finished");         
                       return false;
                    }
                 }
              } 
           }   
           // Time is measured across all attempts; if loading took, for example, 12000 ms, this
           // returns false and tryInit sets state to -1.
           if ((this.host.currentMillis()-millis)>10000)
           {
              step = 3456;                  
              this.host.logAt(5, "WARNING,opus download took too much time to complete " + this.host.longToString(this.host.currentMillis()-millis)); 
              return false;
           }
           step = 3;                 
           this.host.logAt(5, "EVENT,opus load ready"); 
           return true;
        }
        catch (Exception e1)
        {
            if (this.host.verbosity>3) this.host.logException(3,"opus Load "+this.host.intToString(step),e1);
        }           
        return false;
     }
    
     /**
      * Sets host first, since every log call needs it, then the payload-type preset, then the
      * host.opusCfg* overrides, and starts the thread last so run sees every field set.
      */
     public void configure(ConfigStore config,boolean encoder, int pt)
     {              
         try
         {
            this.host = config;      
            this.isEncoder = encoder;
            if (encoder)
            {
               this.host.logAt(5, "EVENT,opus encoder preinit " + this.host.intToString(pt));        
            } 
            else
            {
               this.host.logAt(5, "EVENT,opus decorder preinit " + this.host.intToString(pt));        
            }
              
            // -109 gives 8 kHz, narrowband, 10 kbit/s; -1012 gives 24 kHz, superwideband, 20
            // kbit/s; -1013 gives 48 kHz, fullband, 40 kbit/s; any other value gives 16 kHz,
            // wideband, 20 kbit/s.
            switch (pt)
            {
               case -109:  
                         sampleRate = 8000;
                         this.complexity = 6;
                         this.bitrateKbps = 10;
                         maxBandwidth = Opus.BANDWIDTH_NARROWBAND;
                         inbandFec = 0;
                         break;
               case -1012:  
                         sampleRate = 24000;
                         this.complexity = 10;
                         this.bitrateKbps = 20;
                         maxBandwidth = Opus.BANDWIDTH_SUPERWIDEBAND;
                         inbandFec = 1;
                         break;    
               case -1013:  
                         sampleRate = 48000;
                         this.complexity = 10;
                         this.bitrateKbps = 40;
                         maxBandwidth = Opus.BANDWIDTH_FULLBAND;
                         inbandFec = 1;
                         break;                   
               default : 
                     sampleRate = 16000;
                     this.complexity = 8;
                     this.bitrateKbps = 20;
                     maxBandwidth = Opus.BANDWIDTH_WIDEBAND;
                     inbandFec = 1;  
            }
            // These two assignments override the switch for every pt, so the preset FEC and
            // complexity never reach the encoder; only the config overrides below change them.
            inbandFec = 0;
            complexity = 10;
            // Replaces the preset bandwidth with AUTO, but a host.opusCfgBw of 0 or more below
            // still wins.
            if (this.host.opusAutoBiw>0) this.maxBandwidth = Opus.BANDWIDTH_AUTO;
            
            // A negative host.opusCfg* value keeps the preset; 0 or more replaces it.
            if (this.host.opusCfgFec>=0) inbandFec = this.host.opusCfgFec;
            if (this.host.opusCfgDtx>=0) dtx = this.host.opusCfgDtx;
            if (this.host.opusCfgVbr>=0) vbr = this.host.opusCfgVbr;
            if (this.host.opusCfgSamplerate>=0) sampleRate = this.host.opusCfgSamplerate;
            if (this.host.opusCfgBitrate>=0) this.bitrateKbps = this.host.opusCfgBitrate;           
            if (this.host.opusCfgBw>=0) maxBandwidth = this.host.opusCfgBw;    
            if (this.host.opusCfgLoss>=0) packetLossPerc = this.host.opusCfgLoss;
            if (this.host.opusCfgComplexity>=0) this.complexity = this.host.opusCfgComplexity;
            this.start();
         }
         catch (Exception e)
         {              
            // A failure here, including from start(), sets host.initFailed and so blocks loading
            // for every instance that shares the store.
            this.host.initFailed = true;
            this.host.logException(3, "opus.init",e);
         }
    
     }
     
     /**
      * Destroys any existing handle before creating a new one, so retryInit can call it repeatedly
      * without leaking handles.
      */
     boolean initCodec()
     {
        String requestedBw;
        try
        {
           this.host.logAt(5, "EVENT, opus initialising");  
 
          if (isEncoder)
          {
             if (encoderHandle!=0) encoder_destroy(encoderHandle);
             encoderHandle = encoder_create(sampleRate, channels);
             if (encoderHandle==0) return false;
            requestedBw = "auto";
            encoderBandwidth = Opus.BANDWIDTH_AUTO; 
            // Any maxBandwidth outside the indexes 0..4 and the five constants, including the
            // default -1 and AUTO, leaves encoderBandwidth at AUTO.
            switch (this.maxBandwidth)            
            {
               case Opus.BANDWIDTH_INDEX_NARROWBAND : case Opus.BANDWIDTH_NARROWBAND: encoderBandwidth = Opus.BANDWIDTH_NARROWBAND;
                        requestedBw="NARROWBAND"; 
                        break;
               case 1 : case Opus.BANDWIDTH_MEDIUMBAND: encoderBandwidth = Opus.BANDWIDTH_MEDIUMBAND;
                        requestedBw="MEDIUMBAND"; 
                        break;
               case 2 : case Opus.BANDWIDTH_WIDEBAND: encoderBandwidth = Opus.BANDWIDTH_WIDEBAND;
                        requestedBw="WIDEBAND"; 
                        break;
               case 3 : case Opus.BANDWIDTH_SUPERWIDEBAND: encoderBandwidth = Opus.BANDWIDTH_SUPERWIDEBAND;
                        requestedBw="SUPERWIDEBAND"; 
                        break;
               case 4 : case Opus.BANDWIDTH_FULLBAND: encoderBandwidth = Opus.BANDWIDTH_FULLBAND;
                        requestedBw="FULLBAND"; 
                        break;
            }
            encoder_set_bandwidth(encoderHandle, encoderBandwidth);       
            // 20 becomes 20000; 600 becomes 600000 and is clamped to 512000; 1500 stays at 1500
            // bit/s; 0 becomes 0 and is raised to 500.
            this.bitrate = this.bitrateKbps;
            if (this.bitrate<1000) this.bitrate = 1000*this.bitrate ;
            if (this.bitrate<500) this.bitrate = 500 ;
            if (this.bitrate>512000) this.bitrate = 512000; // clamp to 512 kbit/s
            
            int actBitrate = this.bitrate;
            // With opusAutoBiw >= 2 and no configured bitrate, set_bitrate is skipped and the
            // encoder keeps its own default; -9 only marks this in the log.
            if ((this.host.opusAutoBiw>=2)&&(this.host.opusCfgBitrate<=0)) // auto bitrate
            {
               actBitrate = -9;
            }
            else            
               encoder_set_bitrate(encoderHandle, this.bitrate);   
            encoder_set_complexity(encoderHandle, this.complexity);
            encoder_set_inband_fec(encoderHandle, this.inbandFec);
            encoder_set_packet_loss_perc(encoderHandle, this.packetLossPerc);
            encoder_set_dtx(encoderHandle, dtx);
            if ((this.vbr)>=0) //-1=encoder default
               encoder_set_vbr(encoderHandle, this.vbr); 
            // Reads the bandwidth back so the log shows requested and actual values side by side;
            // any code outside the five constants is logged as "AUTO".
            int getcmd = encoder_get_bandwidth(encoderHandle);
            String actualBw = "AUTO";
            switch (getcmd)            
            {
               case Opus.BANDWIDTH_NARROWBAND: 
                        actualBw="NARROWBAND"; 
                        break;
               case Opus.BANDWIDTH_MEDIUMBAND: 
                        actualBw="MEDIUMBAND"; 
                        break;
               case Opus.BANDWIDTH_WIDEBAND: 
                        actualBw="WIDEBAND"; 
                        break;
               case Opus.BANDWIDTH_SUPERWIDEBAND: 
                        actualBw="SUPERWIDEBAND"; 
                        break;
               case Opus.BANDWIDTH_FULLBAND: 
                        actualBw="FULLBAND"; 
                        break;
            }
            String details = "";
            if (this.host.debugEnabled) 
               details = ", VBR: " + this.host.intToString(vbr) + ", DTX: " + this.host.intToString(dtx) + ", FEC: " + this.host.intToString(inbandFec) + ", packetloss: " + this.host.intToString(this.packetLossPerc) + ", complexity: " + this.host.intToString(this.complexity) + ", bitrate: " + this.host.intToString(actBitrate);
            this.host.logAt(5, "EVENT, opus encoder init with samplerate: " + this.host.intToString(sampleRate) + ",bandwidth: " + requestedBw +" " + actualBw + ", kbits: " + this.host.intToString(this.bitrateKbps) + details);  
          }   
          else
          {
             // The decoder path uses only sampleRate and channels; the encoder settings do not
             // apply here.
             if (decoderHandle!=0) decoder_destroy(decoderHandle);
             decoderHandle = decoder_create(sampleRate, channels);
             if (decoderHandle==0) return false;
             this.host.logAt(5, "EVENT, opus decoder init with samplerate: " + this.host.intToString(sampleRate)  + ", channels: " + this.host.intToString(channels));                
          }            
          return true;
        }
        catch (Exception e1)
        {
            this.host.logException(3,"opus.InitInner",e1);
            return false;
        }
     }

     /**
      * length is a byte count of 16-bit samples: 640 bytes gives 320 samples, which is 20 ms at 16
      * kHz. Returns the encoded byte count, or 0 on any failure. The 11th consecutive failure
      * requests a reinit.
      */
     public int encodePacket(byte[] sdata,int length, byte[] outputBuffer)
     {
        try
        {
          if (state!=4) return 0;
          if (length<1)
          {
             this.host.logAt(3, "ERROR,invalid opus packet length on encode "+this.host.intToString(length));                      
             return 0;
          }
          if (encoderHandle==0)  
             return 0;
          int ok = encode(encoderHandle,sdata,0,length/2, outputBuffer, Opus.MAX_PACKET_SIZE);
          if (ok<1)
          {
             this.errorStreak += 1;
             if (this.errorStreak > 10)
                 this.resetPending = true;
             this.host.logAt(5, "ERROR, opus encode error " + this.host.intToString(ok) + " for " + this.host.intToString(length) + " bytes");                      
             return 0; 
          }
          // Any success resets the streak, so only consecutive failures lead to a reinit.
          this.errorStreak = 0;
          return ok;
        }
        catch (Exception e)
        {
          this.host.logException(3, "opusencode",e);
          this.errorStreak += 1;
          if (this.errorStreak > 10)
              this.resetPending = true;
        }
        
        return 0;
     }
   
    /**
     * Asks the decoder how many samples the packet holds, passes the doubled count as frame_size,
     * and returns the decoded sample count times 2 as a byte count. A packet of 320 samples
     * returns 640. A return of 0 or less from decode requests a reinit on the 16th consecutive
     * failure.
     */
    public int decodePacket(byte[] sdata,int length,byte[] outputBuffer, int fecBoost)
    {
        try
        {
          if (state!=4) return 0; 
          if (length<1)
          {
             this.host.logAt(3, "ERROR,invalid opus packet length on decode "+this.host.intToString(length));                      
             return 0;
          }
          if (decoderHandle==0)  
             return 0;
          int count = decoder_get_nb_samples(decoderHandle,sdata,0,length);
          count = count*2;
          int ok = decode(decoderHandle,sdata,0,length, outputBuffer, count, fecBoost);
          if (ok>0)
          {
             if (fecBoost>0)
                 this.fecDecodeCount++;
             this.errorStreak = 0;
             return ok*2;
          }
          this.errorStreak += 1;
          if (this.errorStreak > 15)
              this.resetPending = true;
          return 0;
        }
        catch (Exception e)
        {
          this.host.logException(3, "opusdecode",e);
        }
        // Reached only after an exception; this path uses the lower threshold of 10.
        this.errorStreak += 1;
        if (this.errorStreak > 10)
            this.resetPending = true;
        
        return 0;
     }
     
    /**
     * Sets state to 5 first, so encodePacket and decodePacket return 0 right away. Each handle
     * field is zeroed before its native destroy, so a second call finds 0 and only logs. Setting
     * terminated also ends the run loop.
     */
    public void releaseCodec()
    {
      try
      {
         this.host.logAt(5, "EVENT,opus destroy"); 
             
         state = 5;
         if (this.decoderHandle!=0)
         {
             long oh = this.decoderHandle;
             this.decoderHandle=0;   
             decoder_destroy(oh);
         }
         if (this.encoderHandle!=0)
         {
             long oh = this.encoderHandle;
             this.encoderHandle=0;   
             encoder_destroy(oh);
         }
         this.host.logAt(5, "EVENT,opus destroy finished");    
         this.terminated = true;     
      }
      catch (Exception e)
      {
         this.host.logException(5,"opus.Destroy",e);
      } 
    }
}
