package br.gov.to.tce.sicapestado.application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.txt.UniversalEncodingDetector;

public class EncodingLineDetector {

	/**
	 * Retorna uma lista de números de linhas suspeitas de problemas de codificação.
	 * 
	 * @param arquivo O arquivo .txt (ou outro) a ser analisado.
	 * @return Lista de números de linhas (1-based) consideradas suspeitas.
	 * @throws IOException Em caso de erro de leitura.
	 */
	public static List<Integer> detectarLinhasSuspeitasPorHeuristica(File arquivo) throws IOException {
		byte[] fileBytesSemBOM = removerBOM(arquivo);

		List<Integer> linhasSuspeitas = new ArrayList<>();

		try (var bais = new ByteArrayInputStream(fileBytesSemBOM)) {

			int b;
			int lineNumber = 1;

			var lineBuffer = new ByteArrayOutputStream();

			while ((b = bais.read()) != -1) {
				if (b == '\n') {
					// Fim de linha
					processarLinha(lineBuffer, lineNumber, linhasSuspeitas);
					lineNumber++;
					lineBuffer.reset();
				} else if (b == '\r') {
					// Possível CR ou CR+LF
					bais.mark(1);
					int next = bais.read();
					if (next != '\n') {
						bais.reset(); // se não for '\n', volta um byte
					}
					processarLinha(lineBuffer, lineNumber, linhasSuspeitas);
					lineNumber++;
					lineBuffer.reset();
				} else {
					lineBuffer.write(b);
				}
			}

			// A last line with no terminator is still checked. A file ending in a terminator adds
			// no extra empty line.
			if (lineBuffer.size() > 0) {
				processarLinha(lineBuffer, lineNumber, linhasSuspeitas);
			}
		}

		return linhasSuspeitas;
	}

	private static byte[] removerBOM(File arquivo) throws IOException {
		// Only UTF-8 and UTF-16 BOMs are stripped. This keeps a leading mark from making line 1
		// look non-ASCII.
		try (var bomIn = new BOMInputStream(new FileInputStream(arquivo), ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE)) {
			return bomIn.readAllBytes();
		}
	}

	private static void processarLinha(ByteArrayOutputStream lineBuffer, int lineNumber, List<Integer> linhasSuspeitas) {
		byte[] lineBytes = lineBuffer.toByteArray();

		// Lines of printable ASCII plus tab never reach the detector. CR and LF never appear here
		// because the splitter consumes them.
		if (ehSomenteASCII(lineBytes)) {
			return;
		}

		UniversalEncodingDetector detector = new UniversalEncodingDetector();

		try (var bais = new ByteArrayInputStream(lineBytes)) {

			Charset cs = detector.detect(bais, new Metadata());

			// The detector could not decide, so the line is flagged.
			if (cs == null) {
				linhasSuspeitas.add(lineNumber);
				return;
			}

			String nomeDetectado = cs.name().toLowerCase();

			// This is a substring match on the lowercased charset name, so any Latin-1 or
			// Windows-1252 alias is accepted without further checks.
			if (nomeDetectado.contains("8859-1") || nomeDetectado.contains("latin") ||
					nomeDetectado.contains("windows-1252") ||
					nomeDetectado.contains("cp1252") // aliases
			)
			{
				return;
			}

			// Any other detected charset passes only when the line has no C0 control other than
			// tab, LF or CR, and no byte in 0x7F–0x9F.
			if (!fallbackVerificarLineBytesComoISO(lineBytes)) {
				linhasSuspeitas.add(lineNumber);
			}

		} catch (IOException e) {
			// A read failure on the in-memory line counts as suspect, not as an error.
			linhasSuspeitas.add(lineNumber);
		}
	}

	private static boolean fallbackVerificarLineBytesComoISO(byte[] lineBytes) {
		for (byte b : lineBytes) {
			int val = b & 0xFF;

			// Controles ASCII != \t, \n, \r
			//se houver bytes de controle "estranhos", marcamos como suspeito
			if (val < 0x20 && val != 0x09 && val != 0x0A && val != 0x0D) {
				return false;
			}
			if (val >= 0x7F && val <= 0x9F) {
				return false;
			}
		}
		return true;
	}

	private static boolean ehSomenteASCII(byte[] lineBytes) {
		for (byte b : lineBytes) {
			int valor = b & 0xFF;
			// Accepts 0x20–0x7E plus tab, LF and CR. DEL (0x7F) and every byte above it fail.
			if ((valor < 0x20 && valor != 0x09 && valor != 0x0A && valor != 0x0D) || valor > 0x7E) {
				return false;
			}
		}
		return true;
	}
}
