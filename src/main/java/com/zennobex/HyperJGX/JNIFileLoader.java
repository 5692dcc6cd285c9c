/*
 * Loads files for native objects, each identified by the int handle iCObject, from bundled
 * class-path resources, from a disk cache or over HTTP through JNIHttpHub, and reports each result
 * through nativeOnFileDone or nativeOnFileError. loadFile and loadFileWithPost only queue a
 * FileStub; update() drains the queues, serves fresh cache entries at once, and otherwise adds the
 * stub to a batch (for URLs matching a registered mask) or starts a single request, then sends the
 * batches. HTTP callbacks go to onFileLoad, which caches new bodies or falls back to the cached
 * copy. Cache files are spread over 32 folders "00".."31" picked from the URL's hashCode, and
 * initCache must run before any cache or date call. All queues and settings are shared statics.
 */
package com.zennobex.HyperJGX;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JNIFileLoader {	
	   /**
	    * NO_CACHE is NO_CACHECHECK | NO_CACHESAVE, so setting it turns off both the cache lookup
	    * and the cache save.
	    */
	   static public final int NO_CACHE =  3;
	   static public final int NO_CACHECHECK = 1;
	   static public final int NO_CACHESAVE = 2;
	   static public final int NO_UPDATECHECK = 4;
	   /**
	    * A batch request gets PRIORITY_RES plus its stub count, so a batch of 3 files runs at 203.
	    */
	   static public final int PRIORITY_DWR = 500;
	   static public final int PRIORITY_MIN = 0;
	   static public final int PRIORITY_MAX = 1000;
	   static public final int PRIORITY_PAGE = 800;
	   static public final int PRIORITY_RES = 200;
	   static public Object oLock = new Object();
	   /**
	    * Both queues are drained by update() and cleared by reset(); each is processed from index
	    * 0.
	    */
	   static private Vector<FileStub> vAsyncList = new Vector<FileStub>();
	   static private Vector<FileStub> vSyncList = new Vector<FileStub>();
	   /**
	    * In-flight requests, kept so reset() can cancel them; every completion, error or cancel
	    * callback removes its own entry.
	    */
	   static private Vector<JNIHttpStub> vHttpList = new Vector<JNIHttpStub>();
	   static public Vector<BatchStub> vBatchList = new Vector<BatchStub>();
	   public static String dktPath = null;
	   public static String appCache = null;
	   static public TimeZone myTimeZone = null;
	   static public Calendar myCalendar = null;
	   static public File cacheDir = null;
	   /**
	    * Parallel lists: the mask at index i pairs with the batch endpoint URL at the same index,
	    * and setHttpBatch keeps both lists in step.
	    */
	   static private Vector<String> vBatchURLMasks = new Vector<String>();
	   static private Vector<String> vBatchURLs = new Vector<String>();
	   
	   /**
	    * Accepts names of the form prefix*suffix, with a null part matching anything.
	    */
	   private static class StarFileFilter implements FilenameFilter
	   {
		   public String prefix = "";
		   public String suffix = null;
		   public boolean accept(File dir, String url)
		   {
			   
			   // When prefix is null, any name passes this step. When suffix is null, any
			   // remaining name is accepted.
			   if (prefix != null)
			   {
				   if (!url.startsWith(prefix))
				   {
					   return false;
				   }
				   else
					   url = url.substring(prefix.length());
			   }
			   
			   String tail = null;
			   
			   if (suffix != null)
			   {
				   int len = url.length();
				   // The suffix must be shorter than what is left after the prefix: with prefix
				   // "ab" and suffix ".x", "ab1.x" leaves "1.x", whose tail ".x" matches, but
				   // "ab.x" leaves only ".x", so tail stays null and the name is rejected.
				   if (len > suffix.length())
				   		tail = url.substring(len  - suffix.length(), len);
			   }
			   
			   if (suffix != null && suffix.equals(tail))
				   return true;
			   else if (suffix == null)
				   return true;	   
		   	  else
			   return false;
		   }		   
	   }
	   /**
	    * Configured by freeCache(String) just before each listFiles call.
	    */
	   private static final StarFileFilter myFilter = new StarFileFilter();
	   
	   /**
	    * Drops queued and batched stubs without any native callback, and cancels every in-flight
	    * request.
	    */
	   public static void reset()
	   {
		   vAsyncList.removeAllElements();
		   vSyncList.removeAllElements();
		   for (int i = 0; i < vHttpList.size(); i++)
		   {
			   JNIHttpStub stub = vHttpList.elementAt(i);
			   stub.cancel();
		   }
		   vHttpList.removeAllElements();
		   vBatchList.removeAllElements();
	   }
	public static void initCache(Context ctx)
	{
		// Cache files live in the app's private files directory.
		cacheDir = ctx.getFilesDir();	
		myTimeZone = TimeZone.getDefault();
		myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	
		// One folder per value of hashCode & 0x1f, matching the bucket that getCacheFile and
		// saveCacheFile compute.
		for (int i=0;i< 32;i++)
		{
			File subdir = new File(cacheDir, String.format("%02d", i));
			if (!subdir.exists())
				subdir.mkdirs();
		}		

		extractCacheFile();		
	}
	/**
	 * Groups several FileStubs whose URLs share a batch mask into one POST to the mask's endpoint;
	 * getBatch lets a batch grow to at most 11 stubs.
	 */
	public static class BatchStub implements JNIHttpListener
	{
		  public String sURL = null;
		  public String sURLMask = null;
		  public Vector<FileStub> vStubList=new Vector<FileStub>();
		  public JNIHttpStub oHttpStub = null;
		  
		  /**
		   * With no stubs nothing is sent; with one, that stub is requested on its own URL with
		   * its own cacheTime, so the batch endpoint is skipped; otherwise one POST carries them
		   * all.
		   */
		  public void endBatch()
		  {
			  int n = vStubList.size();
			  if (n == 0)
			  {
				  sURL = null;
				  sURLMask = null;
			  }
			  else if (n == 1)
			  {
				  FileStub fstub = vStubList.elementAt(0);				   
				  fstub.oHttpStub = JNIHttpHub.request(fstub.sURL, fstub, fstub.cacheTime, true, fstub.iPriority);
				    vHttpList.addElement(fstub.oHttpStub);
				  sURL = null;
				  sURLMask = null;
			  }
			  else
			  {
				oHttpStub=JNIHttpHub.request(sURL, this, 0, true, n+PRIORITY_RES);
				oHttpStub.setMethod("POST");
			    vHttpList.addElement(oHttpStub);
			  }
		  }

		/**
		 * Request body: an int count, then for each stub its URL and the GMT date of its
		 * cacheTime, both in UTF-8; cacheTime 0 gives "Thu Jan 01 00:00:00 1970".
		 */
		public int OnHttpOpen(JNIHttpStub stub) {
			JMGSOutputBuf buf = new JMGSOutputBuf();
			
			int n = vStubList.size();
			
			try {
				buf.WriteInt(n);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			for (int i = 0; i < n; i++)
			{
				try
				{
					FileStub fstub = vStubList.elementAt(i);
					buf.WriteUTF8(fstub.sURL);
					Date date = new Date(fstub.cacheTime);
					String datetxt=JNIFileLoader.getDateString(date);
					buf.WriteUTF8(datetxt);
				}
				catch (Exception xe)
				{
					xe.printStackTrace();
				}					
			}
			stub.setRequestContent( buf.ToByteArray());
			buf.close();
			return 0;
		}

		/**
		 * Only status 200 is parsed; any other status hands every stub to onFileLoad with null
		 * data, which serves a cached copy or reports an error.
		 */
		public int OnHttpDone(JNIHttpStub stub) {
			int code = stub.getStatusCode();
			int n = vStubList.size();
			if (code == 200)
			{
				JMGSInputBuf buf = new JMGSInputBuf();
				byte[] content = stub.getRespondContent();
				buf.SetBuf(content);
				for (int i = 0; i < n; i++)
				{
					try
					{
						// Each entry in the reply holds a status, a content type, a max age, a
						// size and then the data, in that order. After a read failure the position
						// of later entries is unknown, so that entry and all later ones fail.
						code = buf.ReadInt();
						String ctype = buf.ReadUTF8();
						int age = buf.ReadInt();		
						FileStub fstub = vStubList.elementAt(i);
						// The current time is passed as the date, so it is above zero and a
						// successful entry may be cached.
						long date = System.currentTimeMillis();
					    int size = buf.ReadInt();
					    byte[] data= null;
					    if (size > 0)
					    {
					    	// Rejects a size larger than the whole reply before allocating the
					    	// array.
					    	if (content == null || size > content.length)
					    		throw new IOException("invalid entry size: " + size);
					    	data=new byte[size];
					    	buf.ReadData(data);
					    }					    	
					    onFileLoad(fstub, data, date, code, age, ctype);		    
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// This inner loop also moves i to n, so the outer loop ends after the
						// failure.
						for (; i < n; i++)
							onFileLoad(vStubList.elementAt(i), null, 0, 0, 0, "");
					}	
				}
				buf.close();
			}
			else
			{
				for (int i = 0; i < n; i++)
				{
					FileStub fstub = vStubList.elementAt(i);
					onFileLoad(fstub, null, 0, 0, 0, "");
				}				
			}
			 vHttpList.removeElement(stub);
					return 0;
		}

		/**
		 * Every stub in the batch takes the fallback path in onFileLoad.
		 */
		public int OnHttpError(JNIHttpStub stub) {
			  int n = vStubList.size();
				for (int i = 0; i < n; i++)
				{
					FileStub fstub = vStubList.elementAt(i);
					onFileLoad(fstub, null, 0, 0, 0, "");
				}
			 vHttpList.removeElement(stub);
			
			return 0;
		}

		/**
		 * A cancelled batch sends no native callback for its stubs.
		 */
		public int OnHttpCancel(JNIHttpStub stub) {
			 vHttpList.removeElement(stub);
			return 0;
		}	 
	}
	/**
	 * One load request; iCObject is the native handle passed back in every callback, and cacheTime
	 * is the stored entry's time, or 0 when there is none.
	 */
	public static class FileStub implements JNIHttpListener
	{				
	  public String sURL = null;
	  public long iSHACode = 0;
	  public byte[] aPostData = null;
	  public byte[] aData = null;
	  public int iFlag = 0;
	  public int iVersion = 0;
	  public JNIHttpStub oHttpStub = null;
	  public String sContentType ="";
	  public int iPriority  = 0;
	  public long cacheTime = 0;
	  public int iCObject = 0;
	  public int getPriority()
	  {
		  return iPriority;
	  }
	  /**
	   * Also moves an in-flight request to the new priority.
	   */
	  public void setPriority(int priority)
	  {
		  iPriority = priority;
		  if (oHttpStub != null)
			  oHttpStub.setPriority(priority);
	  }
		public int OnHttpOpen(JNIHttpStub stub) {
			// Without post data the request keeps the hub's default method.
			if (aPostData != null && aPostData.length > 0)
			{
				stub.setMethod("POST");
				stub.setRequestContent(aPostData);
			}
			return 0;
		}
		/**
		 * age stays -1 when there is no Cache-Control header or no max-age; "max-age=0" or
		 * "no-cache" sets NO_CACHE on this stub, so onFileLoad will not save the body.
		 */
		public int OnHttpDone(JNIHttpStub stub) {
			int age = -1;
			String cachectrl=stub.getRespondHeader("Cache-Control");
			String ctype=stub.getRespondHeader("Content-Type");
			if (cachectrl != null)
			{
				if ((-1 != cachectrl.indexOf("max-age=0")) || (-1 != cachectrl.indexOf("no-cache")))
					iFlag|=NO_CACHE;
				else
				{
					int pos = cachectrl.indexOf("max-age=");
					if (pos >=0)
					{
						// For " max-age=600, must-revalidate" the text after "=" is trimmed to
						// "600, must-revalidate" and split at the first non-digit, which leaves
						// "600".
						String agetext = cachectrl.substring(pos+"max-age=".length()).trim().split("[^0-9]", 2)[0];
						// Only the digits after "max-age=" count, so ", must-revalidate" after them is
						// ignored; no digits, or too many for an int, leave the age unknown (-1).
						if (agetext.length() > 0 && agetext.length() < 10)
							age = Integer.parseInt(agetext);
					}							
				}
			}
			vHttpList.removeElement(stub);
			// onFileLoad only caches when the hub's date is above zero.
			onFileLoad(this, stub.getRespondContent(), stub.getDate(), stub.getStatusCode(), age, ctype);
			return 0;
		}
		public int OnHttpError(JNIHttpStub stub) {
			vHttpList.removeElement(stub);
			onFileLoad(this, null, 0, 0, 0, "");
			return 0;
		}
		public int OnHttpCancel(JNIHttpStub stub) {
			vHttpList.removeElement(stub);
			return 0;
		}
	   
	  }
	  /**
	   * In-memory form of one cache file: iTime and iLastUsed are milliseconds, iMaxAge is
	   * seconds, and -1 means no known max age.
	   */
	  public static class CacheStub
	  {
		  public String sURL = null;
		  public String sContentType = null;
		  public long iLastUsed = 0;
		  public long iTime = 0;
		  public int iMaxAge = -1;
		  public byte[] fileData = null;
	  }
	  
	  /**
	   * Builds an HTTP-like date with no comma or zone, for example Date(0) gives "Thu Jan 01
	   * 00:00:00 1970"; initCache must have set myCalendar first.
	   */
	  public static String getDateString(Date time)
	  {
		  String ret = "";
		  
		  // This uses one shared Calendar set to GMT, so the time written is GMT.
		  myCalendar.setTime(time);
		  
		  int wday = myCalendar.get(Calendar.DAY_OF_WEEK);
		  switch (wday)
		  {
		     case Calendar.SUNDAY:
		    	 ret +="Sun";
		    	 break;
		     case Calendar.MONDAY:
		    	 ret +="Mon";
		    	 break;
		     case Calendar.TUESDAY:
		    	 ret +="Tue";
		    	 break;
		     case Calendar.WEDNESDAY:
		    	 ret +="Wed";
		    	 break;
		     case Calendar.THURSDAY:
		    	 ret +="Thu";
		    	 break;
		     case Calendar.FRIDAY:
		    	 ret +="Fri";
		    	 break;
		     case Calendar.SATURDAY:
		    	 ret +="Sat";
		    	 break;
		  }
		  ret += " ";
		  
		  int month = myCalendar.get(Calendar.MONTH);
		  switch (month)
		  {
		     case Calendar.JANUARY:
		    	 ret +="Jan";
		    	 break;
		     case Calendar.FEBRUARY:
		    	 ret +="Feb";
		    	 break;
		     case Calendar.MARCH:
		    	 ret +="Mar";
		    	 break;
		     case Calendar.APRIL:
		    	 ret +="Apr";
		    	 break;
		     case Calendar.MAY:
		    	 ret +="May";
		    	 break;
		     case Calendar.JUNE:
		    	 ret +="Jun";
		    	 break;
		     case Calendar.JULY:
		    	 ret +="Jul";
		    	 break;
		     case Calendar.AUGUST:
		    	 ret +="Aug";
		    	 break;
		     case Calendar.SEPTEMBER:
		    	 ret +="Sep";
		    	 break;
		     case Calendar.OCTOBER:
		    	 ret +="Oct";
		    	 break;
		     case Calendar.NOVEMBER:
		    	 ret +="Nov";
		    	 break;
		     case Calendar.DECEMBER:
		    	 ret +="Dec";
		    	 break;  
		  }
		  ret += " ";
		  int value = myCalendar.get(Calendar.DATE);
		  if (value < 10)
			  ret +="0";
		  ret += value;
		  ret += " ";
		  
		  value=myCalendar.get(Calendar.HOUR_OF_DAY);
		  if (value < 10)
			  ret +="0";
		  ret += value;
		  
		  ret += ":";
		  
		  value=myCalendar.get(Calendar.MINUTE);
		  if (value < 10)
			  ret +="0";		  
		  ret += value;		  

		  ret += ":";
		  
		  value=myCalendar.get(Calendar.SECOND);
		  if (value < 10)
			  ret +="0";		  
		  ret += value;
		  
		  ret += " ";		  
		  ret += myCalendar.get(Calendar.YEAR);
		  return ret;
	  }
	  /**
	   * Reads the layout saveCacheFile writes: UTF URL, UTF content type, long last-used, long
	   * time, int max age, then the body up to the end of the file. It returns null when initCache
	   * has not run, the file cannot be read or any read fails.
	   */
	  public static CacheStub getCacheFile(String url)
	  {
		  CacheStub stub = null;
		  DataInputStream fin = null;
		  if (cacheDir != null)
		  {
			  try
			  {		  
			  	String filename = TextKit.getURLCacheName(url, appCache);
			  	// The bucket is the low 5 bits of the URL's hashCode, 0..31: a hash of 37 gives
			  	// "05/name".
			  	filename = String.format("%02d/%s", url.hashCode() & 0x1f, filename);
					File newfile = new File(cacheDir,filename);			    
			
					if (newfile.canRead())
					{		
						fin = new DataInputStream(new FileInputStream(newfile));				
						stub = new CacheStub();
						// The stored URL lets callers check that the entry belongs to the
						// requested URL before using it.
						stub.sURL = fin.readUTF();
						stub.sContentType = fin.readUTF();
						stub.iLastUsed = fin.readLong();
						stub.iTime = fin.readLong();
						stub.iMaxAge = fin.readInt();
						int len = fin.available();
						stub.fileData = new byte[len];		
						fin.read(stub.fileData);
						fin.close();
					}
			  }
				catch (Exception e)
				{
					e.printStackTrace();
					if (fin != null)
						try { fin.close(); } catch (Exception e1) {}
					stub = null;
				}			  		  
		  }
		  return stub;
	  }
	  /**
	   * Overwrites any existing file; the name depends on appCache, so an entry is found again
	   * only while the same appCache is set.
	   */
	  public static void saveCacheFile(CacheStub stub)
	  {
		  DataOutputStream data = null;
		  File cfile = null;
		  try
		  {
			  	String fname = TextKit.getURLCacheName(stub.sURL, appCache);
				// Must pick the same bucket as getCacheFile, or the entry is never read back.
				fname =String.format("%02d/%s", stub.sURL.hashCode() & 0x1f, fname);	
				cfile = new File(cacheDir, fname);
				if (cfile != null)
				{		
					data = new DataOutputStream(new FileOutputStream(cfile));
					data.writeUTF(stub.sURL);
					data.writeUTF(stub.sContentType);
					data.writeLong(stub.iLastUsed);
					data.writeLong(stub.iTime);
					data.writeInt(stub.iMaxAge);
					data.write(stub.fileData);
				}
				data.close();
		   }		  
			catch(Exception e)
			{		
				 // A partly written file would later be read as a complete body.
				 if (data != null)
				 {
					try { data.close(); } catch (Exception e1) {}
					cfile.delete();
				 }
			}			  		  
	  }
	  /**
	   * Top-level files are deleted too, except "cookie_" files; this removes the marker file of
	   * extractCacheFile, so the next initCache unpacks the bundled archive again.
	   */
	  public static void clearCache()
	  {
		  // Cached responses are in the "00".."31" folders; the folders themselves stay.
		  for (int d = 0; d < 32; d++)
			  clearCache(String.format("%02d", d), "", "");
		  File[] files = cacheDir.listFiles();
		  	if (files != null)
		  	{
			  for (int i = 0; i < files.length;i++)
			  {
				  try
				  {
				    if (files[i].isFile() && false == files[i].getName().startsWith("cookie_"))
				    	files[i].delete();
				  }
				  catch (Exception e1)
				  {					  
				  }
			  }
		  	}
	  }
	  public static void flushAllCache(int level)
	  {
		  
	  }
	  public static void freeCache() throws Exception
	  {
		  
	  }

	  /**
	   * appCache is part of every cache file name, so changing it switches which entries loads
	   * find, save and clear.
	   */
	  public static void setAppCache(String app){
		  appCache = app;
	  }
	  
	  public static void closeAppCache(){
		  appCache = null;
	  }
			  	  
	  /**
	   * Deletes files in one bucket whose names start with start and end with end, an empty value
	   * matching any name, and always keeps "cookie_" files; start "a" with end ".b" deletes
	   * "a1.b".
	   */
	  private static void clearCache(String subfolder, String start, String end)
	  {
		  File dir = new File(cacheDir, subfolder);
		  File[] files = dir.listFiles();
		  	if (files != null)
		  	{
			  for (int i = 0; i < files.length;i++)
			  {
				  try
				  {
					String fn=files[i].getName();	  
				    if (false == fn.startsWith("cookie_") &&
				    		((start.length() <= 0) || fn.startsWith(start)) &&
				    	    ((end.length() <= 0) || fn.endsWith(end))
				    	)
				    {
				    	files[i].delete();
				    }
				  }
				  catch (Exception e1)
				  {		
					  e1.printStackTrace();
				  }
			  }
		  	}
	  }
	  
	  /**
	   * Builds names with no app part, so it targets entries saved while appCache was null.
	   */
	  public static void clearSystemCache(String domain)
	  {
		  String fn = TextKit.getURLCacheName(domain, null);
		  int pos = fn.indexOf('*');
		  // With no '*' only the domain's own bucket can hold the file; a wildcard can match names
		  // in any bucket, so all 32 are scanned.
		  if (-1 == pos)
		  {
				fn = String.format("%02d/%s", domain.hashCode() & 0x1f, fn);					  
			    File file = new File(cacheDir, fn);
			    if (file.exists())
			    	file.delete();
		  }
		  else
		  {
			 String start = fn.substring(0, pos);
			 String end = fn.substring(pos+1);
			 for (int i = 0; i < 32; i++)
			 {				
				 clearCache(String.format("%02d", i), start, end);
			 }				 
		  }		  
	  }
	  
	  /**
	   * Same as clearSystemCache, but for names built with the current appCache.
	   */
	  public static void clearAppCache(String domain)
	  {
		  String fn = TextKit.getURLCacheName(domain, appCache);
		  int pos = fn.indexOf('*');
		  if (-1 == pos)
		  {
   			fn = String.format("%02d/%s", domain.hashCode() & 0x1f, fn);	
			   File file = new File(cacheDir, fn);
			   if (file.exists())
			    	file.delete();
		  }
		  else
		  {
			 String start = fn.substring(0, pos);
			 String end = fn.substring(pos+1);
			 for (int i = 0; i < 32; i++)
			 {				
				 clearCache(String.format("%02d",i), start, end);
			 }				 
		  }		  
	  }
	  
	  /**
	   * Empty parts around '*' become null so the filter ignores them; with no '*' the whole name
	   * is the prefix, so every file whose name starts with it is deleted.
	   */
	  public static void freeCache(String mask) throws Exception
	  {		  
		  String prefix, suffix;
		  prefix = TextKit.getURLCacheName(mask, appCache);
		  int pos = prefix.indexOf("*");
		  if (pos >= 0)
		  {
			  suffix = prefix.substring(pos+1);
			  prefix = prefix.substring(0, pos);
			  if (suffix.length() <= 0)
				  suffix = null;
			  if (prefix.length() <= 0)
				  prefix = null;
		  }
		  else
			  suffix = null;
		  
		  // This uses a single shared filter instance, so concurrent calls would overwrite each
		  // other's prefix and suffix. Cached responses are in the "00".."31" folders.
		  myFilter.prefix = prefix;
		  myFilter.suffix = suffix;
		  for (int d = 0; d < 32; d++)
		  {
			  File[] files = new File(cacheDir, String.format("%02d", d)).listFiles(myFilter);
			  for (int i = 0; files != null && i < files.length;i++)
			  {
				  try
				  {
				    if (false == files[i].getName().startsWith("cookie_"))
				    	files[i].delete();
				  }
				  catch (Exception e1)
				  {					  
				  }
			  }
		  }
	  }
	  
	  /**
	   * Only queues the stub; nothing is read or requested until update() runs.
	   */
	  public static FileStub loadFile(String url,int flag,int version,boolean async,int priority, int cobj)
	  {
		  FileStub stub=new FileStub();
		  stub.sURL = url;
		  stub.iFlag = flag;
		  stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, appCache));
		  stub.iVersion = version;		  
		  stub.iCObject = cobj;
		  stub.setPriority(priority);
			vSyncList.addElement(stub);		  
		  return stub;
	  }	  
	  /**
	   * The post data is sent as a POST body when the request opens.
	   */
	  public static FileStub loadFileWithPost(String url,int flag,int version,boolean async,int priority,int cobj, byte[] postdata)
	  {
		  FileStub stub=new FileStub();
		  stub.sURL = url;
		  stub.iFlag = flag;
		  stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, appCache));
		  stub.iVersion = version;	
		  stub.iCObject = cobj;
		  stub.aPostData = postdata;
		  stub.setPriority(priority);
		  
			vSyncList.addElement(stub);		  	  
		  return stub;
	  }
	  /**
	   * The cancel callback only drops the request from vHttpList, so the native object gets no
	   * done or error call.
	   */
	  public static void cancel(FileStub stub)
	  {
		  vSyncList.removeElement(stub);
		  vAsyncList.removeElement(stub);
		  if (stub != null && stub.oHttpStub !=null)
			  stub.oHttpStub.cancel();
	  }
	  /**
	   * Each loop runs at most as many times as its queue held at the start, always handling and
	   * then removing index 0. It returns the last stub's result, or 0 when nothing ran or the
	   * last one threw.
	   */
	  public static int update()
	  {
		  int ret = 0;
			int n=vSyncList.size();
			for (int i = 0; i < n && !vSyncList.isEmpty(); i++)
			{
				FileStub stub = vSyncList.elementAt(0);
				try
				{
					ret = loadFile(stub);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					ret = 0;
				}
				vSyncList.removeElementAt(0);
			}
			    
			n=vAsyncList.size();
			for (int i = 0; i < n && !vAsyncList.isEmpty(); i++)
			{
				FileStub stub = vAsyncList.elementAt(0);
				try
				{
					ret = loadFile(stub);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					ret = 0;
				}
				vAsyncList.removeElementAt(0);
			}
			// Batches are sent only after both queues are drained, since loadFile just adds stubs
			// to them.
			sendBatches();
			flushAllCache(1);
			return ret;
	  }
	  // Returns 2 when the file was handled immediately, 0 when a request is pending.
	  public static int loadFile(FileStub stub)
	  {
		  int ret = 0;   
		  Date nowtime=new Date();
		  String url = stub.sURL;
		  		  		  
		  if (stub.sURL.startsWith("dkt://"))
		  {
			  if (dktPath != null)
				  url = dktPath + url.substring(6);
			  else
				  url = "res://"+url.substring(6);
		  }
		  
		  if (!url.startsWith("cam://") && !url.startsWith("capture://audio") && url.startsWith("res://"))
		  {
		    String fname=url.substring(6);
		    int pos = fname.indexOf("?");
		    if (pos >= 0)
		    	fname = fname.substring(0,pos);
		    pos = fname.indexOf(";");
		    if (pos >= 0)
		    	fname = fname.substring(0,pos);
		    pos = fname.indexOf("#");
		    if (pos >= 0)
		    	fname = fname.substring(0,pos);		    		    
		     stub.sContentType = TextKit.getFileExt(fname);
		      InputStream in=HyperJGX.class.getResourceAsStream("/com/"+fname);
		      if (in == null)
		    	  nativeOnFileError(stub.iCObject);
		      else
		      {
		    			try {
		    			        int bufSize  = 256;
		    			        byte[] buf1 = new byte[bufSize];
		    			        int len;
		    			        ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    			        // Reads until read returns -1, dropping empty reads.
		    			        do {
		    			                len = in.read( buf1 );
		    			                if( len > 0 ) bout.write( buf1, 0, len );
		    			        } while( len >= 0 );
		    			        stub.aData = bout.toByteArray();
		    			        bout.close();
		    			        in.close();
		    			        in = null;
		    			        nativeOnFileDone(stub.iCObject, stub.aData, null);    			        
		    			    }catch(IOException ioe){
		    			    	nativeOnFileError(stub.iCObject);
		    			    }
		    			    finally {
		    			    	if (in != null) try { in.close(); } catch (IOException ioe) {}
		    			    }		    		    	    	  		  
		      }		    
		      // Returns 2 even for a missing resource, whose error has already been reported.
		      ret = 2;
		  }
		  else
		  {
			  	long cachetime=0;
			  	CacheStub cstub=null;
			    if ((stub.iFlag & NO_CACHECHECK)==0)
			    {
					// The cache is keyed by the stub's own URL, not by the dkt-mapped url.
					cstub = getCacheFile(stub.sURL);
					if (cstub != null)
					{
						if (cstub.sURL.equals(stub.sURL))
						{
							// Max age is stored in seconds; this gives milliseconds.
							long age=cstub.iMaxAge*1000L;
							if (((stub.iFlag&NO_UPDATECHECK)!=0) && (cstub.iMaxAge <=0))
							{
								if ((cstub.iTime)+cstub.iMaxAge > nowtime.getTime())
								{
									//do nothing, need check cache status
								}
							}							
							// An entry stored at time T with max age 600 is served until T plus
							// 600000 ms; max age 0 makes it stale at once, and an unknown max age
							// (-1) is always served.
							if (((stub.iFlag & NO_UPDATECHECK)!=0) || (cstub.iMaxAge < 0) ||((age + cstub.iTime )> nowtime.getTime()))
							{
							  //file exists for this version, load it
								if (cstub.sContentType != null && !"".equals(cstub.sContentType))
								{
									stub.sContentType = cstub.sContentType;
								}
								else
									stub.sContentType = TextKit.getFileExt(stub.sURL);				
							    nativeOnFileDone(stub.iCObject, cstub.fileData,stub.sContentType);
							    return 2;
							}
							// A stale entry's time goes out with the request, so the server can
							// answer 304 and keep the stored body.
							cachetime=cstub.iTime;
						} 
					}		      
			    }
				stub.cacheTime = cachetime;
				//not in cache
				if (batchFile(stub, url))
				{
					ret = 0;
				}
				else
				{						
					stub.oHttpStub = JNIHttpHub.request(url, stub, cachetime, true, stub.iPriority );
					vHttpList.addElement(stub.oHttpStub);
					ret=0;
				}			    
		  }
			  return ret;
	  }
	  /**
	   * Success means non-null data with a status other than 0 or 304 and below 400. The body is
	   * passed on before it is saved, and it is not saved when NO_CACHE or NO_CACHESAVE is set,
	   * the date is not above zero, or the content type contains "jpg" or "jpeg" in any case.
	   */
	  public static void onFileLoad(FileStub stub, byte[] data,long date,int httpcode,int maxage,String ctype)
	  {			 
		  if (data != null && httpcode != 304 && httpcode < 400 && httpcode != 0)
		  {		    			
				stub.sContentType = ctype;
				nativeOnFileDone(stub.iCObject, data, ctype);
			    int flag=stub.iFlag;
			    // A null content type becomes "" so the lowercase checks cannot throw.
			    ctype = (ctype != null)?ctype:"";
			    if (((flag&NO_CACHESAVE)==0) && ((flag &NO_CACHE) == 0) &&  date > 0 && (-1 == ctype.toLowerCase().indexOf("jpg"))  && (-1 == ctype.toLowerCase().indexOf("jpeg")))
		    	 {
		    		CacheStub cstub= new CacheStub();		    		
		     		cstub.sURL=stub.sURL;
		     		cstub.iLastUsed=System.currentTimeMillis();
		     		cstub.iTime=System.currentTimeMillis();
		     		cstub.iMaxAge=maxage;
		     		cstub.sContentType=ctype;
		     		cstub.fileData=data;
		     		saveCacheFile(cstub);	     		
		    	 }
	        }  
			//not 200 OK
			else
			{
				  // Any failure, error or 304 serves the cached copy if its stored URL matches;
				  // with no such entry the native side gets an error.
				  CacheStub cstub = getCacheFile(stub.sURL);
			      if (cstub != null && cstub.sURL.equals(stub.sURL))
			      {
			    	  cstub.iLastUsed=System.currentTimeMillis();
			    	  // A 304 restarts the freshness window: iTime becomes now and the new max age
			    	  // is stored.
			    	  if (httpcode == 304)
			    	  {
			    		 cstub.iMaxAge=maxage;
				     	 cstub.iTime=cstub.iLastUsed;			    		  
			    	  }
			     		
			     	  data=cstub.fileData;
			     	  // Rewritten even when the status is not 304, to record the new last-used
			     	  // time.
			     	  saveCacheFile(cstub);
			     	  
			     	  if (cstub.sContentType != null && !"".equals(cstub.sContentType))
						{
							stub.sContentType = cstub.sContentType;
						}
						else
							stub.sContentType = TextKit.getFileExt(stub.sURL);				
			     	  
			     	  nativeOnFileDone(stub.iCObject, data, stub.sContentType);			     	  
			      } 
			      else
			      {
			    	  nativeOnFileError(stub.iCObject);
			      }
			}			
		}
	  /**
	   * Reuses the first batch for the mask that holds at most 10 stubs, otherwise appends a new
	   * one, so it never returns null.
	   */
	  public static BatchStub getBatch(String mask,String url)
	  {
		  int n = vBatchList.size();
		  for (int i = 0; i < n; i++)
		  {
			  BatchStub result = vBatchList.elementAt(i);
			  if (result.sURLMask == mask)
				  if (result.vStubList.size() > 10)
					  continue;
				  else
					  return result;
		  }
		  
		  BatchStub result = new BatchStub();
		  result.sURLMask = mask;
		  result.sURL = url;
		  vBatchList.addElement(result);
		  return result;
	  }  
	  /**
	   * The first registered mask that prefixes url decides the batch; false means no mask matched
	   * and the caller sends a single request.
	   */
	  public static boolean batchFile(FileStub stub, String url)
	  {
		  int n = vBatchURLMasks.size();
		  for (int i = 0; i < n; i++)
		  {
			  String mask = vBatchURLMasks.elementAt(i);
			  if (url.startsWith(mask))
			  {
				  BatchStub bstub = getBatch(mask, vBatchURLs.elementAt(i));
				  if (bstub != null)
				  {
					  bstub.vStubList.addElement(stub);
					  return true;
				  }
				  else
					  return false;
			  }
		  }
		  
		  return false;
	  }
	  /**
	   * Every batch is sent, then the list is emptied; each BatchStub stays the listener of its
	   * own request.
	   */
	  public static void sendBatches()
	  {
		  int n = vBatchList.size();
		  for (int i = 0; i < n; i++)
		  {
			  BatchStub stub = vBatchList.elementAt(i);
			  stub.endBatch();
		  }
		  vBatchList.removeAllElements();
	  }	  
		/**
		 * For a known mask, a non-empty url replaces its endpoint and a null or empty one removes
		 * the mask; an unknown mask is appended with url as given.
		 */
		public static void setHttpBatch(String mask,String url)
		{
			  int n = vBatchURLMasks.size();
			  for (int i = 0; i < n; i++)
			  {
				  String bmask = vBatchURLMasks.elementAt(i);
				  if (bmask.equals(mask))
				  {
					  if (url != null && url.length() > 0)
						  vBatchURLs.setElementAt(url, i);
					  else
					  {
						  vBatchURLMasks.removeElementAt(i);
						  vBatchURLs.removeElementAt(i);
					  }
					  return;
				  }
			  }
			  vBatchURLMasks.addElement(mask);
			  vBatchURLs.addElement(url);
		}
		
	  /**
	   * Unpacks "/com/cache.zip" from the class path into cacheDir when the marker file is absent.
	   * The marker is created before unpacking, so a failed unpack is not retried until the marker
	   * is removed.
	   */
	  private static void extractCacheFile()
		{		  
			try {
					if (cacheDir.exists())
						cacheDir.mkdirs();
					
					File vpath = new File(cacheDir,String.format("v%d.dat",3403));			
				 	if (vpath.exists() == false) 
					{
						vpath.createNewFile();
						InputStream resfile = HyperApp.class.getResourceAsStream("/com/cache.zip");	
						ZipInputStream zis;
						ZipEntry ze; 
						  if (resfile != null)
						  {
							  int count = 0;
							  zis = new ZipInputStream(resfile);

							  if (zis != null)
							  {
								  ze = zis.getNextEntry();
								  while( ze != null)
								  {
									  count++;
									  zis.closeEntry();
									  ze = zis.getNextEntry();
								  }

								  zis.close();
							  }
							  resfile.close();
						  }
						  
							resfile = HyperApp.class.getResourceAsStream("/com/cache.zip");	
							if (resfile != null)
							{
						        zis = new  ZipInputStream(resfile);
						        if (zis != null)
						        {
							        int index = 0;
							        ZipInputStream zin =  new ZipInputStream(resfile);
							        ze = zin.getNextEntry();
							        while( ze != null)
							        {
							          index++;
							          Thread.sleep(5);
							          String filename = ze.getName();
					  
							          // Entry names are used as paths relative to cacheDir.
							          File cacheFile = new File(cacheDir, filename);
							          if (ze.isDirectory() == false)
							          {
							        	  // An existing file is replaced with the archive's copy.
							        	  if (cacheFile.exists())							        		 
							        		  cacheFile.delete();
							        		  
								  	    		FileOutputStream fos = new FileOutputStream(cacheFile);
								  	    		try {
								  	   		 
								    		  byte[] b =  new byte[1024];
								    		 
								    		  int remain=0;
								    		  // Copies the entry in chunks of up to 1024 bytes
								    		  // until read returns -1.
								    		  int len = zin.read(b,remain,1024);
								    		  
								    		  while (len > -1)
								    		  {								    			  
								    			  fos.write(b,0,remain + len);
								    			  
								    			  remain = 0;
							
								    			  len = zin.read(b, remain, 1024);							    			 
								    			  
								  	    		}
								    		  
								    		  } finally { fos.close(); }
							          }
							          else
							          {
							        	  if (!cacheFile.exists())
							        		  cacheFile.mkdirs();
							          }
							          zin.closeEntry();
							          ze = zin.getNextEntry();
							        }
							        zin.close();
						        }
								resfile.close();
							}
					}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
	  
	/**
	 * Native callback used when a load fails or nothing is cached for it.
	 */
	private static native void nativeOnFileError(int cobj);	  
	/**
	 * Native callback with the body; ctype is null for class-path resources.
	 */
	private static native void nativeOnFileDone(int cobj, byte[] data, String ctype);

}
