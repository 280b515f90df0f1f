/*
 * Opens the principal window with a pessoal test key. It checks that Avançar moves from
 * Informações to file selection, but not past it while no files are selected.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.sicapestado.controller.PrincipalController;
import br.gov.to.tce.sicapestado.main.Main;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class PrincipalTest {

	@Start
	void start(Stage stage) throws Exception {
		// logar also clears the session's files, which is why the second Avançar below is refused.
		ServidorTeste.logar(ServidorTeste.UG_CONTABIL + "-2025-6");
		// primaryStage is set to the test's stage before abrirPrincipal is called.
		Main.primaryStage = stage;
		PrincipalController.abrirPrincipal();
	}

	@Test
	void avancarSoDeixaASelecaoComArquivos(FxRobot robot) {
		// An underlined step label marks the step now shown.
		assertTrue(robot.lookup("#labelInformacoes").queryAs(Label.class).isUnderline());
		robot.clickOn("#btAvancar");
		assertTrue(robot.lookup("#labelSelecaoArquivos").queryAs(Label.class).isUnderline());
		assertTrue(robot.lookup("#buttonProcurar").tryQuery().isPresent());

		robot.clickOn("#btAvancar");
		assertEquals("Os arquivos XML's Não foram selecionados.", ServidorTeste.fecharAlertas(robot).get(0));
		assertTrue(robot.lookup("#labelSelecaoArquivos").queryAs(Label.class).isUnderline());
		assertTrue(robot.lookup("#buttonProcurar").tryQuery().isPresent());
	}
}
