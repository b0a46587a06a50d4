/*
 * Adds an optional encryption layer around the enroller's stored data. Bytes coming in through
 * load, loadMedia, regenerate and the query methods are decrypted before the base class reads
 * them. Enrollment and media bytes going out through getEnrollment and getMedia are encrypted.
 * Path overloads read whole files and delegate to their byte-array twins, and save and saveMedia
 * write the already-encrypted getter output, so encryption happens only in the byte methods. With
 * a null encryptor all data passes through unchanged, and failures surface as RuntimeException.
 */
package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiEnroller;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * MultiEnroller augmented for optional support for encryption/decryption of stored enrollments/media
 */
public class EncryptedMultiEnroller extends MultiEnroller {

	/**
	 * Every read and write uses whatever value this holds at call time, so swapping it between a
	 * save and a later load hands decrypt bytes it did not produce.
	 */
	protected Encryptor encryptor;
	public void setEncryptor(Encryptor val){
		encryptor = val;
	}

	public Encryptor getEncryptor(){
		return encryptor;
	}

	public EncryptedMultiEnroller(Encryptor encryptor){
		this.encryptor = encryptor;
	}

	@Override
	public void load(String[] modelPaths, String enrollPath) {
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(enrollPath));
			// This calls this class's byte overload, so decryption runs before the base class
			// parses the file.
			load(modelPaths, data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void load(String[] modelPaths, byte[] data) {
		try {
			if(encryptor != null) {
				data = encryptor.decrypt(data);
			}
			super.load(modelPaths, data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void loadMedia(String path) {
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(path));
			loadMedia(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void loadMedia(byte[] data) {
		try {
			if(encryptor != null) {
				data = encryptor.decrypt(data);
			}
			super.loadMedia(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void save(String path) {
		try {
			// getEnrollment already encrypts, so the file holds ciphertext whenever an encryptor
			// is set; writing the base enrollment here would store plain bytes that load would
			// then try to decrypt.
			byte[] data = getEnrollment();
			FileUtils.writeByteArrayToFile(new File(path), data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void saveMedia(String path) {
		try {
			// The media file gets the encrypted bytes from getMedia, in the same way as save.
			byte[] data = getMedia();
			FileUtils.writeByteArrayToFile(new File(path), data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] getEnrollment() {
		try {
			byte[] data = super.getEnrollment();
			if(encryptor != null) {
				data = encryptor.encrypt(data);
			}
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] getMedia() {
		try {
			byte[] data = super.getMedia();
			if (encryptor != null) {
				data = encryptor.encrypt(data);
			}
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void regenerate(String[] modelPaths, String mediaPath, String enrollPath) {
		// Forwards an empty string as the auth state path to the four-argument form.
		regenerate(modelPaths, mediaPath, enrollPath, "");
	}

	@Override
	public void regenerate(String[] modelPaths, String mediaPath, String enrollPath, String authStatePath){
		try {
			// Both files are read fully into memory. Only the enrollment is written back, to the
			// same enrollPath, and the media file is left as it was.
			byte []media = FileUtils.readFileToByteArray(new File(mediaPath));
			byte[] enroll = FileUtils.readFileToByteArray(new File(enrollPath));
			enroll = regenerate(modelPaths, media, enroll, authStatePath);
			FileUtils.writeByteArrayToFile(new File(enrollPath), enroll);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] regenerate(String[] modelPaths, byte[] media, byte[] enrollment) {
		return regenerate(modelPaths, media, enrollment, "");
	}

	@Override
	public byte[] regenerate(String[] modelPaths, byte[] media, byte[] enrollment, String authStatePath){
		try {
			// Media and enrollment are decrypted with the same encryptor. Only the regenerated
			// enrollment is re-encrypted, because the media is used here and not returned.
			if(encryptor != null){
				media = encryptor.decrypt(media);
				enrollment = encryptor.decrypt(enrollment);
			}

			enrollment = super.regenerate(modelPaths, media, enrollment, authStatePath);

			if(encryptor != null) {
				enrollment = encryptor.encrypt(enrollment);
			}
			return enrollment;
		} catch (Exception e) {
			// The path form catches only IOException, but this catch wraps every Exception,
			// including runtime ones from the base regenerate.
			throw new RuntimeException(e);
		}
	}

	@Override
	public int canLoad(String[] modelPaths, String enrollPath) {
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(enrollPath));
			return canLoad(modelPaths, data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int canLoad(String[] modelPaths, byte[] data) {
		try {
			if(encryptor != null) {
				data = encryptor.decrypt(data);
			}
			return super.canLoad(modelPaths, data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getEnrollmentModelTypes(String enrollPath) {
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(enrollPath));
			return getEnrollmentModelTypes(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getEnrollmentModelTypes(byte[] data) {
		try {
			if(encryptor != null) {
				data = encryptor.decrypt(data);
			}
			return super.getEnrollmentModelTypes(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getEnrollmentModelVersions(String enrollPath) {
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(enrollPath));
			return getEnrollmentModelVersions(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getEnrollmentModelVersions(byte[] data) {
		try {
			if(encryptor != null) {
				data = encryptor.decrypt(data);
			}
			return super.getEnrollmentModelVersions(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
