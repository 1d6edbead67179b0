/*
 * Downloads one file over FTP on its own thread. run() builds the final URL from sourceUrl, or
 * core.ftpAddr, or a built-in default, and then fills in remoteName. It streams the data into
 * localPath, logs the URL with its credentials masked, and on success in mode 0 passes the file to
 * core.loadContacts. When the transfer yields no bytes, it writes an error text into localPath
 * instead.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpDownloader extends Thread 
{
	ConfigStore core = null;
	String sourceUrl = "";
	String remoteName = "";
	String localPath = "";
	/**
	 * Mode that decides whether a finished download is handed to core.loadContacts; MODE_DEFAULT
	 * and MODE_SILENT are both 0, so either value triggers the load.
	 */
	int action = 0;
				
	public FtpDownloader(ConfigStore core, String sourceUrl, String remoteName, String localPath, int action)
	{
		this.core = core;
		this.sourceUrl = sourceUrl;
		this.remoteName = remoteName;
		this.localPath = localPath;
		this.action = action;
	}
	
	public static final int MODE_SILENT=0;
	public static final int MODE_DEFAULT=MODE_SILENT+0;
		
	
	/**
	 * Leaves sourceUrl empty and action at 0, so run() takes the base address from core.ftpAddr
	 * and loads contacts after a successful download.
	 */
	public FtpDownloader (String remoteName, String localPath)
	{
		core = ConfigStore.getInstance();
		
		this.remoteName = remoteName;
		this.localPath = localPath;
	}

	//hide the credentials of an url before logging it
	private static String maskCredentials(String address)
	{
		int schemeEnd = address.indexOf("://");
		int at = address.indexOf('@');
		if (schemeEnd >= 0 && at > schemeEnd)
		{
			return address.substring(0, schemeEnd + 3) + "***" + address.substring(at);
		}
		return address;
	}

	
    @Override
    public void run() 
    {
    	try 
    	{        	
    		BufferedInputStream in = null;
    		FileOutputStream out = null;
	    	
	    	// Progress marker reported in the exception logs to show which step failed.
	    	int tag = 0;
	    	int dlSize = 0;
	    	
    		try 
    		{
    			tag = 1;
    			ThreadHelper.init();
    			
    			setName("FTPDown");
    			core.setPriorityService("ftp8");
    	    			    			      		
    			tag = 2;
    			// Without an explicit remote name, the text after the last path separator of
    			// sourceUrl is used, or the whole URL if there is none.
    			if (remoteName.length() < 1)
    			{
    				if (sourceUrl.length() > 0 && sourceUrl.lastIndexOf(core.pathSeparator) >=0)
    				{
    					remoteName = sourceUrl.substring(sourceUrl.lastIndexOf(core.pathSeparator)+1);
    				}
    				else
    				{
    					remoteName = sourceUrl;
    				}
    			}
    			
    			// The local file defaults to the last path component of remoteName, so the file
    			// lands in the working directory.
    			if (localPath.length() < 1)
    			{
    				if (remoteName.length() > 0 && remoteName.lastIndexOf(core.pathSeparator) >=0)
    				{
    					localPath = remoteName.substring(remoteName.lastIndexOf(core.pathSeparator)+1);
    				}
    				else
    				{
    					localPath = remoteName;
    				}
    			}
    			    			    			    			    			    		
    			if (sourceUrl.length() < 1)
    			{
    				sourceUrl = core.ftpAddr;
    			}

    			//defaults
				if (sourceUrl.length() < 1 && core.allowEmpty >= 2)
				{			
					String encrypted3 = "encrypted__3__FiIQWVgCExRoAw8MVFYA";
					String defaultFtpDl = core.decryptPrefixedDefault(encrypted3);
					
					sourceUrl = "ftp://ftpaccount:"+defaultFtpDl+"@"+core.domain+":27/FILENAME";
				}
				
    			int nameAt = sourceUrl.indexOf("FILENAME");
    			
    			if (nameAt > 0)
    			{
    				tag = 5;
    				sourceUrl = sourceUrl.substring(0,nameAt)+remoteName+sourceUrl.substring(nameAt+8);
    			}
    			else if (sourceUrl.length() > 0)
    			{
    				sourceUrl = sourceUrl+"/"+remoteName;
    			}
    			else
    			{
    				sourceUrl = remoteName;
    			}
    			
    			// Appends the ";type=i" typecode to request a binary transfer unless the URL
    			// already carries a type= after its first character.
    			if (sourceUrl.indexOf("type=") < 1)
    			{
    				sourceUrl += ";type=i";
    			}
    				  					
	    		core.logAt(core.eventLevel, "EVENT, ftp download from: "+maskCredentials(sourceUrl)+" to file: " +localPath);
	    		
	    		tag = 6;
	    		try 
	    		{    			    			
	    			tag = 7;
	    			
	    			
	    			URL url = new URL(sourceUrl);

	    			tag = 8;
	    			URLConnection conn = url.openConnection();
	                {
	        			tag = 9;
	    	            conn.setConnectTimeout(10000);	    	            	    	            
	    	            
	    	            //set read timeout to 10 secs to avoid indefinite freeze in read
	    	            conn.setReadTimeout(10000);
	    	            
	    	            conn.setAllowUserInteraction(false);
	                }

	    			tag = 10;				
	    			in = new BufferedInputStream(conn.getInputStream());
    
	    			tag = 11;
			    	out = new FileOutputStream(localPath);
	    	        		
	    	        tag = 12;	        
			    	byte[] data = new byte[1024];
			    	int count = 0;
			    	// read returns -1 only at end of stream, so a zero-byte read keeps looping.
			    	while ((count = in.read(data)) >= 0) 
			    	{
			    		out.write(data, 0, count);
			    		dlSize += count;
			    	}
			    	
	    	        tag = 13;			    					    							    								    	
	    		} 
	    		catch (Throwable e) 
	    		{
	        		core.logException(2, "ftp dowload error A ("+core.intToString(tag)+")", e);
	        		// A failure part-way through counts as a failed download even if some bytes
	        		// were written.
	        		dlSize = 0;
	    		}
	    		
	    		try
	    		{
	    			if (out != null)
	    			{
	    				out.close();
	    			}
	    			
	    			if (in != null)
	    			{
	    				in.close();
	    			}
	    		}
		    	catch (Throwable e)
		    	{  	    		
		    	}
	    						
	    		if (dlSize > 0)
	    		{
	        		core.logAt(core.eventLevel, "EVENT, ftp doownload finished successfully "+core.intToString(dlSize)+" bytes from " + maskCredentials(sourceUrl) + " to file: " +localPath);
	    		}
	    		else
	    		{
	    			core.logAt(2, "WARNING, ftp doownload failed from " + maskCredentials(sourceUrl) + " to file: " +localPath);
	    		}
	    		                    
		        if (dlSize > 0 && action == MODE_DEFAULT) 
		        {
		            core.loadContacts(false, localPath);
			    }
		        
    		} 
    		catch (Throwable e) 
    		{
    			core.logException(2, "ftp dowload error B ("+core.intToString(tag)+")", e);
    		}
    		
	        // Overwrites the local file with an error marker, so a reader of localPath sees the
	        // failure rather than stale or partial content.
	        if (dlSize < 1) 
	        {
	        	core.writeRawText("ERROR: download failed", localPath);
	        }
	    }
        catch (Throwable e)
        {
        	ConfigStore.logCrash("FATALCATCH: hv99955aadsd");
        }
    }
  }
