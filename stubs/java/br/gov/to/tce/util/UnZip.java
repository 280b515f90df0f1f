/*
 * Extracts entries beside the zip, overwriting existing files and throwing on any entry whose
 * normalized path leaves that folder.
 */
package br.gov.to.tce.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the core library's UnZip: extracts a zip into the folder it lies in.
 */
public class UnZip {

	private final File zip;

	public UnZip(File zip) {
		this.zip = zip;
	}

	public void extract() throws IOException {
		Path pasta = zip.getAbsoluteFile().getParentFile().toPath().normalize();
		try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream zin = new ZipInputStream(in)) {
			ZipEntry entrada;
			while ((entrada = zin.getNextEntry()) != null) {
				Path destino = pasta.resolve(entrada.getName()).normalize();
				if (!destino.startsWith(pasta)) {
					throw new IOException("Entrada fora da pasta: " + entrada.getName());
				}
				if (entrada.isDirectory()) {
					Files.createDirectories(destino);
				} else {
					Files.createDirectories(destino.getParent());
					Files.copy(zin, destino, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
