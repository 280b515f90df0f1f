/*
 * Checks the update download against the test server. Files put in the server's update folder are
 * listed as new and are downloaded under temp/ with their relative path and modification time.
 * Once an identical copy is installed locally, that file drops off the list.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;
import br.gov.to.tce.sicapestado.controller.LoginController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class AtualizacaoTest {

	@Test
	void baixaOsArquivosNovosDoServidor() throws Exception {
		ServidorTeste.iniciar();
		File local = new File(System.getProperty("user.dir"));
		File biblioteca = ServidorTeste.UPDATE.resolve("dependency-jars/biblioteca.jar").toFile();
		File principal = ServidorTeste.UPDATE.resolve("SicapEstado.jar").toFile();
		try {
			// Clears any temp/ left by an earlier run, so the downloaded files read below are the
			// ones from this run.
			FileUtils.deleteDirectory(new File(local, "temp"));
			FileUtils.writeStringToFile(biblioteca, "biblioteca", "UTF-8");
			FileUtils.writeStringToFile(principal, "programa principal", "UTF-8");
			// The two files get different modification times, so the test can tell that each
			// download kept its own timestamp.
			biblioteca.setLastModified(1_700_000_000_000L);
			principal.setLastModified(1_710_000_000_000L);

			// Nothing is installed in the working directory yet, so both server files are listed.
			List<Arquivo> arquivos = ArquivosAtualizacao.getArquivosParaAtualizacao();
			assertEquals(List.of("SicapEstado.jar", "biblioteca.jar"), arquivos.stream().map(Arquivo::getNome).sorted().collect(Collectors.toList()));

			new LoginController().baixarArquivosAtualizacao(arquivos);
			File baixada = new File(local, "temp/dependency-jars/biblioteca.jar");
			assertEquals("biblioteca", Files.readString(baixada.toPath()));
			assertEquals(1_700_000_000_000L, baixada.lastModified());
			assertEquals("programa principal", Files.readString(new File(local, "temp/SicapEstado.jar").toPath()));
			assertEquals(1_710_000_000_000L, new File(local, "temp/SicapEstado.jar").lastModified());

			// Installs the library with the server's content and timestamp, after which only
			// SicapEstado.jar should still be listed.
			File instalada = new File(local, "dependency-jars/biblioteca.jar");
			FileUtils.copyFile(baixada, instalada);
			assertTrue(instalada.setLastModified(1_700_000_000_000L));
			assertEquals(List.of("SicapEstado.jar"), ArquivosAtualizacao.getArquivosParaAtualizacao().stream().map(Arquivo::getNome).collect(Collectors.toList()));
		} finally {
			// Removes the server files and both local folders even when an assertion fails, so
			// later runs start empty.
			FileUtils.deleteDirectory(ServidorTeste.UPDATE.toFile());
			FileUtils.deleteDirectory(new File(local, "dependency-jars"));
			FileUtils.deleteDirectory(new File(local, "temp"));
		}
	}
}
