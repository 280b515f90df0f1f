package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.application.JProgressBar;
import br.gov.to.tce.application.RemessaAP;
import br.gov.to.tce.model.Mensagem;
import br.gov.to.tce.sicapestado.application.SicapAp;
import br.gov.to.tce.sicapestado.controller.ValidacaoController;
import br.gov.to.tce.sicapestado.main.Tela;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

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

	@Test
	void contabilListaOsXmlMalFormadosDaRemessaAtual(FxRobot robot) throws Exception {
		ServidorTeste.logar(ServidorTeste.CHAVE_CONTABIL);
		File atual = remessas(ServidorTeste.UG_CONTABIL);
		ValidacaoController[] controller = new ValidacaoController[1];
		robot.interact(() -> {
			try {
				stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(Tela.PRINCIPAL.getFxml()))));
				FXMLLoader loader = new FXMLLoader(getClass().getResource(Tela.VALIDACAO.getFxml()));
				stage.setScene(new Scene(loader.load()));
				controller[0] = loader.getController();
				stage.show();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("Arquivos com erros de validação.", esperarFim(robot));
		List<Mensagem> erros = erros(controller[0].tableView.getItems());
		assertEquals(List.of("Quebrado.xml"), erros.stream().map(Mensagem::getArquivo).collect(Collectors.toList()));
		assertTrue(new File(atual.getParentFile(), "1/Anterior.xml").exists());
		boolean[] aceito = {true};
		robot.interact(() -> aceito[0] = controller[0].validate());
		assertFalse(aceito[0]);
		ServidorTeste.fecharAlertas(robot);

		assertTrue(new File(atual, "Quebrado.xml").delete());
		robot.clickOn("#buttonIniciarValidacao");
		assertEquals("Validação realizada com sucesso.", esperarFim(robot));
		assertTrue(erros(controller[0].tableView.getItems()).isEmpty());
		robot.interact(() -> aceito[0] = controller[0].validate());
		assertTrue(aceito[0]);
	}

	@Test
	void atosDePessoalBuscaORelacionalAnterior() throws Exception {
		ServidorTeste.logar(ServidorTeste.UG_PESSOAL + "-2025-2");
		remessas(ServidorTeste.UG_PESSOAL);
		RemessaAP remessa = new RemessaAP();
		SicapAp.executar(remessa, new JProgressBar(new ProgressBar()), new JProgressBar(new ProgressBar()));
		File relacional = new File(System.getProperty("user.dir"), "SicapApv1/xml/2025/" + ServidorTeste.UG_PESSOAL + "/1");
		assertTrue(new File(relacional, "Base.xml").exists());
		assertEquals(List.of("Quebrado.xml"), erros(remessa.getErros()).stream().map(Mensagem::getArquivo).collect(Collectors.toList()));
	}
}
