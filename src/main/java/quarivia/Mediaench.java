/*
 * Loads a native audio library on a background thread and exposes guarded wrappers around its
 * Speex codec and its audio record and playback calls. The constructor starts the thread only when
 * no instance has begun loading and auto-load is allowed. run then calls loadNativeLibrary, which
 * tries the system library path, a web download cached on disk, and files beside the application,
 * in an order that depends on configPath. Success sets the static loadState and the per-instance
 * loadLevel to 3, or to 4 when the library reports version 2 or higher. Every wrapper checks
 * loadLevel first and serializes its native call on the instance lock. shutdown destroys the
 * native state and leaves both levels at 1.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Loads the mediaench native library and wraps its audio and speex functions. */
public class Mediaench extends Thread {

	/**
	 * Supplies the settings, logging, paths and file helpers that every loading step uses.
	 */
	ConfigStore context = null;

	/**
	 * Set by shutdown and polled by run's idle loop and by loadFromWeb before network access; it
	 * is volatile so that other threads see the change.
	 */
	volatile boolean stopRequested = false;
	/**
	 * Shared by all instances. Once it is 1 or more, later constructors do not start a loading
	 * thread, and isLoaded and isVersionFour read it.
	 */
	static int loadState = 0; // 0 new, 1 library loading, 2 library failure, 3 success, 4: version 2
	/**
	 * The per-instance copy of the state that the wrappers test: Speex calls need at least 3 and
	 * audio device calls need 4. An instance that never ran loadNativeLibrary keeps 0, so its
	 * wrappers return their defaults.
	 */
	int loadLevel = 0; // 0 new, 1 library loading, 2 library failure, 3 success, 4: version 2
	/**
	 * Appended to the per-instance cached library file name, so each instance loads its own copy.
	 */
	int instanceId = 0;

	/**
	 * Created in the constructor. Every wrapper holds it around the native call, so calls through
	 * one instance never overlap.
	 */
	public Object lock = null;
	
	static boolean volumeChecked = false;
	
	/**
	 * Static JNI entry points that are bound once the library is loaded. Calling one earlier
	 * throws UnsatisfiedLinkError, which is why every wrapper tests loadLevel first.
	 */
	public static native int GInit(int id, int verbosity);
    public static native int GDestroy(int id);
    public static native int GetVersion(int id);
    public static native int GMizuSpeexInit(int voiceEncoderId, int modeId, int samplingRate, int quality, int codecId, int isEnabled, float level, int lastCall, int option);
    public static native int GMizuSpeexDestroy(int voiceEncoderId);
    public static native int GMizuSpeexProcess(int voiceEncoderId, byte[] inBuffer, int inBuffLen, byte[] outBuffer, int outBuffLen);
    public static native int GAudioCheckVolume(int deviceId);
    public static native int GAudioRecInit(int deviceId, byte[] deviceName, int deviceNameLength, int samplingRate, int channels);
    public static native int GAudioRecOpen(int deviceId);
    public static native int GAudioRecClose(int deviceId);
    public static native int GAudioRecRead(int deviceId, byte[] audioBuffer, int offset, int length);
    public static native int GAudioPlayInit(int deviceId, byte[] deviceName, int deviceNameLength, int samplingRate, int channels);
    public static native int GAudioPlayOpen(int deviceId);
    public static native int GAudioPlayClose(int deviceId);
    public static native int GAudioPlayWrite(int deviceId, byte[] inBuffer, int inBuffLen);
    public static native int GAudioPlayGetQueue(int deviceId);
    
    // ========================================================================
    // native wrappers
    
    public int initSpeex(int voiceEncoderId, int modeId, int samplingRate, int quality, int codecId, int isEnabled, float level, int lastCall, int option) {
        // Speex needs only a loaded library (level 3); 0 is returned while the library is absent
        // or still loading.
        if (loadLevel < 3) {
            return 0;
        }
        synchronized (lock) {
            return GMizuSpeexInit(voiceEncoderId, modeId, samplingRate, quality, codecId, isEnabled, level, lastCall, option);
        }
    }
    
    public int destroySpeex(int voiceEncoderId) {
        if (loadLevel < 3) {
            return 0;
        }
        synchronized (lock) {
            return GMizuSpeexDestroy(voiceEncoderId);
        }
    }
    
    public int processSpeex(int voiceEncoderId, byte[] inBuffer, int inBuffLen, byte[] outBuffer, int outBuffLen) {
        if (loadLevel < 3) {
            return 0;
        }
        synchronized (lock) {
            return GMizuSpeexProcess(voiceEncoderId, inBuffer, inBuffLen, outBuffer, outBuffLen);
        }
    }
    
    public int initAudioRec(int deviceId, String deviceName, int samplingRate, int channels) {
        // Device calls need level 4. The -7 here sets this failure apart from the other audio
        // wrappers, which return 0.
        if (loadLevel < 4) {
            return -7;
        }
        byte[] deviceBytes = ConfigStore.encodeString(deviceName);
        synchronized (lock) {
            return GAudioRecInit(deviceId, deviceBytes, deviceBytes.length, samplingRate, channels);
        }
    }

    public int openAudioRec(int deviceId) {
        if (loadLevel < 4) {
            return 0;
        }
        synchronized (lock) {
            return GAudioRecOpen(deviceId);
        }
    }
    
    public int closeAudioRec(int deviceId) {
        if (loadLevel < 4) {
            return 0;
        }
        synchronized (lock) {
            return GAudioRecClose(deviceId);
        }
    }
    
    public int readAudioRec(int deviceId, byte[] audioBuffer, int offset, int length) {
        // Read, write and queue catch any Throwable from the native side, log it and return a
        // default, so a device error never propagates to the caller.
        try {
            if (loadLevel < 4) {
                return 0;
            }
            // A null buffer yields 0 without reaching native code.
            if (audioBuffer == null) {
                return 0;
            }
            synchronized (lock) {
                return GAudioRecRead(deviceId, audioBuffer, offset, length);
            }
        } catch (Throwable th) {
        	context.logException(3, "mediaench.AudioRec_Read", th);
            return 0;
        }
    }

    
    
    public int initAudioPlay(int deviceId, String deviceName, int samplingRate, int channels) { 
        if (loadLevel < 4) {
            return 0;
        }
        byte[] deviceBytes = ConfigStore.encodeString(deviceName);
        synchronized (lock) {
            return GAudioPlayInit(deviceId, deviceBytes, deviceBytes.length, samplingRate, channels);
        }
    }

    public int openAudioPlay(int deviceId) {
        if (loadLevel < 4) {
            return 0;
        }
        synchronized (lock) {
            return GAudioPlayOpen(deviceId);
        }
    }
    
    public int closeAudioPlay(int deviceId) {
        if (loadLevel < 4) {
            return 0;
        }
        synchronized (lock) {
            return GAudioPlayClose(deviceId);
        }
    }
    
    public int writeAudioPlay(int deviceId, byte[] inBuffer, int inBuffLen) {
        try {
            if (loadLevel < 4) {
                return 0;
            }
            // Only lengths from 1 to 2999 reach native code. For example, 0 or 3000 is logged at
            // level 5 and 0 is returned.
            if (inBuffLen < 1 || inBuffLen >= 3000) {
                log(5, "ERROR, audio write buffer size is " + ConfigStore.intToString(inBuffLen));
                return 0;
            }
            synchronized (lock) {
                return GAudioPlayWrite(deviceId, inBuffer, inBuffLen);
            }
        } catch (Throwable th) {
            context.logException(3, "mediaench.AudioPlay_Write", th);
            return 0;
        }
    }
    
    public int getAudioPlayQueue(int deviceId) {
        try {
            // -1 marks an unknown queue, both when the library is missing and when the native call
            // throws, so callers can tell it apart from an empty queue of 0.
            if (loadLevel < 4) {
                return -1;
            }
            synchronized (lock) {
                return GAudioPlayGetQueue(deviceId);
            }
        } catch (Throwable th) {
        	context.logException(3, "mediaench.AudioPlay_GetQueue", th);
            return -1;
        }
    }
    
    private void log(int level, String message) {
        // Messages above the configured verbosity are dropped, and a missing context drops every
        // message.
        if (context == null || level > context.verbosity) {
            return;
        }
        // Levels 0 and 1 are logged without the tag while verbosity is 5 or less; every other
        // message gets the suffix.
        if (level < 2 && context.verbosity <= 5) {
            context.logAt(level, message);
        } else {
            context.logAt(level, message + " [mediaench]");
        }
    }
    
    /**
     * Only stores state and may start the thread, because loading itself happens in run. The
     * instance is usable at once, but its wrappers return defaults until loadLevel rises.
     */
    public Mediaench(ConfigStore phoneContext, int id, boolean allowAutoLoad) {
        try {
            context = phoneContext;
            if (instanceId < 0) {
                instanceId = 0;
            }
            instanceId = id;
            lock = new Object();
            
            // Starts the loader thread only when loadState is still 0 and the caller allows it.
            if (loadState >= 1 || !allowAutoLoad) {
	            return;
	        }
            start();
        } catch (Throwable ctorE) {
        	context.logException(3, "mediaench.ctor", ctorE);
	        return;
       }
    }

    /**
     * Reads the static state, so it reports true once any instance has loaded the library, even if
     * this one did not.
     */
    static boolean isLoaded() {
        return loadState >= 3;
    }

    /**
     * connectionLevel overrides the library check: below 1 the result is always false and above 1
     * always true. Only at exactly 1 does loadState 4 decide.
     */
    static boolean isVersionFour() {
        if (ConfigStore.connectionLevel < 1) {
        	return false;
        }
        if (ConfigStore.connectionLevel > 1)
        {
        	return true;
        }
        if (loadState == 4) {
            return true;
        }
        return false;
    }

    public void checkVolume() {
        // runs at most once per process
        if(volumeChecked) {
            return;
        }
        try {
            // Set before the checks, so an early call made while loadLevel is below 4, or while
            // checkVolumeSettings is off, uses up the single attempt.
            volumeChecked = true;
            if (loadLevel < 4) {
	            return;
	        }
	        if (ConfigStore.checkVolumeSettings < 1) {
                return;
            }
            // Only device 0 is checked, and any failure is swallowed.
            GAudioCheckVolume(0);
        } catch (Throwable volumeE) { 
        	return;
        }
    }

    /**
     * Searches java.library.path for the platform file of libName. A failure is logged only when
     * verbosity exceeds 3 and is always reported as false.
     */
    boolean loadLocalLibrary(String libName) {
        try {
        	System.loadLibrary(libName);
        	return true;
        } catch (Throwable loadE1) {
			if (context.verbosity > 3) {
				context.logWarningAt(3, "loadlib from local", loadE1);
				return false;
			}
			return false;
		}
    }
    
    /**
     * Loads libName.dll from explicit paths, trying in order the application directory, its lib
     * subfolder, user.dir and then the working directory.
     */
    boolean loadLocalExactPath(String libName) {
    	try {
 	        String applicationUri = context.getAppPath();
 	        String appPath = applicationUri;
 	        // The app path is kept only when it is a file URL or starts with a drive letter. For
 	        // example, file:/C:/app/ becomes C:/app/ because six characters are dropped, while an
 	        // http path is discarded since its second character is not a colon.
 	        if (applicationUri.length() > 1) {
 	        	if (appPath.indexOf("file:") == 0) {
                    appPath = appPath.substring(6);
                } else {
                	if (appPath.charAt(1) != ':') {
						appPath = "";
					}
                }
 	        } else {
 	           appPath = "";
 	        }
 	        if (appPath.length() > 0) {
 	        	// Slashes become the platform separator. The file name is then appended directly,
 	        	// so appPath must already end with a separator.
 	        	String tp = context.replace(appPath, "/", context.pathSeparator, true);
 	        	log(5, "EVENT,checking exact file path " + tp);
 	            String filePath = tp+libName+".dll";
 	           
 	            // Files shorter than 50000 bytes are skipped, and a load failure falls through to
 	            // the next candidate.
 	            if (context.isFileOfMinLength(filePath, 50000)) {
 	            	try {
 	            		System.load(filePath);
 	 	        	    return true;
 	            	} catch (Throwable th) {
 	            	}
 	    		}
 	            filePath = tp + "lib" + context.pathSeparator + libName + ".dll";
 	            if (context.isFileOfMinLength(filePath, 50000)) {
 	            	try {
 	 	            	System.load(filePath);
 	 	        	    return true;
 	            	} catch (Throwable th) {
 	            	}
 	            }
 	        }
 	        String appDir = context.getSysProperty("user.dir");
 	        // A trailing separator is added only when missing, and an empty user.dir skips this
 	        // candidate.
 	        if (appDir.length() > 0 && appDir.charAt(appDir.length() - 1) != context.pathSeparator.charAt(0)) {
                appDir = appDir + context.pathSeparator;
            }
            String appDirPath = appDir + libName + ".dll";
            if (appDir.length() > 0 && context.isFileOfMinLength(appDirPath, 50000)) {
            	try {
			 	    System.load(appDirPath);
			 	    return true;
    	    	} catch (Throwable th) {
    	    	}
            }
            try {
         	   // The last resort has no size check: libName.dll is resolved against the working
         	   // directory, and its failure ends the search with false.
         	   System.load(new File(libName + ".dll").getAbsolutePath());
         	   return true;
			} catch (Throwable e) {
	        	return false;
			}
    	} catch (Throwable e) {
    		if (context.verbosity > 3) {
    			context.logWarningAt(3, "loadlib from local exact path", e);
    			return false;
    		}
    		return false;
    	}
    }

    /**
     * Synchronized, so only one thread at a time runs the load sequence. It returns true only when
     * loadLevel reaches 3 or 4. An instance already at 1 or 2 returns false without retrying, so a
     * running or failed load is never repeated on this instance.
     */
    public synchronized boolean loadNativeLibrary() {
        // Records the last stage reached; the number is appended to the log message when loading
        // or initialization throws.
        int step = 0;
        try {
        	step = 1;
            if (loadLevel >= 3) {
	            return true;
	        }
            if (loadLevel >= 1) {
                return false;
            }
            loadState = 1;
            loadLevel = 1;
            
            // When isMultiPlayer is false, no load is attempted and both levels become 2
            // (failure).
            if (!context.isMultiPlayer()) {
                step = 2;
                loadState = 2;
                loadLevel = loadState;
                return false;
            }
            
            step = 3;
            String libName = "mediaench";
            // On a JVM that is not 32-bit, the name becomes mediaenchx64.
            if(!context.isArch32()) {
            	libName += "x64";
            }
            boolean isLoaded = false;
            // A non-empty configPath makes the web download the first choice, with the system path
            // as fallback. Otherwise the order is system path, web, then exact file paths.
            if(context.configPath.length() > 0) { 
            	step = 4;
                log(5, "EVENT,mediaench and aec load from web " + context.configPath);
                isLoaded=loadFromWeb(libName);
                if(!isLoaded) {
                    log(5, "EVENT,mediaench and aec load from web failed");
                    isLoaded = loadLocalLibrary(libName);
                    if (!isLoaded) {
                      	log(5, "EVENT,mediaench and aec load from local failed");
                       	loadState = 2;
       	            	loadLevel = 2;
                    }
                }
            } else {
            	step = 5;
                log(5, "EVENT,mediaench and aec load from system " + libName);
                isLoaded = loadLocalLibrary(libName);
                if (!isLoaded) {
                    log(5, "EVENT,mediaench and aec load from local failed");
                    isLoaded = loadFromWeb(libName);
                    if(!isLoaded) {
                        log(5, "EVENT,mediaench and aec load from web failed");
                        isLoaded = loadLocalExactPath(libName);
	        	        if(!isLoaded) {
		                	log(5, "EVENT,mediaench and aec load from path failed");
		                    loadState = 2;
		                    loadLevel = 2;
		                }
                    }
                } else {
                	log(5, "EVENT,mediaench and aec load from system finished");
                }
            }
            step = 6;
            // After a load, GInit must return before the state becomes 3, and GetVersion of 2 or
            // more raises it to 4, which enables the device wrappers. If GInit throws, the state
            // stays at 1 and the method returns false.
            if (isLoaded) {
                try {
                    step = 7;
                	GInit(0, context.verbosity);
 	                loadState = 3;
 	                loadLevel = loadState;
 	                step = 8;
 	                int version = GetVersion(0);
 	                if (version >= 2) {
 		                step = 9;
 		                loadState = 4;
 		                loadLevel = loadState;
 		                log(5, "EVENT,mediaench v4 found");
 	                }
 	            } catch (Throwable e2) {
 	            	context.logWarningAt(3, "mediaench.initlib " + ConfigStore.intToString(step), e2);
 	            }
            }
            // Levels 1 and 2 both mean failure at this point.
            if (loadLevel <= 2) {
                return false;
            }
            return true;
        } catch (Throwable e3) {
        	// Any other error marks the load as failed in both the static and the instance state.
        	context.logException(3, "mediaench.loadlib " + ConfigStore.intToString(step), e3);
      	    loadState = 2;
      	    loadLevel = loadState;
            return false;
        }
    }

    /**
     * Tries, in order: a per-instance copy in the cache directory, the shared cached file copied
     * to the per-instance name, the shared cached file itself, and finally a download. It returns
     * true on the first loadVerifiedLibrary that does not throw.
     */
    private boolean loadFromWeb(String libName) {
        String cacheDir = "";
        int step = 0;
        
		try {
			log(5, "EVENT,mediaench load from web starting...");
			step = 1;
			
			String remoteName = libName;
			// The remote file name uses mediaEncExt when it is set, and the local library
			// extension otherwise.
			if (context.mediaEncExt.length() > 0) {
			    remoteName = remoteName + "." + context.mediaEncExt;
			} else {
			    remoteName = remoteName + "." + context.getLibraryExtension();
			}
			
			String localBase = libName;
			// An indexOf below 1 means the remote name has no 64, or has it at its very start, so
			// the local name gains x32. For example, mediaench with extension ext gives
			// mediaenchx32.ext, while mediaenchx64.ext keeps its base.
			if (remoteName.indexOf("64") < 1) {
				localBase = libName + "x32";
			}
			String cacheName = localBase + "." + context.getLibraryExtension();
			
			// The cache directory is configDir, or the JVM temp directory when configDir is empty;
			// when non-empty, it always ends with the separator.
			cacheDir = context.configDir;
			if (cacheDir.length() < 1) {
			   cacheDir = System.getProperty("java.io.tmpdir");
			}
			if (cacheDir.length() > 0 && cacheDir.charAt(cacheDir.length() - 1) != context.pathSeparator.charAt(0)) {
			     cacheDir += context.pathSeparator;
			}
			
			// per-instance copy of the cached library
			String instanceName = libName;
			if (remoteName.indexOf("64") < 1) {
			    instanceName += "x32";
			}
			
			// The instance id sits between the base and the extension, so instance 2 of the 32-bit
			// library uses mediaenchx32, then 2, then the extension.
			instanceName += ConfigStore.intToString(instanceId) + "." + context.getLibraryExtension(); 
			
			log(5, "EVENT,mediaench load from web checking file cache1 " + cacheDir + instanceName);
			// A cached file counts only when it is at least 50000 bytes long and is not an HTML
			// page, so a saved HTML page is never loaded as the library.
			if (context.isFileOfMinLength(cacheDir + instanceName, 50000) && !context.isHtmlFile(cacheDir + instanceName)) {
			    try {
			        log(5, "EVENT,mediaench load from web load from file cache1 " + cacheDir + instanceName);
			        context.loadVerifiedLibrary(cacheDir + instanceName, libName);
			        log(5, "EVENT,mediaench loaded1 from " + cacheDir + instanceName);
			        return true;
			    } catch (Throwable e4) {
			    	context.logWarningAt(3, "loadlib0 from " + cacheDir + instanceName, e4);
			    }
			}
			log(5, "EVENT,mediaench load from web checking file cache2 " + cacheDir + cacheName);
			if (context.isFileOfMinLength(cacheDir + cacheName, 50000) && !context.isHtmlFile(cacheDir + cacheName)) {
				log(5, "EVENT,mediaench load from web copy file cache2 " + cacheDir + cacheName);
			    // The shared file is copied to the instance name first. If the copy or its load
			    // fails, the shared file is loaded in place.
			    if (context.copyFileByName(cacheDir + cacheName, cacheDir + instanceName)) {
			        try {
			            log(5, "EVENT,mediaench load from web load file cache2 " + cacheDir + cacheName);
			            context.loadVerifiedLibrary(cacheDir + instanceName, libName);
			            log(5, "EVENT,mediaench loaded2 from " + cacheDir + instanceName);
			            return true;
			        } catch (Throwable e6) {
			            context.logWarningAt(3, "loadlib1 from " + cacheDir + instanceName, e6);
			        }
			    }
			    try {
			    	log(5, "EVENT,mediaench load from web load file cache3 " + cacheDir + cacheName);
			    	context.loadVerifiedLibrary(cacheDir + cacheName, libName);
			        log(5, "EVENT,mediaench loaded3 from " + cacheDir + cacheName);
			        return true;
			    } catch (Throwable e7) {
			        context.logWarningAt(3, "loadlib2 from " + cacheDir + cacheName, e7);
			    }
			}
			// A stop request ends the attempt here, before any network access.
			if (stopRequested) return false;
			step = 2;
			log(5, "EVENT,mediaench load from web 3");
			
			
			step = 510;
			String baseUrl = context.getAppPath();
			log(5, "EVENT,mediaench load from web4  " + baseUrl);
			if (baseUrl.length() < 1 || baseUrl.indexOf("file") == 0) {
				// local page: download from the server base url instead
				baseUrl = context.encryptedUrlD + "/";
			}
			// A slash is appended when missing, so the remote name joins the base as a path
			// segment.
			if (baseUrl.length() > 0 && baseUrl.charAt(baseUrl.length() - 1) != '/') {
			    baseUrl += "/";
			}
			
			
			String downloadUrl = baseUrl + remoteName;
			step = 511;
			URLConnection urlConnection = new URL(downloadUrl).openConnection();
			step = 512;
			// The connect timeout is 6000 ms and the read timeout 14000 ms, which bounds how long
			// a stalled server can hold up loading.
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(4000 + 10000);
			
			step = 513;
			log(5, "EVENT,mediaench load from web5");
			InputStream inputStream = null;
			
			try {
				step = 514;
			    // A failure to open the stream is only logged. inputStream stays null, and the
			    // fallback below may run.
			    inputStream = urlConnection.getInputStream();
			} catch (Throwable e11) {
			    context.logWarningAt(3, "loadlib from " + downloadUrl, e11);
			}
			step = 515;
			
			// The second URL, under encryptedUrlB plus /F, is tried only when allowEmpty is
			// positive and no stop was requested; its errors reach the outer catch.
			if (inputStream == null && context.allowEmpty > 0 && !stopRequested) {
				log(5, "EVENT,mediaench load from web6");
				step = 516;
				InputStream fallbackStream = null;
				URL url = null;
				URLConnection httpConnection = null;
			    String fallbackBase = context.encryptedUrlB + "/F";
			    downloadUrl = fallbackBase + "/" + remoteName;
			    URL fallbackUrl = new URL(downloadUrl);
			    step = 517;
			    httpConnection = fallbackUrl.openConnection();
			    httpConnection.setConnectTimeout(6000);
			    httpConnection.setReadTimeout(4000 + 10000);
			    
			    step = 518;
			    inputStream = httpConnection.getInputStream();
			}
			step = 519;
			// downloadUrl holds whichever URL was tried last, for use in the warning.
			if (inputStream == null) {
				log(3, "WARNING,cannot download " + downloadUrl);
 				return false;
			}
		
			log(5, "EVENT,mediaench download from " + downloadUrl);
			step = 520;
			
			
			DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
			log(5, "EVENT,mediaench load from web6"); 
			
			step = 3;
			// The download overwrites the shared cache file, not the per-instance one.
			File file = new File(cacheDir + cacheName);
			step = 4;
			OutputStream fileOutputStream = new FileOutputStream(file);
			step = 5;
			byte[] buffer = new byte[1024];
			try {
				// Copies in 1024-byte chunks until read returns 0 or -1. The finally block closes
				// all three streams even when a write throws.
				while (true) {
				    int read = dataInputStream.read(buffer);
				    if (read <= 0) {
				        break;
				    }
				    fileOutputStream.write(buffer, 0, read);
				}
			} finally {
				try {
					step = 6;
				    dataInputStream.close();
				    inputStream.close();
				    step = 66;
				    fileOutputStream.close();
				} catch (Throwable e17) {
				}
			}
			
			step = 7;
			log(5, "EVENT,mediaench load from web7 from " + cacheDir + cacheName + " to " + cacheDir + instanceName);
			// Loading follows the same order as for the cache: the per-instance copy first, then
			// the shared file.
			if (context.copyFileByName(cacheDir + cacheName, cacheDir + instanceName)) {
			    try {
			    	log(5, "EVENT,mediaench load from web8");
			        context.loadVerifiedLibrary(cacheDir + instanceName, libName);
			        log(5, "EVENT,mediaench loaded5 from " + cacheDir + instanceName);
			        return true;
			    } catch (Throwable e19) {
			        context.logWarningAt(3, "loadlib5 from " + cacheDir + instanceName, e19);
			    }
			}
			try {
				log(5, "EVENT,mediaench load from web9");
			    context.loadVerifiedLibrary(cacheDir + cacheName, libName);
			    log(5, "EVENT,mediaench loaded6 from " + cacheDir + cacheName);
			    return true;
			} catch (Throwable e19) {
			    context.logWarningAt(3, "loadlib6 from " + cacheDir + cacheName, e19);
			    
			    log(5, "EVENT,mediaench load from web ready");
			    step = 77;
			    return false;
			}
			
			
		} catch (Throwable e) {
			// Every unexpected error yields false. It is logged only above verbosity 3, with
			// cacheDir and step.
			if (context.verbosity > 3) {
				context.logWarningAt(3, "loadlib from " + cacheDir + " (" + ConfigStore.intToString(step)+")", e);
				return false;
			}
			return false;
		}
	}
	

   /**
    * Loads the library, then stays alive at minimum priority, checking stopRequested every 100 ms
    * until shutdown sets it.
    */
   @Override
   public void run() {
	    try {
			try {
			    context.setPriorityService("mediaench1");
			    log(5, "EVENT,mediaench thread start");
			    // ThreadHelper.init runs on this thread before loading starts.
			    ThreadHelper.init();
			    loadNativeLibrary();
			    log(5, "EVENT,mediaench thread stop");
			} catch (Throwable runE) {
				context.logException(3, "mediaench.run", runE);
			}
		    try {
	            context.setPriorityMin("mediaench122");
	            while (!stopRequested) {
	                sleep(100);
	       	    }
	       	} catch (Throwable e) {
	       	}
	    } catch (Throwable runE1) {
	    	ConfigStore.logCrash("FATALCATCH: gf45t44");
	    }
    }

	/**
	 * Synchronized with loadNativeLibrary, so it waits for a running load to finish. It then sets
	 * the flag that ends run's idle loop, destroys the native state only if the static state says
	 * loaded, and resets both levels to 1. At 1, this instance's loadNativeLibrary returns false
	 * and new instances do not auto-start.
	 */
	public synchronized void shutdown() {
   		try {
            stopRequested = true;
	        if(isLoaded()) {
	        	GDestroy(0);
	        }
            loadState = 1;
	        loadLevel = 1;
    	} catch(Throwable th) {
    	}
	}
}
