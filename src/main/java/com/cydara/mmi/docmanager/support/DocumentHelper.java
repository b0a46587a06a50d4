/*
 * Static helpers that classify documents as PDF, Word, PowerPoint, Excel or image, derive file
 * names and extensions from names, MIME types and URLs, read document fields from JSON metadata
 * and build document JSON records. populateExension fills class-wide extension and content-type
 * maps from configuration properties. The MIME-based lookups read those maps, so until it has run
 * only the hard-coded image suffix rules give results. Each is* classifier tries a MIME type that
 * maps to a known extension first, then the display name, then the file name, and the first usable
 * input decides. getTimestampID builds numeric IDs from the clock, the thread id and a serial
 * within the millisecond.
 */
package com.cydara.mmi.docmanager.support;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ArrayUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper
{
    private static Logger                 mLogger_           = null;
    /**
     * Configured Word extensions, each stored as both key and value so the map acts as a set;
     * filled by populateExension.
     */
    private static Map<String, String>  mDocExtMap_        = new HashMap<String, String>();
    private static Map<String, String>  mExcelExtMap_      = new HashMap<String, String>();
    private static Map<String, String>  mPptExtMap_        = new HashMap<String, String>();
    /**
     * Image extension to content type, loaded from image.ext.content.type and consulted before the
     * hard-coded suffix rules in getImageContentTypeForFileExtension.
     */
    private static Map<String, String>  mImgExtMap_        = new HashMap<String, String>();
    /**
     * Extension without a leading dot to MIME type; searched by key in getMimeType and by value in
     * getExtForMimeType.
     */
    private static Map<String, String>  mFileMimeTypeMap_   = new HashMap<String, String>();

    /**
     * Populate doc, ppt and excel extensions and the image and file content types
     */
    public static void populateExension(Logger logger)
    {
        try
        {
            // A blank property value leaves its map unchanged, because loadMap and loadContentType
            // skip blank input.
            String docExt = PropertyReader.getProperty("doc.extensions");
            String excelExt = PropertyReader.getProperty("excel.extensions");
            String pptExt = PropertyReader.getProperty("ppt.extensions");
            String imgExtContent = PropertyReader.getProperty("image.ext.content.type");
            String fileExtContent = PropertyReader.getProperty("file.ext.content.type");
            // Seeded before the configured entries are loaded, so a pdf entry in
            // file.ext.content.type replaces this one.
            mFileMimeTypeMap_.put("pdf", "application/pdf");

            // The maps are only added to, never cleared, so a second call merges new values over
            // the old ones.
            loadMap(mDocExtMap_, docExt, logger);
            loadMap(mExcelExtMap_, excelExt, logger);
            loadMap(mPptExtMap_, pptExt, logger);
            loadContentType(mImgExtMap_, imgExtContent, logger);
            loadContentType(mFileMimeTypeMap_, fileExtContent, logger);
        }
        catch (Exception ex)
        {
            // An exception thrown while reading the properties stops loading here, and the maps
            // keep whatever was put before it.
            logger.error("DocumentHelper : populateExension() :  Exception while reading extensions from configurations : %s", ex);
            logger.error(ex);
        }
    }

    // Returns the file extension mapped to the given MIME type, or null if none matches.
    public static String getExtForMimeType(String mimeType, Logger logger)
    {
        // Linear search over the values. If several extensions share one MIME type, the one
        // returned depends on HashMap iteration order. Case is ignored, so APPLICATION/PDF matches
        // the pdf entry.
        Set<Map.Entry<String, String>> s = mFileMimeTypeMap_.entrySet();
        for (Map.Entry<String, String> entry : s)
        {
            String cntType = entry.getValue();
            if (StringUtil.equalsIgnoreCase(mimeType, cntType))
            {
                String ext = entry.getKey();
                logger.debug("Matched extension=%s for mimeType=%s ", ext, mimeType);
                return ext;
            }
        }
        return null;
    }

    // Entries are comma separated, each as extension:contentType
    private static void loadContentType(Map<String, String> map, String rawValues, Logger logger)
    {
        try
        {
            if (StringUtil.isNotBlank(rawValues))
            {
                String[] exts = StringUtil.split(rawValues,",");
                if (ArrayUtils.isNotEmpty(exts))
                {
                    for (String ext : exts)
                    {
                        ext = ext.trim();
                        // Both sides are trimmed, e.g. " png : image/png,jpg:image/jpeg" adds
                        // png→image/png and jpg→image/jpeg; only the first two colon-separated
                        // parts are used.
                        String[] cnts = StringUtil.split(ext, ":");
                        // An entry without a colon is logged and skipped, and the rest of the list
                        // is still loaded.
                        if (cnts != null && cnts.length >= 2)
                            map.put(cnts[0].trim(), cnts[1].trim());
                        else
                            logger.debug("Invalid extension and content type ::%s", ext);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception while reading extension and conentType : %s", ex);
        }
    }

    private static void loadMap(Map<String, String> map, String rawValues, Logger logger)
    {
        try
        {
            if (StringUtil.isNotBlank(rawValues))
            {
                String[] exts = StringUtil.split(rawValues,",");

                if (ArrayUtils.isNotEmpty(exts))
                {
                    for (String ext : exts)
                    {
                        ext = ext.trim();
                        // Each extension is its own value, e.g. "doc, docx" gives doc→doc and
                        // docx→docx.
                        map.put(ext, ext);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception while reading extensions:: %s", rawValues);
            logger.error(ex);
        }
    }

    public static boolean isPdfFile(String mimeType, String displayName, String fileName, Logger logger)
    {
        // Same as the five-argument form, with no URL to fall back on.
        return isPdfFile(mimeType, displayName, fileName, null, logger);
    }

    public static boolean isPdfFile(String mimeType, String displayName, String fileName, String url,
            Logger logger)
    {

        // Only a MIME type that maps to a known extension decides here; an unmapped one falls
        // through to the name checks.
        if (StringUtil.isNotBlank(mimeType))
        {
            String ext = getExtForMimeType(mimeType, logger);
            // The mapped extension is tested without a dot (pdf), while the names below must end
            // in .pdf.
            if (StringUtil.isNotBlank(ext))
                return isEndsWithPdf(ext, logger);
        }

        // A non-blank display name decides alone: report.txt returns false even when fileName is
        // report.pdf. Lowercasing lets REPORT.PDF match.
        if (StringUtil.isNotBlank(displayName))
            return isPdfFile(displayName, logger);

        if (StringUtil.isNotBlank(fileName))
            return isPdfFile(fileName, logger);

        // The URL is tested as given, query included, so it must itself end in .pdf.
        if (StringUtil.isNotBlank(url))
            return isPdfFile(url, logger);

        return false;
    }

    private static boolean isEndsWithPdf(String name, Logger logger)
    {
        return name == null ? false : name.trim().toLowerCase().endsWith("pdf");
    }

    private static boolean isPdfFile(String name, Logger logger)
    {
        return name == null ? false : name.trim().toLowerCase().endsWith(".pdf");
    }

    /**
     * Same order of checks as isPdfFile, without the URL step; accepts doc and docx.
     */
    public static boolean isDocFile(String mimeType, String displayName, String fileName, Logger logger)
    {
        if (StringUtil.isNotBlank(mimeType))
        {
            String ext = getExtForMimeType(mimeType, logger);
            if (StringUtil.isNotBlank(ext))
                return isEndsWithDoc(ext, logger);
        }
        if (StringUtil.isNotBlank(displayName))
            return isDocFile(displayName, logger);

        if (StringUtil.isNotBlank(fileName))
            return isDocFile(fileName, logger);

        return false;
    }

    private static boolean isEndsWithDoc(String name, Logger logger)
    {
        // Precondition: name is non-null; the one caller passes an extension already checked as
        // not blank.
        return name.trim().toLowerCase().endsWith("doc") || name.trim().toLowerCase().endsWith("docx");
    }

    private static boolean isDocFile(String fileName, Logger logger)
    {
        return fileName.trim().toLowerCase().endsWith(".doc") || fileName.trim().toLowerCase().endsWith(".docx");
    }

    /**
     * Same order of checks as isDocFile; accepts ppt and pptx.
     */
    public static boolean isPPTFile(String mimeType, String displayName, String fileName, Logger logger)
    {
        if (StringUtil.isNotBlank(mimeType))
        {
            String ext = getExtForMimeType(mimeType, logger);
            if (StringUtil.isNotBlank(ext))
                return isEndsWithPPT(ext, logger);
        }

        if (StringUtil.isNotBlank(displayName))
            return isPPTFile(displayName, logger);

        if (StringUtil.isNotBlank(fileName))
            return isPPTFile(fileName, logger);

        return false;
    }

    private static boolean isEndsWithPPT(String name, Logger logger)
    {
        return name.trim().toLowerCase().endsWith("ppt") || name.trim().toLowerCase().endsWith("pptx");
    }

    private static boolean isPPTFile(String fileName, Logger logger)
    {
        return fileName.trim().toLowerCase().endsWith(".ppt") || fileName.trim().toLowerCase().endsWith(".pptx");

    }

    /**
     * Same order of checks as isDocFile; accepts xls and xlsx.
     */
    public static boolean isExcelFile(String mimeType, String displayName, String fileName, Logger logger)
    {
        if (StringUtil.isNotBlank(mimeType))
        {
            String ext = getExtForMimeType(mimeType, logger);
            if (StringUtil.isNotBlank(ext))
                return isEndsWithExcel(ext, logger);
        }

        if (StringUtil.isNotBlank(displayName))
            return isExcelFile(displayName, logger);

        if (StringUtil.isNotBlank(fileName))
            return isExcelFile(fileName, logger);

        return false;
    }

    private static boolean isEndsWithExcel(String name, Logger logger)
    {
        return name.trim().toLowerCase().endsWith("xls") || name.trim().toLowerCase().endsWith("xlsx");
    }

    private static boolean isExcelFile(String fileName, Logger logger)
    {
        return fileName.trim().toLowerCase().endsWith(".xls") || fileName.trim().toLowerCase().endsWith(".xlsx");

    }

    /**
     * Unlike the other classifiers, the name checks here go through the content-type lookup, so
     * any suffix known to getImageContentTypeForFileExtension counts as an image.
     */
    public static boolean isImage(String mimeType, String displayName, String filePath, Logger logger)
    {
        if (StringUtil.isNotBlank(mimeType))
        {
            String ext = getExtForMimeType(mimeType, logger);
            if (StringUtil.isNotBlank(ext))
                return isImageExtension(ext);
        }

        if (StringUtil.isNotBlank(displayName))
            return isImageFile(displayName, logger);

        if (StringUtil.isNotBlank(filePath))
            return isImageFile(filePath, logger);

        return false;
    }

    /**
     * Uses the text after the last dot, e.g. photo.png gives png and then image/png. A name with
     * no dot has no extension and is not an image.
     */
    public static boolean isImageFile(String filePath, Logger logger)
    {
        String contentType = null;

        if (StringUtil.isNotBlank(filePath))
        {
            String fileExt = getFileExtension(filePath, null, logger);
            if (StringUtil.isNotBlank(fileExt))
                contentType = getImageContentTypeForFileExtension(fileExt);
        }
        
        return !StringUtil.isBlankOrNull(contentType);
    }

    private static boolean isImageExtension(String fileExtenstion)
    {
        return getImageContentTypeForFileExtension(fileExtenstion) != null;
    }

    public static String getImageContentTypeForFileExtension(String fileExt)
    {
        String imgCntType = null;
        if (StringUtil.isNotBlank(fileExt))
        {
            // An exact, case-sensitive key lookup in the configured map comes first; only a miss
            // or a blank value reaches the suffix rules.
            imgCntType = mImgExtMap_.get(fileExt);
            if (!StringUtil.isNotBlank(imgCntType))
            {

                // The suffix tests also match longer inputs, and their order matters. pjpeg also
                // ends with jpeg, so it is kept out of the jpeg branch and gets image/pjpeg. An
                // unmatched suffix returns null.
                if (fileExt.endsWith("gif"))
                    imgCntType = "image/gif";
                else if ((fileExt.endsWith("jpeg") && !fileExt.endsWith("pjpeg")) || fileExt.endsWith("jpg"))
                    imgCntType = "image/jpeg";
                else if (fileExt.endsWith("pjpeg"))
                    imgCntType = "image/pjpeg";
                else if (fileExt.endsWith("png"))
                    imgCntType = "image/png";
                else if (fileExt.endsWith("svg"))
                    imgCntType = "image/svg+xml";
                else if (fileExt.endsWith("tiff") || fileExt.endsWith("tif"))
                    imgCntType = "image/tiff";
                else if (fileExt.endsWith("djvu"))
                    imgCntType = "image/vnd.djvu";
                else if (fileExt.endsWith("bmp"))
                    imgCntType = "image/bmp";
                else if (fileExt.endsWith("dib"))
                    imgCntType = "image/x-bmp";
            }
        }

        return imgCntType;
    }

    // mimeType should be real mimeType or null for ext based check
    public static String getFileExtension(String fileName, String mimeType, Logger mLogger)
    {
        String ext = null;
        try
        {
            // A MIME type that maps to an extension wins; otherwise the file name decides.
            if (StringUtil.isNotBlank(mimeType))
                ext = DocumentHelper.getExtForMimeType(mimeType, mLogger);

            if (StringUtil.isBlank(ext) && StringUtil.isNotBlank(fileName))
            {
                // The result has no leading dot and keeps its case, e.g. a.tar.GZ gives GZ; with
                // no dot, ext stays null.
                if (fileName.indexOf(".") != -1)
                    ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        }
        catch (Exception e)
        {
            // Errors are logged, and the value found so far is returned.
            mLogger.error(e);
        }

        mLogger.debug("DocumentHelper : getFileExtension() : fileName=%s  mimeType=%s : file.ext=%s", fileName, mimeType, ext);
        return ext;
    }

    public static String getFileNameFromUrl(String url, String defaultName, Logger logger)
    {
        // Returns defaultName unless the last path segment contains a dot and its final dot-suffix
        // is not one of the listed domain endings.
        String fileName = defaultName;
        if (url != null)
        {
            // The query is removed first so it cannot become part of the name, e.g.
            // files/report.pdf?v=2 gives report.pdf.
            url = stripUrl(url);
            String[] parts = url.split("/");
            // String.split drops trailing empty strings, so a/b/ gives b, and a string of only
            // slashes gives an empty array, which this guard handles.
            if (parts.length > 0)
            {
                url = parts[parts.length - 1];
            }

            int index = url.lastIndexOf(".");
            if (index != -1)
            {
                String ext = url.substring(index);
                // A last segment such as host.org ends in a domain suffix, so the default name is
                // kept.
                if (ext == null
                        || (!StringUtil.equalsIgnoreCase(ext, ".com") && !StringUtil.equalsIgnoreCase(ext, ".gov")
                                && !StringUtil.equalsIgnoreCase(ext, ".edu") && !StringUtil.equalsIgnoreCase(ext, ".org")
                                && !StringUtil.equalsIgnoreCase(ext, ".tv") && !StringUtil.equalsIgnoreCase(ext, ".in")
                                && !StringUtil.equalsIgnoreCase(ext, ".au")))
                {
                    fileName = url;

                }
            }
        }

        return fileName;
    }

    public static String getFileExtensionForUrl(String url, String defaultExt, Logger logger)
    {
        String ext = null;
        // Without a default the result starts as .html, which is returned when the last segment
        // has no dot.
        if (defaultExt != null)
        {
            ext = defaultExt;
        }
        else
        {
            ext = ".html";
        }

        if (url != null)
        {
            url = stripUrl(url);
            String[] parts = url.split("/");
            String fileName = url;
            if (parts.length > 0)
            {
                fileName = parts[parts.length - 1];
            }

            int index = fileName.lastIndexOf(".");
            if (index != -1)
            {
                // The result keeps the leading dot and its case, e.g. img/Logo.PNG?x=1 gives .PNG.
                ext = fileName.substring(index);
                // A domain ending means the URL names a site rather than a file, so .html is used
                // even when defaultExt was given.
                if (ext != null
                        && (StringUtil.equalsIgnoreCase(ext, ".com") || StringUtil.equalsIgnoreCase(ext, ".gov")
                                || StringUtil.equalsIgnoreCase(ext, ".edu") || StringUtil.equalsIgnoreCase(ext, ".org")
                                || StringUtil.equalsIgnoreCase(ext, ".tv") || StringUtil.equalsIgnoreCase(ext, ".in") || StringUtil
                                    .equalsIgnoreCase(ext, ".au")))
                {
                    ext = ".html";
                }
            }
        }
        logger.debug("DocumentHelper : getFileExtensionForUrl() : url=%s  defaultExt=%s : result.ext=%s", url, defaultExt, ext);
        return ext;
    }

    public static String getMimeType(String fileName, Logger mLogger)
    {
        String mimeType = null;
        if (StringUtil.isNotBlank(fileName))
        {
            String ext = DocumentHelper.getFileExtension(fileName, null, mLogger);
            // The key is the dot-free extension in its original case; an unmapped or missing
            // extension yields null.
            mimeType = mFileMimeTypeMap_.get(ext);
        }
        return mimeType;
    }

    public static String stripUrl(String url)
    {
        // Cuts at the first ?, e.g. a.pdf?x=1&y=2 gives a.pdf; text after # is kept.
        if (url != null && url.indexOf("?") != -1)
        {
            return url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    /**
     * Each read* method returns the default when the JSON object is null or lacks the key. Any
     * exception is swallowed, and the value found so far is returned.
     */
    public static String readDocumentId(JSONObject appMetaData, String defaultValue)
    {
        String documentId = defaultValue;
        try
        {
            if (appMetaData != null)
            {
                documentId = appMetaData.optString("docId", documentId);
            }
        }
        catch (Exception ex)
        {
        }
        return documentId;
    }

    public static String readDocumentRemoteLocation(JSONObject document, String defaultValue)
    {
        String documentUrl = defaultValue;
        try
        {
            if (document != null)
            {
                documentUrl = document.optString("fileLocation", documentUrl);

            }
        }
        catch (Exception ex)
        {
        }
        return documentUrl;
    }

    /**
     * Reads the same fileName key as readFileName.
     */
    public static String readName(JSONObject document, String defaultValue)
    {
        String fileName = defaultValue;
        try
        {
            if (document != null)
            {
                fileName = document.optString("fileName", fileName);
            }
        }
        catch (Exception ex)
        {
        }
        return fileName;
    }

    public static String readMimeType(JSONObject appMetaData, String defaultValue)
    {
        String mimeType = defaultValue;
        try
        {
            if (appMetaData != null)
            {
                mimeType = appMetaData.optString("mimeType", mimeType);
            }
        }
        catch (Exception ex)
        {
        }
        return mimeType;
    }

    public static String readDisplayName(JSONObject appMetaData, String defaultValue)
    {
        String displayName = defaultValue;
        try
        {
            if (appMetaData != null)
            {
                displayName = appMetaData.optString("displayName", displayName);
            }
        }
        catch (Exception ex)
        {
        }
        return displayName;
    }

    public static String readFileName(JSONObject appMetaData, String defaultValue)
    {
        String fileName = defaultValue;
        try
        {
            if (appMetaData != null)
            {
                fileName = appMetaData.optString("fileName", fileName);
            }
        }
        catch (Exception ex)
        {
        }
        return fileName;
    }

    public static boolean readForceDownload(JSONObject metaData, boolean defaultValue)
    {
        boolean forceDownload = defaultValue;
        try
        {
            if (metaData != null)
            {
                forceDownload = metaData.optBoolean("forceDownload", forceDownload);
            }
        }
        catch (Exception ex)
        {
        }
        return forceDownload;
    }

    public static boolean readEnableNavigation(JSONObject metaData, boolean defaultValue)
    {
        boolean enableNavigation = defaultValue;
        JSONObject documentViewerConfig;
        try
        {
            if (metaData != null)
            {
            	// When a nested config object is present, enableNavigation is read only from it.
            	// If it lacks the key, the default is returned and the top-level key is ignored.
            	documentViewerConfig = metaData.optJSONObject("config");
            	if(documentViewerConfig!=null) {
            		enableNavigation = documentViewerConfig.optBoolean("enableNavigation", enableNavigation);
            	}else {
            		enableNavigation = metaData.optBoolean("enableNavigation", enableNavigation);
            	}
            }
        }
        catch (Exception ex)
        {
        }
        return enableNavigation;
    }

    public static String readOriginalFileLocation(JSONObject document, String defaultValue)
    {
        String savedLocation = defaultValue;
        try
        {
            if (document != null)
            {
                savedLocation = document.optString("originalFileLocation", savedLocation);
            }
        }
        catch (Exception ex)
        {
        }
        return savedLocation;
    }

    public static JSONObject createDocument(String appName, String docId, String documentUrl,
            String savedLocation, String fileName, String mimeType, int fileSize, boolean isShared, JSONObject appMetaData,
            String annotationId, String preferences) throws JSONException
    {
        // The metadata is stored as its JSON text under appMetadata, not as a nested object; null
        // becomes {}.
        JSONObject object = appMetaData == null ? new JSONObject() : appMetaData;

        JSONObject document = new JSONObject();
        document.put("docId", docId);
        document.put("fileName", fileName);
        document.put("fileLocation", documentUrl);
        document.put("fileSize", fileSize);
        document.put("application", appName);
        document.put("share", isShared);
        document.put("jsonLocation", "");
        document.put("appMetadata", object.toString());
        // Blank optional strings are stored as empty strings, so these keys are always present.
        document.put("originalFileLocation", StringUtil.isBlank(savedLocation)?"":savedLocation);
        document.put("mimeType", StringUtil.isBlank(mimeType)?"":mimeType);
        document.put("annotationId", StringUtil.isBlank(annotationId)?"":annotationId);
        document.put("preferences", StringUtil.isBlank(preferences)?"":preferences);

        return document;
    }
    
    public static long getTimestampID() 
    {
        long time = System.currentTimeMillis();
        // The thread id is reduced modulo 100 so it fits two decimal digits.
        long t_id = Thread.currentThread().getId() % 100L; // 2 digit with max value 99
        
        int serial = TimestampSuffixSerial.getSerialNumberForMillisecond(time); // serial within the current millisecond
        
        // The layout is time, then two thread digits, then four serial digits. For example, time
        // 1000, thread 123 and serial 5 give 1000*10^6 + 23*10^4 + 5 = 1000230005.
        return (long) Math.pow(10, 6) * time + (long) Math.pow(10, 4) * t_id + serial;
    }

    static class TimestampSuffixSerial{
        
        /**
         * Shared by all threads; they reach it only through the synchronized method.
         */
        private static long lastTimestamp = 0;
        private static int serialCounter = 0;
        
        /**
         * Counts calls within one millisecond: the first call for a new timestamp returns 0, and
         * later calls with the same timestamp return 1, 2 and so on. It compares only with the
         * last timestamp seen, so an older timestamp that arrives late restarts the count.
         */
        public static synchronized int getSerialNumberForMillisecond(long currentTimestamp){
            
            if(currentTimestamp != lastTimestamp){
                lastTimestamp = currentTimestamp;
                serialCounter = 0;
            }
            
            return serialCounter++;
        }
    }
    
}
