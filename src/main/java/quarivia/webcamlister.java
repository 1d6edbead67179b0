/*
 * Enumerates webcams on a background thread. run() loads the native library through
 * loadWebcamLibrary, which reads it from the system library path or, when a config path is set,
 * uses loadLibraryFromWeb. That method tries two cached copies in the config or temp folder and
 * otherwise downloads the file and loads it. Under core.webcamLoadLock, run() then calls the
 * native getdevices and splits its output into core.webcamNames. Any outcome other than a finished
 * enumeration sets core.initFailed, which makes later threads skip the attempt. The finished flag
 * marks the thread as done.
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
import java.util.LinkedList;

public class webcamlister extends Thread
{
	ConfigStore core = null;    
	private int state = 0; //0 idle, 1 active, 2 enumerating, 3 init-ok, 4 enumerated, 5 closed, -1 load failed
	/**
	 * Set to true by stopWebcam and at the end of run, so other threads can tell when this one is
	 * done.
	 */
	public boolean finished;
    
    public webcamlister(ConfigStore curCore)
    {
    	 core = curCore;
    	 finished = false;
    	 state = 1;
    }
    
    /*
     * getdevices: native webcam enumeration, writes the device names into the buffer and returns the byte count
     */
    public native int getdevices(byte[] deviceOutput);

    @Override
    public void run()
    {	
    	try
    	{
	    	try
	    	{
		    	try
		    	{
			    	state = 2; //enumerating
			    	
			    	core.logAt(5, "EVENT,webcam thread started");
			    	
			    	
			    	// Once a previous attempt has set initFailed, the library is never loaded
			    	// again and the state stays at 2, so the check below keeps initFailed set.
			    	if (core.initFailed)
			    	{
			    		core.logAt(5, "WARNING,skip webcam because init failed before");
			    	}
			    	else
			    	{
	        			//set the start time if not set yet
	        			if (core.webcamStartTime == 0)
	        			{
	        				core.webcamStartTime = ConfigStore. currentMillis();
	        			}
	        			     
	        			// proceed with webcam lib load	    	
				    	synchronized (core.webcamLoadLock)
				    	{
				    		// The lock ensures only one thread at a time loads the library and
				    		// rewrites the shared webcamNames list.
				    		if (loadWebcamLibrary())
				    		{
				    			state = 3; //init ok
				    			
				    			core.webcamStatus = 2;
				    			
				    			//run the native method that give the devices list
				    			//and parse the output and add into webcamNames 
				    			byte[] deviceOutput = new byte[4500];
				    			// Returns the number of bytes written into the 4500-byte buffer; a
				    			// negative value leaves webcamNames untouched but still ends with
				    			// state 4.
				    			int count = getdevices (deviceOutput);
				    			core.logAt(5, "EVENT,webcam count found " + core.intToString(count));
				    			
				    			if (count >= 0)
				    			{
				    				//if we find nothing set this dummy entry
				    				if (count == 0)
				    				{
				    		            if (core.webcamNames == null)
				    		            {
				    		            	core.webcamNames = new LinkedList<String>();
				    		            }
				    					
				            			core.webcamNames.clear();
				                    	// A placeholder entry so callers always find at least one
				                    	// name after an empty enumeration.
				                    	core.webcamNames.add("NoWebcamFound");
				    				}
				    				else
				    				{
				    		            if (core.webcamNames == null)
				    		            {
				    		            	core.webcamNames = new LinkedList<String>();
				    		            }
				    					
				            			core.webcamNames.clear();
				            			// Names are separated by CR or LF characters, e.g. "Cam
				            			// A\r\nCam B\n" yields "Cam A" and "Cam B"; text after the
				            			// last line break is dropped.
				            			String cameras =  core.decodeString(deviceOutput, 0, count);
				            			String name = "";
				            			
				            			for (int i = 0; i < cameras.length(); i++)
				            			{
				            				char c = cameras.charAt(i);
				            				
				            				if (c == '\r' || c == '\n')
				            				{
				            					// The empty name left between CR and LF is skipped,
				            					// so CRLF endings add no blank entries.
				            					if (name.length() > 0)
				            					{
				            						name = name.trim();
				        	            			core.logAt(5, "EVENT,webcam name " + name);
				            						core.webcamNames.add(name);
				            						name = "";
				            					}
				            				}
				            				else
				            				{
				            					name += cameras.charAt(i);
				            				}
				            			}
				    				}
				    			}
				    			
				    			state = 4; //enumeration done
				    		}
				    		else
				    		{
				    			state = -1; //load failed
				    		}
				    	}
				    	
				    	//reset the timestamp if different than 0 or 1
				    	if (core.webcamStartTime != 0 && core.webcamStartTime != 1)
				    	{
				    		core.webcamStartTime = 0;
				    	}
		        	}
		    	}
		    	catch (Throwable e) 
		    	{
		    		core.initFailed = true;
		    		core.logException(3, "webcam.runinner", e);
		    	}
		    	
		    	//anything else than a finished enumeration counts as failed init
				if (state != 4)
				{
					core.initFailed = true;
				}
				
		    	core.logAt(5, "EVENT,webcam thread init finished");
	    	
		    	try
		    	{
		    		setPriority(Thread.MIN_PRIORITY);
		    	}
		    	catch (Throwable e)
	        	{
	        	}
		    	
		    	core.logAt(5, "EVENT,webcam thread autoterminated");
		    	// Marks the thread as finished, so the polling loop below exits at once.
		    	stopWebcam();
		    	finished = true;
		    	
		    	while (! finished)
		    	{
		    		core.sleepMillis(1000);
		    	}
	    	}
	    	catch (Throwable e) 
	    	{
	    		core.initFailed = true;
	    		core.logException(3, "webcam.run", e);
	    	}
	    	
	    	
	    	try
	    	{
				core.logAt(5, "EVENT,webcam thread terminated");
		    	
				stopWebcam();
		    	finished = true;
	    	}
	    	catch (Throwable e) 
	    	{}
    	}
    	catch (Throwable e)
    	{
    		ConfigStore.logCrash("FATALCATCH: h5vg3e4rcwrfq");
    	}
    	
    }    
        
    public void stopWebcam()
    {
	    // Only updates the state and the finished flag; nothing is passed to the native library.
	    try
	    {
	    	core.logAt(5, "EVENT,webcam destroy");
	    	state = 5; //closed
	    	finished = true;
	    }
	    catch (Throwable e)
	    {
	    	core.logException(5, "webcam.Destroy", e);
	    }
    }
        
    boolean loadLibraryFromWeb(String libName)
    {
	    // Step marker included in the exception log to locate the failure.
	    int tag = 0;
	    String dir = ""; //target folder of the library files
	    	    
		try
		{
			core.logAt (5, "EVENT,webcam load from web starting...");
			
	    	tag = 1;
			
			// The download uses one extension and the cached copy uses the JNI extension, so the
			// two names can differ.
			String downloadName = libName + "." + core.getLibraryExtension();
			String cachedName = libName + "." + core.getLibraryExtensionJni();
			
			//always set the target folder to storage folder
		    dir = core.configDir;
		    
		    //if not configured use the temporarly folder
		    if (dir.length() < 1) 
			{
		    	// The temp folder is the fallback when no config folder is set; a trailing
		    	// separator is ensured below.
		    	dir = System.getProperty("java.io.tmpdir") + core.pathSeparator;
			}
		    
		    //add the final separator if not added
		    if (dir.length() > 0 && dir.charAt(dir.length() - 1) != core.pathSeparator.charAt(0)) 
			{
				dir += core.pathSeparator;
			}
	    		    		    		    		    		   
		    String numberedName = "";	    		
		    
		    //cycle through up to 8 different file names
		    if (++core.cycleIndex > 8)
		    {
		    	core.cycleIndex = 1;
		    }
		    
		    numberedName = libName+core.intToString(core.cycleIndex) + "." + core.getLibraryExtensionJni(); //the cached name with the cycle index
		    	    		    		    	
		    core.logAt (5, "EVENT,webcam load from web checking file cache1 " + dir+numberedName);
		    
	    	//load from the local cache if a large enough, non-HTML file is there
			if (core.isFileOfMinLength(dir+numberedName, 50000) && !core.isHtmlFile(dir+numberedName))
			{
				try
				{
					core.logAt (5, "EVENT,webcam load from web load from file cache1 " + dir+numberedName);
					core.loadVerifiedLibrary(dir+numberedName, libName);
					
					core.logAt (5, "EVENT,webcam loaded1 from " + dir+numberedName);
					return true;
				}
				catch (Throwable e)
				{						
					core.logWarningAt (3, "webcamloadlib0 from "+dir+numberedName, e);
				}										
			}
	    	
			core.logAt (5, "EVENT,webcam load from web checking file cache2 " + dir+cachedName);
			

	    	//load from the local cache if a large enough, non-HTML file is there
			if (core.isFileOfMinLength(dir+cachedName, 50000) && !core.isHtmlFile(dir+cachedName))
			{
				//copy to the cycled name before loading
				core.logAt (5, "EVENT,webcam load from web copy file cache2 " + dir+cachedName);
				
				// The cached file is copied to the cycled name first; if the copy or its load
				// fails, the plain cached name is loaded directly.
				if (core.copyFileByName(dir+cachedName, dir+numberedName))
				{
					try
					{
						core.logAt (5, "EVENT,webcam load from web load file cache2 " + dir+cachedName);
						core.loadVerifiedLibrary(dir+numberedName, libName);

						core.logAt (5, "EVENT,webcam loaded2 from " + dir+numberedName);
						return true;
					}
					catch (Throwable e)
					{						
						core.logWarningAt (3, "loadlib1 from "+dir+numberedName, e);
					}		
				}

				//file copy failed or the copy could not be loaded
	    		try
				{
	    			core.logAt (5, "EVENT,webcam load from web load file cache3 " + dir+cachedName);
					core.loadVerifiedLibrary(dir+cachedName, libName);

					core.logAt (5, "EVENT,webcam loaded3 from " + dir+cachedName);
					return true;
				}
				catch (Throwable e)
				{
					core.logWarningAt (3, "loadlib2 from "+dir+cachedName, e);
				}										
			}

			tag = 2;
			core.logAt (5, "EVENT,webcam load from web 3");
						
			tag = 510;
				    	    		    		    		    	
	    	String baseUrl = core.getAppPath();
	    	core.logAt (5, "EVENT,webcam load from web4  "  + baseUrl);

	    	//fall back to the default location if no web path is known
			if (baseUrl.length() < 1 || baseUrl.indexOf("file") == 0)
		    {
				baseUrl = core.encryptedUrlD + "/";
	    	}
			
			//add the final / if not added
			if (baseUrl.length() > 0 && baseUrl.charAt(baseUrl.length()-1) != '/') 
			{
				baseUrl = baseUrl+"/";
			}
						
			String downloadUrl = baseUrl + downloadName;
			
			tag = 511;
			URL url = new URL(downloadUrl);
		    URLConnection conn = url.openConnection();
			
			tag = 512;
		    
            //set connect timeout 6 seconds
            conn.setConnectTimeout(6000);
            //set read timeout 14 seconds
            conn.setReadTimeout(14000);
		
      		tag = 513;
      		core.logAt (5, "EVENT,webcam load from web5");
      		
		    // Start the download...
		    InputStream in = null;
		    
		    try
		    {
		    	tag = 514;
		    	
		    	in = conn.getInputStream();
		    }
			catch (Throwable e)
			{
				core.logWarningAt (3, "loadlib from "+downloadUrl, e);
			}
						
			//retry from the default location if the first download failed
		    tag = 515;
		    // A second attempt from the default base happens only if the first stream could not be
		    // opened and the URL does not already point at the default host.
		    if (in == null && downloadUrl.indexOf("softphone-vendor.example") < 1) 
			{
		    	core.logAt (5, "EVENT,webcam load from web6");
		    	
	    		tag = 516;
	    		
	    		in = null;
	    		url = null;
	    		conn = null;
			    
				baseUrl = core.encryptedUrlD;
				downloadUrl = baseUrl+"/"+downloadName;
				
				url = new URL(downloadUrl);								
				
				tag = 517;
				conn = url.openConnection();
		                
                //set connect timeout 6 seconds
				conn.setConnectTimeout(6000);
	            
	            //set read timeout 14 seconds
				conn.setReadTimeout(14000);
		                                
                tag = 518;
		        in = conn.getInputStream();
			}
		    
			tag = 519;
			if (in != null)
			{
				core.logAt (5, "EVENT,webcam download from "+downloadUrl);
				
				tag = 520;
		        // Start the download...
		        DataInputStream dis = new DataInputStream(new BufferedInputStream(in));				  
		        		        
		        core.logAt (5, "EVENT,webcam load from web6");
		        
		        tag = 3;
		        
		        File file = null;
		        OutputStream out = null;
		        
		        // The download always overwrites the plain cached name; the cycled copy is made
		        // afterwards.
		        file = new File(dir+cachedName);
		        tag = 4;
		        out = new FileOutputStream(file);
		        
		        //create the buffer
		        byte[] buff = new byte[1024];
		        int bytes = 0;
		        		       
		        tag = 5;
		        // write the output files to the local disk
		        try
		        {
		            // The loop stops at end of stream or on a zero-length read.
		            while ((bytes = dis.read(buff)) > 0)
		            {
		                out.write(buff, 0, bytes);
		            }
		        }
		        finally
		        {
			        //cleanup
		    	    try 
		    	    {		    
		    		    tag = 6;
		    		    dis.close();
		    		
		    		    tag = 6;		    		
		    		    in.close();
		    		
		    		    tag = 66;
		    		    out.close();		    		
		    	    }
				    catch (Throwable e)
		    	    {			
		    	    }
		        }

		    	tag = 7;
		    	
		    	core.logAt (5, "EVENT,webcam load from web7 from "+dir+cachedName+" to "+dir+numberedName);
		    	
		    	//copy the downloaded file to the cycled name and load it from there
				if (core.copyFileByName(dir+cachedName, dir+numberedName))
				{
					try
					{
						//try to load using the safe name
						core.logAt (5, "EVENT,webcam load from web8");
						
						core.loadVerifiedLibrary(dir+numberedName, libName);

						core.logAt (5, "EVENT,webcam loaded5 from " + dir+numberedName);
						return true;
					}
					catch (Throwable e)
					{						
						core.logWarningAt (3, "loadlib5 from "+dir+numberedName, e);
					}		
				}
				
		    	try
		        {
					//try to load using the fallback name
					core.logAt (5, "EVENT,webcam load from web9");
					
					core.loadVerifiedLibrary(dir+cachedName, libName);

					core.logAt (5, "EVENT,webcam loaded6 from " +dir+cachedName);
					return true;
		        }
		        catch (Throwable e1)
		        {
		        	core.logWarningAt (3,"webcamloadlib6 from " + dir+cachedName, e1);
		        }
	        			        	
		        core.logAt (5, "EVENT,webcam load from web ready");
		        
		        tag = 77;		          		    	
			}
			else
			{
				// Only a failed download returns false here; a failed load after a successful
				// download also ends in false.
				core.logAt(3, "WARNING,webcam cannot download " + downloadUrl);
		
		        return false;
			}    		    
		}
		catch (Throwable e)
		{
			// Exceptions are logged only when verbosity is above 3, and the method then returns
			// false.
			if (core.verbosity > 3)
			{
				core.logException(3, "loadlib from "+dir+" ("+core.intToString(tag)+")", e);
			}
		}

        return false;            
    }
	
	
    boolean loadWebcamLibrary()
    {
	    int tag = 0;
	    
		try
		{
			core.logAt(5, "EVENT,webcam instance initx");
	    	
			tag = 1;
        	// A previous failure short-circuits the load so the library is not fetched again.
        	if (core.initFailed)
        	{
	    		return false;
        	}
        	
    		tag = 2;    		    		
    		String libn = "webcamenum";
        	
    		long startTime = core.currentMillis();
    		
        	// A non-empty config path selects the cached or downloaded library; otherwise the
        	// library comes from the JVM's library path.
        	if (core.configPath.length() > 0)
        	{
        		core.logAt(5, "EVENT,webcam load from web "+core.configPath);
                if (! loadLibraryFromWeb(libn))
		    	{
		    		core.logAt(5, "EVENT,webcam  load from web failed");
		    		return false;
		    	}
			}
        	else
        	{
	        	core.logAt(5, "EVENT,webcam load from system " + libn);
	        	
		    	System.loadLibrary(libn);
        	
	        	core.logAt(5, "EVENT,webcam load from system finished");
        	}	        	
            
	    	// A load taking more than 10000 ms is reported as a failure even though the library
	    	// did load.
	    	if (core.currentMillis() - startTime > 10000)
	    	{
	    		tag = 3456;
	    		core.logAt(5, "WARNING,webcam download took too much time to complete " + core.longToString(core.currentMillis() - startTime));
	    		return false;
	    	}
	    	        	
    		tag = 3;
        	core.logAt(5, "EVENT,webcam load ready");
        	
			return true;
		}
		catch (Throwable e)
		{
			if (core.verbosity > 3)
			{
				core.logException(3,  "webcam Load "+core.intToString(tag), e);
			}
		}

        return false;
    }
            
}
