/*
 * Sends a remessa through the Transmissão screen, once with a real key and once with a test key.
 * It then checks on the server whether the remessa was stored and, for the real key, that it
 * deciphers back to the files sent.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.application.Util;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.main.Tela;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;
import br.gov.to.tce.sicapestado.service.RemessaService;
import br.gov.to.tce.util.UnZip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class TransmissaoTest {

	private Stage stage;

	@Start
	void start(Stage stage) {
		this.stage = stage;
	}

	private String enviar(FxRobot robot, String chave) throws Exception {
		ServidorTeste.logar(chave);
		// InfoRemessa names the unit, 2025 and remessa 4. Empenho.xml holds a non-ASCII character,
		// so the later byte comparison covers the ISO-8859-1 round trip.
		File pasta = ServidorTeste.pasta("envio", "InfoRemessa.xml", ServidorTeste.infoRemessa(ServidorTeste.UG_CONTABIL, 2025, 4),
				"Empenho.xml", ServidorTeste.xml("<empenho>Jo\u00e3o</empenho>"));
		Session.setFilePath(pasta.getPath());
		robot.interact(() -> {
			try {
				// Principal.fxml is loaded first and at once replaced, leaving only the
				// Transmissão scene shown.
				stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(Tela.PRINCIPAL.getFxml()))));
				stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(Tela.TRANSMISSAO.getFxml()))));
				stage.show();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		robot.clickOn("Enviar Remessa");
		// The upload ends in an alert either way, and that alert's text is the method's result.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		return ServidorTeste.fecharAlertas(robot).get(0);
	}

	@Test
	void enviaARemessaCifrada(FxRobot robot) throws Exception {
		// CHAVE_TRANSMISSAO is registered for remessa 4 of UG_CONTABIL, which matches the
		// InfoRemessa written by enviar.
		assertEquals("Remessa enviada com sucesso.", enviar(robot, ServidorTeste.CHAVE_TRANSMISSAO));
		assertTrue(RemessaService.existeRemessa(ServidorTeste.UG_CONTABIL, 2025, 4));
		assertTrue(AutenticacaoService.remessaFinalizada().contains("já foi enviada"));

		// Reverses the steps of ServidorTeste.enviar: Base64 decoding, then Util.decrypt into a
		// zip, then extraction beside it in recebida.
		byte[] cifrado = Base64.getDecoder().decode(RemessaService.getRemessaBase64(ServidorTeste.UG_CONTABIL, 2025, 4));
		File recebida = ServidorTeste.pasta("recebida");
		File zip = new File(recebida, "remessa.zip");
		try (OutputStream out = new FileOutputStream(zip)) {
			Util.decrypt(new ByteArrayInputStream(cifrado), out);
		}
		new UnZip(zip).extract();
		for (String nome : new String[] {"InfoRemessa.xml", "Empenho.xml"}) {
			// new File("envio") resolves against user.dir, the folder that pasta() wrote into.
			assertEquals(Files.readString(new File("envio", nome).getAbsoluteFile().toPath(), StandardCharsets.ISO_8859_1),
					Files.readString(new File(recebida, nome).toPath(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	void chaveDeTesteNaoEnvia(FxRobot robot) throws Exception {
		// A test key gets a refusal, and the server stores nothing for remessa 5.
		assertTrue(enviar(robot, ServidorTeste.UG_CONTABIL + "-2025-5").startsWith("Não é possível enviar"));
		assertFalse(RemessaService.existeRemessa(ServidorTeste.UG_CONTABIL, 2025, 5));
	}
}
