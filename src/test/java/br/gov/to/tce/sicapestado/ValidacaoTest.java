/*
 * Runs the Validação step and the SicapAp run against the test server. Each scenario logs in, puts
 * an earlier remessa (or a corrupted one) on the server and writes the current remessa under
 * xml/2025/unit/remessa. The code under test then fetches the earlier remessa and validates the
 * current folder. An alert marks the end of each run, so the waits poll for a dialog pane.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.application.JProgressBar;
import br.gov.to.tce.application.RemessaAP;
import br.gov.to.tce.model.Mensagem;
import br.gov.to.tce.sicapestado.application.SicapAp;
import br.gov.to.tce.sicapestado.controller.ValidacaoController;
import br.gov.to.tce.sicapestado.main.Tela;

import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class ValidacaoTest {

	private Stage stage;

	@Start
	void start(Stage stage) {
		this.stage = stage;
	}

	/** Remessa 1 on the stand-in, and the current remessa 2 copied where the file selection leaves it. */
	private File remessas(String ug) throws Exception {
		// Remessa 1 carries a malformed Anterior.xml that must not be reported, since only the
		// current remessa's errors are expected; Quebrado.xml is the one broken file of remessa 2.
		ServidorTeste.enviar(ServidorTeste.pasta("anterior-" + ug, "InfoRemessa.xml", ServidorTeste.infoRemessa(ug, 2025, 1),
				"Anterior.xml", ServidorTeste.xml("<a>"), "Base.xml", ServidorTeste.xml("<base/>")), 1);
		return ServidorTeste.pasta("xml/2025/" + ug + "/2", "InfoRemessa.xml", ServidorTeste.infoRemessa(ug, 2025, 2),
				"Empenho.xml", ServidorTeste.xml("<empenho/>"), "Quebrado.xml", ServidorTeste.xml("<empenho>"));
	}

	private List<Mensagem> erros(List<Mensagem> mensagens) {
		return mensagens.stream().filter(m -> m.getTipo().equals(Mensagem.ERRO)).collect(Collectors.toList());
	}

	private String esperarFim(FxRobot robot) throws Exception {
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		return ServidorTeste.fecharAlertas(robot).get(0);
	}

	/** Opens the principal window, then the Validação step, which starts validating at once. */
	private ValidacaoController abrirValidacao(FxRobot robot, boolean[] foraDaThreadFx) {
		ValidacaoController[] controller = new ValidacaoController[1];
		robot.interact(() -> {
			try {
				stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(Tela.PRINCIPAL.getFxml()))));
				FXMLLoader loader = new FXMLLoader(getClass().getResource(Tela.VALIDACAO.getFxml()));
				stage.setScene(new Scene(loader.load()));
				controller[0] = loader.getController();
				// The |= keeps true once any change to the table items arrives off the FX thread.
				controller[0].tableView.getItems().addListener((ListChangeListener<Mensagem>) c -> foraDaThreadFx[0] |= !Platform.isFxApplicationThread());
				stage.show();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return controller[0];
	}

	private boolean validate(FxRobot robot, ValidacaoController controller) {
		boolean[] aceito = new boolean[1];
		robot.interact(() -> aceito[0] = controller.validate());
		// Any alert that validate raises is closed, so the next wait for a dialog pane sees only
		// new ones.
		ServidorTeste.fecharAlertas(robot);
		return aceito[0];
	}

	@Test
	void contabilListaOsXmlMalFormadosDaRemessaAtual(FxRobot robot) throws Exception {
		// CHAVE_CONTABIL is registered for remessa 2, the folder that remessas writes.
		ServidorTeste.logar(ServidorTeste.CHAVE_CONTABIL);
		File atual = remessas(ServidorTeste.UG_CONTABIL);
		boolean[] foraDaThreadFx = {false};
		ValidacaoController controller = abrirValidacao(robot, foraDaThreadFx);
		// No button is pressed, because opening the step starts the validation.
		assertEquals("Arquivos com erros de validação.", esperarFim(robot));
		assertFalse(foraDaThreadFx[0]);
		List<Mensagem> erros = erros(controller.tableView.getItems());
		assertEquals(List.of("Quebrado.xml"), erros.stream().map(Mensagem::getArquivo).collect(Collectors.toList()));
		// The earlier remessa was fetched and extracted beside the current folder, in 1/.
		assertTrue(new File(atual.getParentFile(), "1/Anterior.xml").exists());
		// With errors listed, the step cannot be left.
		assertFalse(validate(robot, controller));

		assertTrue(new File(atual, "Quebrado.xml").delete());
		// Once the broken file is removed, a rerun reports success and the step may be left.
		robot.clickOn("#buttonIniciarValidacao");
		assertEquals("Validação realizada com sucesso.", esperarFim(robot));
		assertTrue(erros(controller.tableView.getItems()).isEmpty());
		assertTrue(validate(robot, controller));
	}

	/** Puts on the stand-in, as remessa 2 of the unit, data that is not a remessa's cipher. */
	private File remessaCorrompida(String ug) throws Exception {
		// Named unit-2025-2.txt in the received folder, which is the file the server holds for
		// remessa 2 of that unit. Base64 of a short text is valid Base64 but not a cipher.
		File corrompida = ServidorTeste.BASE.resolve("target/test-server/recebidas/" + ug + "-2025-2.txt").toFile();
		FileUtils.writeStringToFile(corrompida, Base64.getEncoder().encodeToString("incompleta".getBytes()), "UTF-8");
		return corrompida;
	}

	@Test
	void contabilComRemessaAnteriorCorrompidaNaoValida(FxRobot robot) throws Exception {
		// The test key puts the session on remessa 3, so the earlier remessa is 2, the corrupted
		// one.
		ServidorTeste.logar(ServidorTeste.UG_CONTABIL + "-2025-3");
		File corrompida = remessaCorrompida(ServidorTeste.UG_CONTABIL);
		try {
			ServidorTeste.pasta("xml/2025/" + ServidorTeste.UG_CONTABIL + "/3", "InfoRemessa.xml", ServidorTeste.infoRemessa(ServidorTeste.UG_CONTABIL, 2025, 3));
			ValidacaoController controller = abrirValidacao(robot, new boolean[1]);
			assertEquals("Erro ao Validar.", esperarFim(robot));
			assertFalse(validate(robot, controller));

			// The first run's task, no longer referenced, is collected while the second one has failed.
			robot.clickOn("#buttonIniciarValidacao");
			assertEquals("Erro ao Validar.", esperarFim(robot));
			System.gc();
			System.runFinalization();
			// The step must still refuse after the collection.
			assertFalse(validate(robot, controller));
		} finally {
			corrompida.delete();
		}
	}

	private RemessaAP executarAp() {
		RemessaAP remessa = new RemessaAP();
		// Runs SicapAp directly, outside any window, with two progress bars that no scene shows.
		SicapAp.executar(remessa, new JProgressBar(new ProgressBar()), new JProgressBar(new ProgressBar()));
		return remessa;
	}

	@Test
	void atosDePessoalBuscaORelacionalAnterior() throws Exception {
		ServidorTeste.logar(ServidorTeste.UG_PESSOAL + "-2025-2");
		remessas(ServidorTeste.UG_PESSOAL);
		RemessaAP remessa = executarAp();
		// For remessa 2 the earlier, relational remessa is 1, extracted under
		// SicapApv1/xml/2025/unit/1.
		File relacional = new File(System.getProperty("user.dir"), "SicapApv1/xml/2025/" + ServidorTeste.UG_PESSOAL + "/1");
		assertTrue(new File(relacional, "Base.xml").exists());
		assertEquals(List.of("Quebrado.xml"), erros(remessa.getErros()).stream().map(Mensagem::getArquivo).collect(Collectors.toList()));

		// No remessa 5 on the server, then a remessa 2 that cannot be deciphered: the run fails and
		// leaves the current InfoRemessa.xml in place.
		File corrompida = remessaCorrompida(ServidorTeste.UG_PESSOAL);
		try {
			// For 6, the earlier remessa 5 was never sent; for 3, the earlier remessa 2 is the
			// corrupted file.
			for (int atual : new int[] {6, 3}) {
				ServidorTeste.logar(ServidorTeste.UG_PESSOAL + "-2025-" + atual);
				File pasta = ServidorTeste.pasta("xml/2025/" + ServidorTeste.UG_PESSOAL + "/" + atual, "InfoRemessa.xml",
						ServidorTeste.infoRemessa(ServidorTeste.UG_PESSOAL, 2025, atual));
				// Each failure must escape executarAp as a RuntimeException.
				assertThrows(RuntimeException.class, this::executarAp);
				assertTrue(new File(pasta, "InfoRemessa.xml").exists());
			}
		} finally {
			corrompida.delete();
		}
	}
}
