/*
 * Drives the login screen and the authentication service against the test server. It covers test
 * keys of the form unit-exercicio-remessa, an empty key and 40-character keys.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.sicapestado.application.ApplicationException;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.main.Main;
import br.gov.to.tce.sicapestado.main.Tela;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;

import com.jfoenix.controls.JFXTextField;

import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class LoginTest {

	@BeforeAll
	static void servidor() throws Exception {
		// Runs once for the class, and iniciar returns at once if another test class has already
		// started the server.
		ServidorTeste.iniciar();
	}

	@Start
	void start(Stage stage) throws Exception {
		// Clearing the authentication lets the tests below wait for it to become non-null, or
		// assert that it stayed null.
		Session.admAutenticacao = null;
		Main.primaryStage = new Stage();
		Parent login = FXMLLoader.load(getClass().getResource(Tela.LOGIN.getFxml()));
		stage.setScene(new Scene(login, 600, 318));
		stage.show();
	}

	private void entrar(FxRobot robot, String chave) {
		// setText runs through interact so that the field is changed on the FX thread.
		robot.interact(() -> robot.lookup("#tfChaveAutenticacao").queryAs(JFXTextField.class).setText(chave));
		robot.clickOn("#buttonEntrar");
	}

	@Test
	void chaveDeTesteAbreASessaoComOSistemaDaChave(FxRobot robot) throws Exception {
		entrar(robot, ServidorTeste.UG_PESSOAL + "-2025-3");
		// Login runs asynchronously, so the test polls the session for up to 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Session.getAdmAutenticacao() != null);
		assertEquals(ServidorTeste.UG_PESSOAL, Session.getAdmAutenticacao().getUnidadeGestora().getId());
		// The key's third part, 3, becomes the remessa, and with no fourth part the system chosen
		// is SicapAp.
		assertEquals(3, Session.getAdmAutenticacao().getRemessa());
		assertEquals(SicapFactory.Sistema.SicapAp, SicapFactory.getSistema());
		assertTrue(Session.isChaveTeste());

		// A fourth part of 30 switches the system to SicapContabilEstado; 30 is the same code the
		// contábil unit carries in unidades.txt.
		Session.setAdmAutenticacao(AutenticacaoService.getAdmAutenticacaoTeste(ServidorTeste.UG_PESSOAL + "-2025-3-30"));
		assertEquals(SicapFactory.Sistema.SicapContabilEstado, SicapFactory.getSistema());
	}

	@Test
	void chaveVaziaEInvalida(FxRobot robot) throws Exception {
		entrar(robot, "");
		// An empty key ends in an alert rather than a session, so the test waits for a dialog pane
		// to appear.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		assertEquals("Chave inválida", ServidorTeste.fecharAlertas(robot).get(0));
		assertNull(Session.getAdmAutenticacao());
	}

	@Test
	void chaveDe40Caracteres() throws Exception {
		assertEquals(ServidorTeste.UG_CONTABIL, AutenticacaoService.getAdmAutenticacao(ServidorTeste.CHAVE_CONTABIL).getUnidadeGestora().getId());
		// A 40-character key that the server does not know throws, while a 39-character key
		// returns null without that error.
		ApplicationException naoEncontrada = assertThrows(ApplicationException.class, () -> AutenticacaoService.getAdmAutenticacao("X".repeat(40)));
		assertTrue(naoEncontrada.getMessage().startsWith("Chave nao encontrada"));
		assertNull(AutenticacaoService.getAdmAutenticacao("X".repeat(39)));
	}
}
