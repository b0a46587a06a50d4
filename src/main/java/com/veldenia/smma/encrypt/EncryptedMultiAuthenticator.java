/*
 * Wraps the authenticator so stored enrollment bytes pass through the encryptor's decrypt step
 * before the base class reads them. Each path overload reads the whole file into memory and hands
 * it to its byte-array twin, so decryption lives in one place. With a null encryptor the bytes
 * reach the base class unchanged, and every failure surfaces as a RuntimeException.
 */
package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiAuthenticator;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * MultiAuthenticator augmented for optional support for encryption/decryption of stored enrollments
 */
public class EncryptedMultiAuthenticator extends MultiAuthenticator {

	/**
	 * May be null, from the constructor or the setter; null turns every method into a plain
	 * pass-through.
	 */
	protected Encryptor encryptor;

	public void setEncryptor(Encryptor val){
		encryptor= val;
	}

	public Encryptor getEncryptor(){
		return encryptor;
	}

	public EncryptedMultiAuthenticator(Encryptor encryptor){
		this.encryptor = encryptor;
	}

	@Override
	public void load(String[] modelPaths, String enrollPath) {
		// This calls this class's byte overload, not the base one, so the file is decrypted once
		// before the base class parses it.
		try {
			byte[] data = FileUtils.readFileToByteArray(new File(enrollPath));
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
			// The catch takes any Exception, so a RuntimeException thrown by the base class comes
			// back wrapped in a second one, one layer deeper for callers reading causes.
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
