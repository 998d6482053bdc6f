/*
 * Manages each user's personal space on disk and, through an EJB, their photo quota. A root
 * directory and a per-user byte quota are read from Configuration on first use. Each user's home
 * is that root plus a path mapped from the user ID, created on demand along with a copy of the
 * spacesubservices.xml template and a properties file holding used and total byte counts. The
 * static quota methods read and rewrite that properties file. The photo methods look up
 * UserSpaceManagerEjb/local on each call and delegate to it.
 */
package com.welrerio.util;

import com.welrerio.mspaces.spaceservice.ifc.UserSpaceManagerIfc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for Pspace Service
 */


public class PSpaceService {

    public static String PHOTO = "photo";
    public static String NORMAL_FILE = "file";
    /**
     * Music shares the photo type value, so the two types cannot be told apart.
     */
    public static String MUSIC = PHOTO;
    public static String VIDEO = "video";
    public static String SMS = "sms";
    public static String MMS = "mms";
    /**
     * Set by getDirByUserIdForOldUser when a user's directory is missing; shared by all callers,
     * so it holds only the most recent such path.
     */
    public static String oldUserDir;

    /**
     * Keys for the used and total byte counts in each user's properties file.
     */
    public static final String PSpaceUsed = "pspaceused";
    public static final String pSpaceTotal = "pspacetotal";
    public static final String ADD = "add";
    public static final String DELETE = "delete";
    
    private static String rootDir = null;
    /**
     * Any value of one or more makes InitializePSpaceService return without re-reading
     * configuration.
     */
    private static Integer invokeCounter = 0;
    // unit is byte
    private static Long totalQuota = null;

    private static final Log log = LogFactory.getLog(PSpaceService.class);

    // Loads the root dir and quota from the configuration on first call only
    static public void InitializePSpaceService() {
        if (invokeCounter >= 1) {
            return;
        }
        // Either value is null if its key is absent, and it stays null for the life of the class;
        // a null quota makes createConfigFileForUser return false.
        rootDir = Configuration.getInstance().getConfiguration("com.welrerio.pspace_baseRoot");
        totalQuota  = Configuration.getInstance().getLongConfiguration("com.welrerio.psapce_quota_per");

        // No matter if it is null or not, adding the counter.
        invokeCounter += 1;

        log.info("Personal Space root dir: " + rootDir );
    }

    /**
     * Every path builder goes through here, which is what loads totalQuota before
     * createConfigFileForUser reads the field directly.
     */
    static private String getSpaceRootDir() {
        InitializePSpaceService();
        return rootDir;
    }

    static public Long getTotalQuota() {
        InitializePSpaceService();
        return totalQuota;
    }

	/**
	 * Delete a file
	 *
	 * @param fileName
	 * @return
	 */
	public boolean deleteFile(String fileName) {
		// A missing file counts as success; any exception from IOService gives false.
		File file = new File(fileName);
		try {
			if (!file.exists()) {
                return true;
            }
            IOService.deleteFile(fileName);
            return true;
		} catch (Exception e) {
			log.error("[PSpaceService] deleteFile error : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Delete a directory
	 *
	 * @param dirName
	 * @return
	 */
	public boolean deleteDir(String dirName) {
		// TODO Delete directory for Personal Space Service

		return true;
	}

	/**
	 * Get User Home Directory By User ID
	 * <p/>
	 * This method will also create it automatically.
	 *
	 * @param userId
	 * @return
	 */
	// User ID is the canonical value.
	public static String getDirByUserId(Long userId) {
	    // Creates the home, template copy and properties file when the directory is missing; the
	    // boolean from mkNewUserDir is ignored, so the path is returned even if creation failed.
	    StringBuffer dir = new StringBuffer();
	    dir.append(getSpaceRootDir());
	    dir.append(Utils.MapToFilePath(userId.toString()));
        String dirName = dir.toString();

        log.info("Dir by user ID is: " + dirName);
        mkNewUserDir(userId, dirName);
	    return dirName;
	}

	/**
	 * Get old user Home Directory By User ID
	 * <p/>
	 * Returns null and stores the path in oldUserDir if the directory does not exist.
	 *
	 * @param userId
	 * @return
	 */
	// User ID is the canonical value.
	public static String getDirByUserIdForOldUser(Long userId) {
	    // Builds the same path as getDirByUserId but never creates anything.
	    StringBuffer dir = new StringBuffer();
	    dir.append(getSpaceRootDir());
	    dir.append(Utils.MapToFilePath(userId.toString()));

	    log.info("Dir by user ID is : " + dir.toString());

        File userDir = new File(dir.toString());
        // A missing directory returns null and leaves the path in oldUserDir for
        // mkUserDirForOldUser.
        if (!userDir.exists()) {
        	oldUserDir = dir.toString();
            return null;
        }
        return dir.toString();
	}



    /**
	 * Make User Home Directory for old user
	 * <p/>
	 *
	 * @param userId
	 * @param userDir
	 * @return, boolean
	 */
     public static boolean mkUserDirForOldUser(Long userId, String userDir) {
	  	  // Same steps as mkNewUserDir, but with no existence check; the empty user name is not
	  	  // read by createConfigFileForUser.
	  	  try {
	  	  	 log.info("[mkUserDirForOldUser] dir : "+ userDir);
             IOService.mkdir(userDir);
             URL fromUrl = PSpaceService.class.getClassLoader().getResource("spacesubservices.template");
             // A missing template is reported on standard output, not the log, and stops before
             // the properties file is written.
             if(null==fromUrl){
            	 System.out.print("failed to get spacesubservices.template!");
            	 return false;
             }
             File toFile = new File(userDir+"/spacesubservices.xml");
             IOService.copy(new File(fromUrl.toURI()), toFile);
             return createConfigFileForUser(userId, "");
	  	  } catch (Exception e){
            log.error("[mkUserDirForOldUser] failed : " + e.getMessage());
            return false;
          }
	}



	    /**
	     * Returns false for an existing directory; this also ends the recursion when
	     * createConfigFileForUser calls getDirByUserId for the directory just made.
	     */
	    public static boolean mkNewUserDir(Long userId, String fileName) {
	      File homeDir = new File(fileName);
          if(homeDir.exists()) {
              log.info("User home dir exist: " + homeDir.getPath());
              return false;
          }

	  	  try {
              log.info("Making dir: " + homeDir.getPath() + "  " + homeDir.exists());
              IOService.mkdir(homeDir.getPath());

              URL fromUrl = PSpaceService.class.getClassLoader().getResource("spacesubservices.template");
              if(null==fromUrl){
                  System.out.print("failed to get spacesubservices.template!");
                  return false;
              }

              File toFile = new File(homeDir.getPath()+"/spacesubservices.xml");
              // File(URI) accepts only file: URIs, so a template packed inside a jar throws here
              // and the method returns false.
              IOService.copy(new File(fromUrl.toURI()), toFile);
              // Reaches getDirByUserId again through the file-name helper; the directory now
              // exists, so nothing is created twice.
              return createConfigFileForUser(userId, null);
	  	  } catch (Exception e){
            log.error("[PSpaceService] mkUserDir error :" + e.getMessage());
            return false;
          }
	}
	    
	    
	/**
	 * Obsolete; directories are created when needed. Always returns true.
	 *
	 * @param userId
	 * @param userName
	 * @return, boolean
	 */
	public static boolean mkUserDir(Long userId, String userName) {
        // Directory creation happens in getDirByUserId instead.
        log.warn("IF obsoleted, create user while needed!");
        return true;
	}

    /**
     * Fetch user properties file path name
     *
     * @param userId
     * @return
     */

    static private String getUserPropertiesFileName(Long userId) {
        // Building this name creates the user's home if it is missing; for user 42 the name is the
        // home path followed by //42.properties.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getDirByUserId(userId));
        buffer.append("//");
        buffer.append(userId.toString());
        buffer.append(".properties");

        return buffer.toString();
    }

    /**
	 * Create a User config file for each user
	 *
	 * @return
	 */

	 private static boolean createConfigFileForUser(Long userId, String userName) {
	 	 String fileName;
         fileName = getUserPropertiesFileName(userId);

		 Properties property = new Properties();
		 // A new file starts with zero used bytes and the configured quota as the total.
		 property.setProperty(PSpaceUsed, "0");
		 property.setProperty(pSpaceTotal, totalQuota.toString());
		 try {
			 FileOutputStream out = new FileOutputStream(fileName);
			 property.store(out, null);
			 out.close();
			 return true;
		 } catch (Exception e) {
             log.error("[PSpaceService]createConfigFileForUser error: " +
                              e.getMessage()) ;
			 return false;
		 }
	}

	/**
	 * update properties of user
	 *
	 * @param userId
	 * @param updateType
	 * @param fileSize
	 * @param fileType
	 */
	@SuppressWarnings("unchecked")
	public static void updateSpacesInfo(Long userId, String updateType,
			Long fileSize, String fileType) {
		 // neglect the sms and mms files' size
		  if(SMS.equals(fileType)||MMS.equals(fileType)){
			  return;
		  }


		 // For a user without a home this first creates it, so the load below reads used=0.
		 String fileName = getUserPropertiesFileName(userId);

		 Properties property = new Properties();
         try {
			 FileInputStream in = new FileInputStream(fileName);
			 property.load(in);

			 // A missing used key makes parseLong throw; the error is logged and nothing is
			 // written.
			 Long used = Long.parseLong(property.getProperty(PSpaceUsed));
			 in.close();
			 // For example, used 1000 with ADD 200 stores 1200, and with DELETE 300 stores 700; no
			 // lower bound is applied.
			 if (updateType.equals(ADD)) {
				 used = used + fileSize;
			 } else if (updateType.equals(DELETE)) {
				 used = used - fileSize;
			 } else {
				 // An unknown update type still rewrites the file with the unchanged value.
				 System.out.print("error update type");
			 }

			 FileOutputStream out = new FileOutputStream(fileName);
			 property.setProperty(PSpaceUsed, used.toString());
			 property.store(out, null);
			 out.close();
		 } catch (Exception e) {
             log.error("[PSpaceService] updateSpacesInfo error : " +
                     e.getMessage());
		 }
	}

	@SuppressWarnings("unchecked")
	public static Long getSpaceTotal(Long userId) {
		 // Any failure, including a missing file or key, is logged and yields 0.
		 Long total = 0L;
		 String fileName = getUserPropertiesFileName(userId);
		 Properties property = new Properties();

		 try {
			 FileInputStream in = new FileInputStream(fileName);
			 property.load(in);

			 total = Long.parseLong(property.getProperty(pSpaceTotal));
             in.close();
		 } catch (Exception e) {
             log.error("[PSpaceService] getSpaceTotal error : " + e.getMessage());
		 }

		 return total;
	}

	@SuppressWarnings("unchecked")
	public static Long getSpaceUsed(Long userId) {
		 // Yields 0 on any failure, the same as getSpaceTotal.
		 Long used = 0L;
		 String fileName = getUserPropertiesFileName(userId);
		 Properties property = new Properties();

		 try {
			 FileInputStream in = new FileInputStream(fileName);
			 property.load(in);

			 used = Long.parseLong(property.getProperty(PSpaceUsed));
             in.close();
		 } catch (Exception e) {
             log.error("[PSpaceService] getSpaceUsed error : " + e.getMessage());
		 }

		 return used;
	}

    /**
     * get photo space used
     *
     * @param userId
     *
     */
    public static long getPhotoSpaceUsed(Long userId) throws IllegalAccessException, InvocationTargetException {
        log.info("[PSpaceService]getPhotoSpaceUsed invoked.");

        // Looks up the EJB afresh on every call; nothing is cached between calls.
        UserSpaceManagerIfc userSpaceManagerEjb = (UserSpaceManagerIfc) Utils.lookupEJB("UserSpaceManagerEjb/local");
        return userSpaceManagerEjb.getPhotoSpaceUsed(userId);
    }

    /**
     * get photo space total
     *
     * @param userId
     *
     */
    public static long getPhotoSpaceTotal(Long userId) throws IllegalAccessException, InvocationTargetException {
        log.info("[PSpaceService]getPhotoSpaceTotal invoked.");

        UserSpaceManagerIfc userSpaceManagerEjb = (UserSpaceManagerIfc) Utils.lookupEJB("UserSpaceManagerEjb/local");
        return userSpaceManagerEjb.getPhotoSpaceTotal(userId);
    }

    /**
     * update user photo space info
     *
     * @param userId
     *
     */
    public static byte updateUserPhotoSpaceInfo(Long userId, String updateType, Long fileSize, String fileType){
        log.info("[PSpaceService]updateUserPhotoSpaceInfo invoked.");

        // Passes the arguments through unchanged and returns the EJB's byte result as is.
        UserSpaceManagerIfc userSpaceManagerEjb = (UserSpaceManagerIfc) Utils.lookupEJB("UserSpaceManagerEjb/local");
        return userSpaceManagerEjb.updateUserPhotoSpaceInfo(userId, updateType, fileSize, fileType);
    }

    /**
     * add user photo space total.
     *
     * @param userId
     * @return number_returnCode
     */
    public static int addUserPhotoSpaceTotal(Long userId, Long numberOfByte) {
        log.info("[PSpaceService]addUserPhotoSpaceTotal invoked.");
        // Returns the EJB's return code unchanged.
        UserSpaceManagerIfc userSpaceManagerEjb = (UserSpaceManagerIfc) Utils.lookupEJB("UserSpaceManagerEjb/local");
        return userSpaceManagerEjb.addUserPhotoSpaceTotal(userId, numberOfByte);
    }
}
