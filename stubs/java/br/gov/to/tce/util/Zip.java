/*
 * Writes one flat entry for each top-level file whose extension matches regardless of case; a
 * missing folder throws.
 */
package br.gov.to.tce.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the core library's Zip: zips the top-level files of one type of a folder.
 */
public class Zip {

	public enum FileType {
		XML(".xml");

		private final String extensao;

		FileType(String extensao) {
			this.extensao = extensao;
		}
	}

	public static void zipFolder(String pasta, FileType tipo, String arquivoZip) throws IOException {
		File[] arquivos = new File(pasta).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(tipo.extensao));
		if (arquivos == null) {
			throw new IOException("Pasta não encontrada: " + pasta);
		}
		try (OutputStream out = Files.newOutputStream(new File(arquivoZip).toPath()); ZipOutputStream zout = new ZipOutputStream(out)) {
			for (File arquivo : arquivos) {
				zout.putNextEntry(new ZipEntry(arquivo.getName()));
				Files.copy(arquivo.toPath(), zout);
				zout.closeEntry();
			}
		}
	}
}
