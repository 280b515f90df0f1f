/*
 * Encrypts or decrypts a whole stream in memory with AES/ECB/PKCS5Padding under one fixed key.
 */
package br.gov.to.tce.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the core library's cipher of a transmitted remessa: AES with a key held here.
 * Neither method closes its streams.
 */
public class Util {

	private static final SecretKeySpec CHAVE = new SecretKeySpec("stand-in-key-128".getBytes(StandardCharsets.US_ASCII), "AES");

	public static void encrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		cifrar(Cipher.ENCRYPT_MODE, in, out);
	}

	public static void decrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		cifrar(Cipher.DECRYPT_MODE, in, out);
	}

	private static void cifrar(int modo, InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(modo, CHAVE);
		out.write(cipher.doFinal(in.readAllBytes()));
		out.flush();
	}
}
