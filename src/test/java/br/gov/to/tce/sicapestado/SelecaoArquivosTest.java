package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.sicapestado.application.EncodingLineDetector;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.controller.SelecaoArquivosController;
import br.gov.to.tce.sicapestado.main.Tela;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class SelecaoArquivosTest {

	private SelecaoArquivosController controller;

	@Start
	void start(Stage stage) throws Exception {
		ServidorTeste.logar(ServidorTeste.UG_PESSOAL + "-2025-3");
		FXMLLoader loader = new FXMLLoader(getClass().getResource(Tela.SELECAO_ARQUIVOS.getFxml()));
		stage.setScene(new Scene(loader.load()));
		controller = loader.getController();
		stage.show();
	}

	@Test
	void linhasSuspeitasDeEncoding() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("ascii\r\n".getBytes(StandardCharsets.ISO_8859_1));
		bytes.write("A\u00c7\u00c3O\n".getBytes(StandardCharsets.UTF_8));
		bytes.write("nomea\u00e7\u00e3o\n".getBytes(StandardCharsets.ISO_8859_1));
		bytes.write("controle\u0001\n".getBytes(StandardCharsets.ISO_8859_1));
		bytes.write("fim\u00c7\u00c3".getBytes(StandardCharsets.UTF_8));
		File arquivo = new File(System.getProperty("user.dir"), "linhas.xml");
		Files.write(arquivo.toPath(), bytes.toByteArray());
		assertEquals(List.of(2, 4, 5), EncodingLineDetector.detectarLinhasSuspeitasPorHeuristica(arquivo));
	}

	/** What "Procurar" does with the folder chosen: the encoding check of the given system, or the header check alone. */
	private void selecionar(FxRobot robot, File pasta, String verificacao) throws Exception {
		Method validar = SelecaoArquivosController.class.getDeclaredMethod(verificacao, List.class, boolean.class);
		validar.setAccessible(true);
		WaitForAsyncUtils.asyncFx(() -> validar.invoke(controller, Arrays.asList(pasta.listFiles()), false)).get();
	}

	private void selecionar(FxRobot robot, File pasta) throws Exception {
		selecionar(robot, pasta, "validarEncodeDeArquivo");
	}

	@Test
	void cabecalhoSemIso88591RecusaASelecao(FxRobot robot) throws Exception {
		File pasta = ServidorTeste.pasta("cabecalho", "Bom.xml", ServidorTeste.xml("<a>ação</a>"),
				"SemEncoding.xml", "<?xml version=\"1.0\"?>\n<a/>\n");
		selecionar(robot, pasta);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		assertTrue(ServidorTeste.fecharAlertas(robot).get(0).contains("SemEncoding.xml"));
		assertTrue(robot.lookup("#tableView").queryAs(TableView.class).getItems().isEmpty());

		// A file that cannot be read rejects the selection, in both checks.
		new File(pasta, "SemEncoding.xml").delete();
		new File(pasta, "Ilegivel.xml").mkdir();
		for (String verificacao : List.of("validarEncodeDeArquivo", "validarCabecalhoDoArquivoComEncodeInvalido")) {
			selecionar(robot, pasta, verificacao);
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
			assertTrue(ServidorTeste.fecharAlertas(robot).get(0).startsWith("Erro ao carregar arquivos"));
			assertTrue(robot.lookup("#tableView").queryAs(TableView.class).getItems().isEmpty());
			assertFalse(robot.lookup("#buttonProcurar").query().isDisabled());
		}

		new File(pasta, "Ilegivel.xml").delete();
		selecionar(robot, pasta);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Session.getArquivos() != null && Session.getArquivos().size() == 1);
	}

	private boolean validate(FxRobot robot, File pasta) {
		Session.setArquivos(Arrays.asList(pasta.listFiles()));
		boolean[] aceito = new boolean[1];
		robot.interact(() -> aceito[0] = controller.validate());
		return aceito[0];
	}

	@Test
	void validateConfereInfoRemessaComAChave(FxRobot robot) throws Exception {
		String ug = ServidorTeste.UG_PESSOAL;
		File pasta = ServidorTeste.pasta("selecao", "Folha.xml", ServidorTeste.xml("<folha/>"));
		Session.setFilePath(pasta.getAbsolutePath());
		for (String info : List.of(ServidorTeste.infoRemessa("99999999000199", 2025, 3), ServidorTeste.infoRemessa(ug, 2024, 3),
				ServidorTeste.infoRemessa(ug, 2025, 4))) {
			Files.write(new File(pasta, "InfoRemessa.xml").toPath(), info.getBytes(StandardCharsets.ISO_8859_1));
			assertFalse(validate(robot, pasta));
		}
		Files.write(new File(pasta, "InfoRemessa.xml").toPath(), ServidorTeste.infoRemessa(ug, 2025, 3).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(validate(robot, pasta));
		File copia = new File(System.getProperty("user.dir"), "xml/2025/" + ug + "/3");
		assertTrue(new File(copia, "Folha.xml").exists() && new File(copia, "InfoRemessa.xml").exists());
		ServidorTeste.fecharAlertas(robot);

		// A selected file gone before the step is left: its copy fails and the step is not left.
		Session.setArquivos(List.of(new File(pasta, "InfoRemessa.xml"), new File(pasta, "Sumido.xml")));
		boolean[] aceito = {true};
		robot.interact(() -> aceito[0] = controller.validate());
		assertFalse(aceito[0]);
		assertTrue(ServidorTeste.fecharAlertas(robot).get(0).contains("Sumido.xml"));
	}
}
