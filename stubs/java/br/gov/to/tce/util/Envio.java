/*
 * capitalizeSendFiles renames each file whose name differs from a listed name only in case to the
 * listed spelling, e.g. ARQ.XML to Arq.xml.
 */
package br.gov.to.tce.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the core library's file helpers of a delivery. The last folder chosen is kept in
 * ultimaPasta.txt in the working directory.
 */
public class Envio {

	public static final String barra = File.separator;

	private static final File ULTIMA_PASTA = new File(System.getProperty("user.dir"), "ultimaPasta.txt");

	public static void moverArquivo(File origem, File destino) throws IOException {
		FileUtils.moveFile(origem, destino);
	}

	public static String verUltimaPasta() {
		try {
			return ULTIMA_PASTA.exists() ? FileUtils.readFileToString(ULTIMA_PASTA, StandardCharsets.UTF_8).trim() : "";
		} catch (IOException e) {
			return "";
		}
	}

	public static void salvarUltimaPasta(String pasta) {
		try {
			FileUtils.writeStringToFile(ULTIMA_PASTA, pasta, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void capitalizeSendFiles(String pasta, List<String> nomes) {
		File[] arquivos = new File(pasta).listFiles(File::isFile);
		if (arquivos == null) {
			return;
		}
		for (File arquivo : arquivos) {
			for (String nome : nomes) {
				if (nome.equalsIgnoreCase(arquivo.getName()) && !nome.equals(arquivo.getName())) {
					arquivo.renameTo(new File(pasta, nome));
				}
			}
		}
	}
}
