package com.cydara.cueme.workbench.resources;

import com.cydara.cueme.workbench.registry.ComponentRegistry;
import com.cydara.cueme.workbench.servicecore.EncryptionKeys;
import com.cydara.cueme.workbench.servicecore.ResourceFlagCodec;
import com.cydara.cueme.workbench.ResourceFileStore;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all encryption and decryption activities in resource folder
 *
 */
public class ResourceEncryptionHandler {

	private ResourceFileStore resourceFileStore;
	private ComponentRegistry componentRegistry;
	private Logger logger;
	private static final String ENCRYPT_LIST_FILE_NAME = "cueme_encrypt.txt";
	
	/**
	 * Component ids sorted by initializeOnlineOfflineResources; until it runs both sets are empty
	 * and getResourceStatus reports the "0" status for every id.
	 */
	private Set offlineComponents;
	private Set onlineComponents;
	
	/**
	 * The public no-argument constructor delegates here with a new registry and file store.
	 */
	protected ResourceEncryptionHandler(ComponentRegistry componentRegistry_, ResourceFileStore resourceFileStore_) {
		this.logger = CuemeLogger.getLogger("com.cydara");
		this.offlineComponents = new HashSet();
		this.onlineComponents = new HashSet();
		this.componentRegistry = componentRegistry_;
		this.resourceFileStore = resourceFileStore_;
	}
	
	/**
	 * Splits the components of the given configurations into online and offline components.
	 * 
	 * @param cfgArray
	 */
	public final void initializeOnlineOfflineResources(JSONArray cfgArray) {

		logger.debug("ResourceEncryptionHandler :: initializeOnlineOfflineResources : start %s", cfgArray);
		// Both fields are reassigned to the sets the registry returns for status "1" and "0", so
		// their earlier contents are dropped before the configs are applied.
		onlineComponents = componentRegistry.getComponentsByStatus("1");
		offlineComponents = componentRegistry.getComponentsByStatus("0");
		
		if (cfgArray != null) {
			try {
				for (int i = 0; i < cfgArray.length(); i++) {
					JSONObject cfgObj = cfgArray.getJSONObject(i);

					// The flag is true only when offline_app equals "N" ignoring case; a missing
					// key gives an empty string from optString and so false.
					boolean isOfflineApp = cfgObj.optString("offline_app").equalsIgnoreCase("N") ? true
							: false;
					JSONArray comps = cfgObj.optJSONArray("components");
					if (JSONUtils.isNotEmpty(comps)) {

						for (int j = 0; j < comps.length(); j++) {
							String comp = comps.optString(j);

							// A component marked as offline_app=Y then it has priority over offline_app=N components
							
							if (isOfflineApp && !offlineComponents.contains(comp)) {
								// Goes online only when the flag is set and no earlier config put
								// the id offline; for example "a" with offline_app N lands online,
								// but stays offline if a previous config added it there.
								onlineComponents.add(comp);
							} else {
								// With the flag false the id is added offline even if it is
								// already online; the removeAll after each config then drops it
								// from the online set.
								offlineComponents.add(comp);
							}
						}
					}
					
					// Online should not contain offline components
					onlineComponents.removeAll(offlineComponents);
				}
			} catch (JSONException je) {
				// A non-object element aborts the loop, so later configs are skipped and the sets
				// keep what was added so far.
				logger.error(je);
			}

		}

		logger.debug("ResourceEncryptionHandler :: checkOnlineOfflineResources : OnlineComps : %s , OfflineComps : %s", onlineComponents, offlineComponents);
		
	}
	
	
	/**
	 * Membership in the online set maps to "1", every other id to "0", before ResourceFlagCodec
	 * translates it.
	 */
	public final String getResourceStatus(String componentId) {
		return ResourceFlagCodec.toStatus(onlineComponents.contains(componentId) ? "1" : "0");
	}
	
	/**
	 * 
	 * @param zip
	 * @param dest
	 * @param key
	 * 
	 * @return list of files that have been encrypted
	 * @throws Exception
	 */
	public final List unzipAndEncrypt2(File zip, File dest, byte[] key) throws Exception {
		
		// Each file entry is saved through the file store, encrypted only when its name is in the
		// archive's cueme_encrypt.txt; the returned list holds the resource URIs of files that
		// were both encrypted and saved.
		logger.debug("unzipAndEncrypt() : Begin, unzipping : %s  filesize=%d", zip.getName(), zip.length());
		logger.debug("unzipAndEncrypt() : output folder : %s", dest.getAbsolutePath());

		// Closed in the outer finally, where close failures are ignored.
		ZipFile zipFile = new ZipFile(zip);
		List encryptedResources = new ArrayList();
		
		try {
			// null when the archive has no list file, in which case no entry is encrypted.
			Map encryptedEntries = readEncryptedEntries(zipFile);
		
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				InputStream in = null;
				try {
					ZipEntry entry = entries.nextElement();

					// Throws IOException for a name resolving outside dest, which the handler
					// below rethrows, ending the extraction with earlier entries already written.
					File iFile = entryFile(dest, entry.getName());
					if (entry.isDirectory()) {
						if (!iFile.exists()) {
							iFile.mkdirs();
						}
					} else {
						// Always ensure that the parent directory has been created.
						if (!iFile.getParentFile().exists()) {
							iFile.getParentFile().mkdirs();
						}

						in = zipFile.getInputStream(entry);
					
						// Matching uses the raw entry name, so a list token must equal it exactly,
						// including any folder prefix and forward slashes.
						boolean encrypt = encryptedEntries != null && encryptedEntries.containsKey(entry.getName()) ? true : false;
					
						if (resourceFileStore.saveFile(in, iFile.getAbsolutePath(), key, encrypt, false, logger)) {
							if (encrypt) {
								encryptedResources.add(toResourceUri(iFile.getAbsolutePath()));
							}
						}
					}
				} catch (IOException ioe) {
					// IOExceptions propagate unchanged; other throwables are wrapped below so the
					// method only throws Exception.
					logger.error("ERROR : unzip() : Extracting zip file %s failed :: Exception ", zip.getName(), ioe);
					throw ioe;
				} catch (Throwable t) {
					logger.error("ERROR THROWABLE : unzip() : Extracting zip file %s failed :: Exception ", zip.getPath(), t);
					throw new Exception(t);
				} finally {
					// Closed per entry; stays null for directory entries.
					FileUtils.closeQuitely(in, logger);
				}

			}
		} finally {
			try {
				zipFile.close();
			} catch (Throwable t) {
			}
		}
		
		logger.debug("unzip() : Ended, zipFile : %s", zip.getName());
		
		return encryptedResources;
	}

   
	/**
	 * Initial encryption, all workbench resources listed in the encrypt list are encrypted
	 */
	 protected final void initWbResEncryption(byte[] key) {
		// List the encryptable Resources
		 logger.debug("Initial WB Res Encryption : Start");
		 // Reads the comma-separated cueme_encrypt.txt from the workbench folder; a missing file
		 // means nothing is encrypted.
		 File file = new File(PathUtils.getWBResourcePath());
		 File encryptList = new File(file.getAbsolutePath()+File.separator+ENCRYPT_LIST_FILE_NAME);
		 if(encryptList.exists()) {
			 StringTokenizer tokens = new StringTokenizer(FileUtils.readFileStringData(encryptList.getAbsolutePath(), logger), ",");
			 ArrayList fileList = new ArrayList();
			 while(tokens.hasMoreTokens()) {
				 String token = tokens.nextToken();
				 if(token!=null && token.trim().length()>0) {
					 // Each token becomes an absolute path, for example " img/a.png " turns into
					 // the workbench path plus separator plus img, separator, a.png;
					 // iterateWbResources compares these strings exactly with getAbsolutePath.
					 fileList.add(PathUtils.getWBResourcePath()+File.separator+token.trim().replace("/",File.separator));
				 }
			 }
			 if(!fileList.isEmpty()) {
				 iterateWbResources(file, fileList, key);
			 } else {
				 logger.debug("No list found for WBRes encryption");
			 }
		 }
		 logger.debug("Initial WB Res Encryption : End");
	}
	
	/**
	 * Walks the tree depth-first; a null listFiles result is treated as an empty folder.
	 */
	private void iterateWbResources(File file, ArrayList fileList, byte[] key) {
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(File f : files == null ? new File[0] : files) {
				iterateWbResources(f, fileList, key);
			}
		} else if(file.isFile()){
			if(fileList.contains(file.getAbsolutePath())) {
				try {
					// The content is copied to a temp file first because saving truncates the
					// target, so the store must read from a separate copy.
					File tempFile = File.createTempFile("cueme_tmp", ".tmp");
					FileUtils.copyFolder(file, tempFile, logger);
					if(resourceFileStore.saveFile(new FileInputStream(tempFile), file.getAbsolutePath(), key, true, false, logger)) {
						logger.debug("Encrypting WB Res : %s",file.getAbsoluteFile());
						// After a successful save the resource is recorded with status "0" under
						// the WorkbenchResource component id.
						String compId = componentRegistry.getComponentId("WorkbenchResource");
						componentRegistry.setResourceStatus(compId, toResourceUri(file.getAbsolutePath()), "0");
					}
					tempFile.delete();
				} catch (Exception e) {
					logger.error("iterateWBRes : ", e);
				}
			}
		} 
	}

	/**
	 * Reads the whole list entry into memory and returns its trimmed, non-empty comma-separated
	 * names as keys; an empty list file yields an empty map, not null.
	 */
	private static Map readEncryptedEntries(ZipFile zf) throws IOException {
		ZipEntry cueMeEncryptEntry = zf.getEntry(ENCRYPT_LIST_FILE_NAME);
		
		if (cueMeEncryptEntry != null) {
			Map encryptedEntries = new HashMap(); 
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			InputStream is = zf.getInputStream(cueMeEncryptEntry);
			
			int size = 0;
			try {
				// read returns -1 at end of stream, and the loop also stops on a zero-length read.
				while ((size = is.read(buf)) > 0) {
					out.write(buf, 0, size);
				}
			} finally {
				is.close();
			}
			
			if (out.toByteArray().length > 0) {
				// Decoded with the platform default charset.
				StringTokenizer st = new StringTokenizer(new String(out.toByteArray()), ",");
				
				while (st.hasMoreTokens()) {
					String fileName = st.nextToken();
					
					if (fileName != null && fileName.trim().length() > 0) {
						encryptedEntries.put(fileName.trim(), "true");
					}
				}
			}
			
			return encryptedEntries;
			
			
		} else {
			return null;
		}
	}
	
	// online components that are now also offline components
	public final Set getSwitchKeyResources() {
		// Ids with registry status "1" that the last initializeOnlineOfflineResources placed in
		// the offline set, meaning resources still under the online key that must move to the
		// offline key.
		Set resourcesForSwitchKey = componentRegistry.getComponentsByStatus("1");
		resourcesForSwitchKey.retainAll(offlineComponents);
					
		logger.debug("Resources for switch key : %s", resourcesForSwitchKey);
		
		return resourcesForSwitchKey;
	}
	
	// re-encrypts all resources of the component from the online key to the offline key
	public final void switchKeyForResource(String componentId, EncryptionKeys keys) {
		logger.debug("ResourceEncryptionHandler :: swithKeyForResource : start %s", componentId);

		// Keys come from the static EncryptionKeys getters; each resource is switched from online
		// to offline key and marked "0" on success.
		byte[] currentkey = EncryptionKeys.getOnlineKey();
		byte[] newKey = EncryptionKeys.getOfflineKey();
		
		Set uris = componentRegistry.getComponentResources(componentId);
		for (Iterator iter = uris.iterator(); iter.hasNext();) {
			String uri = (String) iter.next();
			try {
				boolean isSuccess = switchKey(uri, currentkey, newKey);
				
				if (isSuccess) {
					componentRegistry.setResourceStatus(componentId, uri, "0");
				}
			} catch (Exception ioe) {
				// Failures are logged per URI and the loop continues with the remaining resources.
				logger.error("Exception : swithKeyForResource() : %s", uri, ioe);
			}
			
		}
	}
	
	/**
	 * Switch encryption key of given file and overwrites in resources path.
	 * 
	 * @param uri
	 * @param oldKey
	 * @param newKey
	 * @return true if the file was re-encrypted successfully
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	protected final boolean switchKey(String uri, byte[] oldKey, byte[] newKey) throws IOException, URISyntaxException, 
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, 
			InvalidKeySpecException, BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException {

		// Decrypts the file with the old key, buffers the whole plaintext in memory, then saves it
		// to the same path with the new key.
		boolean isSuccess = true;
		logger.debug("ResourceEncryptionHandler :: switchKey : path = %s", uri);

		
		InputStream is = null;

		is = resourceFileStore.readFile(uri, oldKey, logger);
		
		// read the whole content before the file gets overwritten
		byte[] data = FileUtils.readBytes(is, logger);
		
		// Saving truncates the file, so the full read above must finish first. The file store
		// marks the file as encrypted, as readFile expects. Any error after this point leaves the
		// file empty or partly written.
		isSuccess = resourceFileStore.saveFile(new ByteArrayInputStream(data), toFilePath(uri), newKey, true, false, logger);
		
		logger.debug("ResourceEncryptionHandler :: switchKey : path = %s, isSuccess=%b", uri, isSuccess);

		return isSuccess;
	}

	/**
	 * For each file entry an existing file is renamed to a backup, the new content is saved, and
	 * the registry records the patch; the returned array lists the resource URI of every file
	 * written.
	 */
	public final JSONArray unzipPatch(File zip, String dest, String assetVersion, String componentId, String resourceStatus, byte[] currentkey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
	{
		logger.debug("InstallationManager : unzipPatch : start");
		JSONArray filesChanged = new JSONArray();
		ZipFile zipFile = new ZipFile(zip);					
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				File file = entryFile(new File(dest), entry.getName());
				// A directory entry whose folder already exists falls to the next branch, which
				// skips it because the path is a directory.
				if (entry.isDirectory() && !file.exists()) {
					file.mkdirs();
				} else if (!file.isDirectory()) {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs(); // Always ensure that the parent directory has been created.
					}
					String resourceURI = toResourceUri(file.getAbsolutePath());

					logger.debug("InstallationManager : unzipPatch : unzipped %s , exists : %b", file, file.exists());
					File backupFile = null;
					if (file.exists()) {
						// A missing version becomes "0" for the backup suffix.
						String previousVersion = componentRegistry.getResourceVersion(resourceURI, assetVersion);

						logger.debug("InstallationManager : unzipPatch : previousVersion %s", previousVersion);

						if(previousVersion == null) {
							previousVersion = "0";
						}

						// For example a.js with previous version 3 is backed up as a.js.PATCH3.
						backupFile = new File(file + ".PATCH" + previousVersion);

						// The rename result is only logged; processing continues either way.
						boolean renameDone = file.renameTo(backupFile);

						logger.debug("InstallationManager : unzipPatch : backupFile %s renameDone %s unzipped %s", backupFile, renameDone, file);

						// The new File again names the original path, where the patched content is
						// written.
						file = new File(dest, entry.getName());	//Re-intialize for backup purpose
					}

					InputStream origIs = zipFile.getInputStream(entry);

					// The literal string "null" is recorded when no previous file existed.
					String backupResourceURI = "null";
					if(backupFile != null) {
						backupResourceURI = toResourceUri(backupFile.getAbsolutePath());
					}

					// Encryption follows the registry record for this URI, not any list file in
					// the archive.
					boolean finalEncStatus = componentRegistry.getEncryptedResource(resourceURI) != null ? true : false;

					//Encrypt if needed and overwrite the resource
					if (resourceFileStore.saveFile(origIs, file.getAbsolutePath(), currentkey, finalEncStatus, false, logger) && finalEncStatus) {
						// The status is set only when the save succeeded with encryption, and it
						// is keyed by the backup URI.
						componentRegistry.setResourceStatus(componentId,backupResourceURI,resourceStatus);
					}
					FileUtils.closeQuitely(origIs, logger);

					logger.debug("InstallationManager : unzipPatch : backupPatch %s", backupResourceURI);

					componentRegistry.insertPatchFileEntry(componentId,assetVersion,resourceURI, backupResourceURI);

					logger.debug("InstallationManager : unzipPatch : insertPatchFileEntry for - %s patchVersion %s backup for Patch %s", resourceURI, assetVersion, backupResourceURI);
					filesChanged.put(resourceURI);
				}
			}
		} finally {
			// Closed in finally; exceptions from any entry propagate to the caller.
			zipFile.close();
		}
		logger.debug("unzipPatch filesChanged %s", filesChanged);
		logger.debug("InstallationManager : unzipPatch : end");
		return filesChanged;
	}
	
	/**
	 * Resolves the entry against dest and compares canonical paths, so names containing ".." that
	 * escape dest are refused.
	 */
	private static File entryFile(File dest, String entryName) throws IOException {
		File file = new File(dest, entryName);
		String base = new File(dest, "").getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops sibling folders from matching; with dest /res, entry
		// ../res2/x resolves to /res2/x, which starts with "/res" but not "/res/", and is
		// rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
		return file;
	}
	
	private static String toResourceUri(String filePath) {
		return filePath.replace(PathUtils.getResourcePath()+File.separator, "resource://").replace("\\","/");
	}
	
	/**
	 * Restores the root prefix but leaves forward slashes as they are.
	 */
	public static String toFilePath(String resourcePath) {
		return resourcePath.replace("resource://", PathUtils.getResourcePath()+File.separator);
	}
	
	public ResourceEncryptionHandler() {
		this(new ComponentRegistry(Application.getContext()), new ResourceFileStore());
	}
	/**
	 * Status "1" ignoring case selects the online secret; every other value selects the offline
	 * secret, and a null status throws NullPointerException.
	 */
	public static byte[] selectKey(String status, EncryptionKeys keys)
	{
		return status.equalsIgnoreCase("1")? EncryptionKeys.getOnlineSecret() : EncryptionKeys.getOfflineSecret();
	}
	public static byte[] primaryKey(EncryptionKeys keys)
	{
		// The offline secret is preferred whenever it is non-null.
		return EncryptionKeys.getOfflineSecret() != null ? EncryptionKeys.getOfflineSecret() : EncryptionKeys.getOnlineSecret();
	}
	public static byte[] keyForStatus(String status, EncryptionKeys keys)
	{
		// Same status mapping as selectKey, but for the encryption keys instead of the secrets.
		return status.equalsIgnoreCase("1")? EncryptionKeys.getOnlineKey() : EncryptionKeys.getOfflineKey();
	}
	/**
	 * Both this and backupKey return the offline key.
	 */
	public static byte[] fallbackKey(EncryptionKeys keys)
	{
		return EncryptionKeys.getOfflineKey();
	}
	public static byte[] backupKey(EncryptionKeys keys)
	{
		return EncryptionKeys.getOfflineKey();
	}
}
